package com.calrobex.gcs.utils.cloudidentity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.calrobex.gcs.stubs.GoogleApiStub;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.json.GenericJson;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.cloudidentity.v1.CloudIdentity;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CloudIdentityServiceTest {

    static GoogleApiStub stub;

    @TempDir
    Path dir;

    @BeforeAll
    static void start() throws IOException {
        stub = GoogleApiStub.start();
    }

    @AfterAll
    static void stop() {
        stub.close();
    }

    private File keyFile(String email) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        String pem = "-----BEGIN PRIVATE KEY-----\n"
                + Base64.getMimeEncoder().encodeToString(generator.generateKeyPair().getPrivate().getEncoded())
                + "\n-----END PRIVATE KEY-----\n";
        GenericJson key = new GenericJson();
        key.put("type", "service_account");
        key.put("client_email", email);
        key.put("client_id", "1234");
        key.put("private_key_id", "key1");
        key.put("private_key", pem);
        key.put("token_uri", stub.tokenUrl());
        Path file = dir.resolve("key.json");
        Files.write(file, JacksonFactory.getDefaultInstance().toString(key).getBytes(StandardCharsets.UTF_8));
        return file.toFile();
    }

    /** Builds a request with the client and sends it to the stand-in instead of Google. */
    private static void send(CloudIdentity cloudIdentity) throws IOException {
        HttpRequest request = cloudIdentity.groups().search().setQuery("parent=='identitysources/none'").buildHttpRequest();
        request.setUrl(new GenericUrl(stub.rootUrl() + "v1/groups:search"));
        assertEquals(200, request.execute().getStatusCode());
    }

    @Test
    void clientSignsInWithTheKeyFileAndDefaultScope() throws Exception {
        CloudIdentityService service = new CloudIdentityService.Builder().setPrivateKey(keyFile("one@example.com")).build();
        CloudIdentity cloudIdentity = service.getCloudIdentity();
        assertSame(cloudIdentity, service.getCloudIdentity());
        send(cloudIdentity);
        assertEquals("one@example.com", stub.lastGrant().email);
        assertEquals(Collections.singletonList("https://www.googleapis.com/auth/cloud-identity.groups"), stub.lastGrant().scopes);
    }

    @Test
    void setScopesReplacesTheDefault() throws Exception {
        CloudIdentityService service = new CloudIdentityService.Builder().setPrivateKey(keyFile("two@example.com"))
                .setScopes(ImmutableSet.of("scope-a", "scope-b")).build();
        send(service.getCloudIdentity());
        assertEquals("two@example.com", stub.lastGrant().email);
        assertEquals(Arrays.asList("scope-a", "scope-b"), stub.lastGrant().scopes);
    }
}
