package com.calrobex.gcs.stubs;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.cloudidentity.v1.model.EntityKey;
import com.google.api.services.cloudidentity.v1.model.Group;
import com.google.api.services.cloudidentity.v1.model.ListMembershipsResponse;
import com.google.api.services.cloudidentity.v1.model.LookupGroupNameResponse;
import com.google.api.services.cloudidentity.v1.model.Membership;
import com.google.api.services.cloudidentity.v1.model.SearchGroupsResponse;
import com.google.api.services.cloudsearch.v1.model.Operation;
import com.google.api.services.cloudsearch.v1.model.ObjectDefinition;
import com.google.api.services.cloudsearch.v1.model.Schema;
import com.google.api.services.cloudsearch.v1.model.Status;
import com.google.api.services.cloudsearch.v1.model.UpdateSchemaRequest;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for Google's Cloud Search API, Cloud Identity API and OAuth token server, for tests.
 * An in-memory HTTP server on a loopback port that serves only the endpoints this library calls:
 * <ul>
 * <li>{@code PUT v1/indexing/datasources/{id}/schema} and {@code GET v1/operations/{name}}</li>
 * <li>{@code GET v1/groups:search}, {@code POST v1/groups}, {@code GET v1/groups:lookup},
 * {@code GET|POST v1/groups/{g}/memberships}</li>
 * <li>{@code POST token}: the service-account JWT grant; a plain sign-in stand-in that does not
 * check the assertion's signature.</li>
 * </ul>
 * An API request with a bearer token this server never issued gets 401. Empty list fields are left
 * out of answers, as the real APIs do. Both APIs' long-running operations have the same JSON, so
 * the Cloud Search {@code Operation} model serves for both. A schema with an unnamed object
 * definition is rejected through its operation's error.
 */
public class GoogleApiStub implements Closeable {
  private static final JsonFactory JSON = JacksonFactory.getDefaultInstance();
  private static final Pattern QUERY_PARENT = Pattern.compile("parent\\s*==\\s*'([^']*)'");
  private static final Pattern QUERY_LABEL = Pattern.compile("'([^']*)'\\s+in\\s+labels");

  /** What a token was issued for. */
  public static class Grant {
    public final String email;
    public final List<String> scopes;

    Grant(String email, List<String> scopes) {
      this.email = email;
      this.scopes = scopes;
    }
  }

  private final HttpServer server;
  private final Map<String, Grant> tokens = new HashMap<>();
  private final Map<String, Schema> schemas = new HashMap<>();
  private final Map<String, Operation> operations = new HashMap<>();
  private final Map<String, Group> groups = new LinkedHashMap<>();
  private final Map<String, List<Membership>> memberships = new HashMap<>();
  private Grant lastGrant;
  private int counter;
  private boolean groupCreationPending;

  private GoogleApiStub() throws IOException {
    // without it, small answers wait on Nagle's algorithm for about 40 ms each
    System.setProperty("sun.net.httpserver.nodelay", "true");
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", this::handle);
  }

  /** Starts the server on a free loopback port. */
  public static GoogleApiStub start() throws IOException {
    GoogleApiStub stub = new GoogleApiStub();
    stub.server.start();
    return stub;
  }

  /** Root URL for the API clients' builders, ending in a slash. */
  public String rootUrl() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
  }

  /** Token endpoint, for a service-account key's token_uri. */
  public String tokenUrl() {
    return rootUrl() + "token";
  }

  public synchronized Schema schema(String datasourceId) {
    return schemas.get(datasourceId);
  }

  /** The grant of the token carried by the last API request that carried one. */
  public synchronized Grant lastGrant() {
    return lastGrant;
  }

  /** While set, group creation answers with an operation that is not done yet. */
  public synchronized void setGroupCreationPending(boolean pending) {
    groupCreationPending = pending;
  }

  @Override
  public void close() {
    server.stop(0);
  }

  private synchronized void handle(HttpExchange exchange) throws IOException {
    try {
      String method = exchange.getRequestMethod();
      String path = exchange.getRequestURI().getPath().substring(1);
      Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
      InputStream in = exchange.getRequestBody();
      // the client libraries gzip request bodies
      String body = IOUtils.toString("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))
          ? new GZIPInputStream(in) : in, StandardCharsets.UTF_8);
      if (path.equals("token") && method.equals("POST")) {
        token(exchange, parseForm(body));
        return;
      }
      String auth = exchange.getRequestHeaders().getFirst("Authorization");
      if (auth != null) {
        Grant grant = tokens.get(auth.replaceFirst("^Bearer ", ""));
        if (grant == null) {
          error(exchange, 401, "UNAUTHENTICATED", "Invalid credentials");
          return;
        }
        lastGrant = grant;
      }
      String[] parts = path.split("/");
      if (method.equals("PUT") && parts.length == 5 && path.startsWith("v1/indexing/datasources/")
          && parts[4].equals("schema")) {
        updateSchema(exchange, parts[3], JSON.fromString(body, UpdateSchemaRequest.class));
      } else if (method.equals("GET") && path.startsWith("v1/operations/")) {
        Operation operation = operations.get(path.substring(3));
        if (operation == null) {
          error(exchange, 404, "NOT_FOUND", "No operation " + path);
        } else {
          send(exchange, 200, operation);
        }
      } else if (method.equals("GET") && path.equals("v1/groups:search")) {
        searchGroups(exchange, query);
      } else if (method.equals("POST") && path.equals("v1/groups")) {
        createGroup(exchange, JSON.fromString(body, Group.class));
      } else if (method.equals("GET") && path.equals("v1/groups:lookup")) {
        lookupGroup(exchange, query.get("groupKey.id"), query.get("groupKey.namespace"));
      } else if (parts.length == 4 && parts[1].equals("groups") && parts[3].equals("memberships")) {
        String group = "groups/" + parts[2];
        if (!groups.containsKey(group)) {
          error(exchange, 404, "NOT_FOUND", "No group " + group);
        } else if (method.equals("GET")) {
          listMemberships(exchange, group, query);
        } else if (method.equals("POST")) {
          createMembership(exchange, group, JSON.fromString(body, Membership.class));
        } else {
          error(exchange, 405, "INVALID_ARGUMENT", method + " " + path);
        }
      } else {
        error(exchange, 404, "NOT_FOUND", method + " " + path);
      }
    } catch (RuntimeException | IOException e) {
      error(exchange, 400, "INVALID_ARGUMENT", String.valueOf(e.getMessage()));
    } finally {
      exchange.close();
    }
  }

  private void token(HttpExchange exchange, Map<String, String> form) throws IOException {
    String assertion = form.get("assertion");
    if (!"urn:ietf:params:oauth:grant-type:jwt-bearer".equals(form.get("grant_type"))
        || assertion == null || assertion.split("\\.").length < 2) {
      sendJson(exchange, 400, "{\"error\":\"invalid_grant\"}");
      return;
    }
    String payload = new String(Base64.getUrlDecoder().decode(assertion.split("\\.")[1]),
        StandardCharsets.UTF_8);
    GenericJson claims = JSON.fromString(payload, GenericJson.class);
    String scope = (String) claims.get("scope");
    String token = "stub-" + UUID.randomUUID();
    tokens.put(token, new Grant((String) claims.get("iss"),
        scope == null ? new ArrayList<String>() : Arrays.asList(scope.split(" "))));
    GenericJson answer = new GenericJson();
    answer.put("access_token", token);
    answer.put("token_type", "Bearer");
    answer.put("expires_in", 3600);
    send(exchange, 200, answer);
  }

  private void updateSchema(HttpExchange exchange, String datasourceId, UpdateSchemaRequest request)
      throws IOException {
    String name = "operations/" + (++counter);
    Operation operation = new Operation().setName(name).setDone(true);
    operations.put(name, operation);
    for (ObjectDefinition object : request.getSchema().getObjectDefinitions()) {
      if (StringUtils.isEmpty(object.getName())) {
        operation.setError(new Status().setCode(3).setMessage("Object definition without a name"));
      }
    }
    if (operation.getError() == null) {
      operation.setResponse(request.getSchema());
      if (!Boolean.TRUE.equals(request.getValidateOnly())) {
        schemas.put(datasourceId, request.getSchema());
      }
    }
    send(exchange, 200, new Operation().setName(name));
  }

  private void searchGroups(HttpExchange exchange, Map<String, String> query) throws IOException {
    String filter = query.getOrDefault("query", "");
    Matcher parent = QUERY_PARENT.matcher(filter);
    Matcher label = QUERY_LABEL.matcher(filter);
    List<Group> found = new ArrayList<>();
    for (Group group : groups.values()) {
      if ((!parent.find(0) || parent.group(1).equals(group.getParent()))
          && (!label.find(0) || (group.getLabels() != null && group.getLabels().containsKey(label.group(1))))) {
        found.add(group);
      }
    }
    SearchGroupsResponse response = new SearchGroupsResponse();
    response.setGroups(page(found, query, response::setNextPageToken));
    send(exchange, 200, response);
  }

  private void createGroup(HttpExchange exchange, Group group) throws IOException {
    if (groupWithKey(group.getGroupKey()) != null) {
      error(exchange, 409, "ALREADY_EXISTS", "Group key already taken");
      return;
    }
    group.setName("groups/" + String.format("%08x", ++counter));
    groups.put(group.getName(), group);
    send(exchange, 200, groupCreationPending ? new Operation().setName("operations/" + (++counter))
        : new Operation().setDone(true).setResponse(group));
  }

  private void lookupGroup(HttpExchange exchange, String id, String namespace) throws IOException {
    Group group = groupWithKey(new EntityKey().setId(id).setNamespace(namespace));
    if (group == null) {
      error(exchange, 404, "NOT_FOUND", "No group with key " + id);
    } else {
      send(exchange, 200, new LookupGroupNameResponse().setName(group.getName()));
    }
  }

  private Group groupWithKey(EntityKey key) {
    for (Group group : groups.values()) {
      if (group.getGroupKey().equals(key)) {
        return group;
      }
    }
    return null;
  }

  private void listMemberships(HttpExchange exchange, String group, Map<String, String> query)
      throws IOException {
    ListMembershipsResponse response = new ListMembershipsResponse();
    response.setMemberships(page(memberships.getOrDefault(group, new ArrayList<Membership>()), query,
        response::setNextPageToken));
    send(exchange, 200, response);
  }

  private void createMembership(HttpExchange exchange, String group, Membership membership)
      throws IOException {
    membership.setName(group + "/memberships/" + (++counter));
    memberships.computeIfAbsent(group, g -> new ArrayList<>()).add(membership);
    send(exchange, 200, new Operation().setDone(true).setResponse(membership));
  }

  /** One page from the pageToken offset; null (left out) when the page is empty. */
  private static <T> List<T> page(List<T> all, Map<String, String> query, Consumer<String> next) {
    int from = Integer.parseInt(query.getOrDefault("pageToken", "0"));
    int size = Integer.parseInt(query.getOrDefault("pageSize", "0"));
    int to = size > 0 ? Math.min(all.size(), from + size) : all.size();
    if (to < all.size()) {
      next.accept(String.valueOf(to));
    }
    return from < to ? new ArrayList<>(all.subList(from, to)) : null;
  }

  private static Map<String, String> parseForm(String raw) throws UnsupportedEncodingException {
    Map<String, String> form = new HashMap<>();
    if (raw != null && !raw.isEmpty()) {
      for (String pair : raw.split("&")) {
        int eq = pair.indexOf('=');
        String key = eq < 0 ? pair : pair.substring(0, eq);
        form.put(URLDecoder.decode(key, "UTF-8"),
            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
      }
    }
    return form;
  }

  private static void error(HttpExchange exchange, int code, String status, String message)
      throws IOException {
    GenericJson error = new GenericJson();
    error.put("code", code);
    error.put("message", message);
    error.put("status", status);
    GenericJson answer = new GenericJson();
    answer.put("error", error);
    send(exchange, code, answer);
  }

  private static void send(HttpExchange exchange, int code, Object answer) throws IOException {
    sendJson(exchange, code, JSON.toString(answer));
  }

  private static void sendJson(HttpExchange exchange, int code, String json) throws IOException {
    byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
    exchange.sendResponseHeaders(code, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }
}
