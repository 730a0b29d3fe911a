/*
 * Builds a Cloud Identity API client from a service-account key file. A Builder collects the key
 * file and scopes, which default to the groups scope, and build passes them to the private
 * constructor. The client is created on the first getCloudIdentity call and cached per instance.
 * All instances share one JSON factory and one HTTP transport made in the static block; if making
 * the transport fails, the error is only printed and the transport stays null.
 */
package com.calrobex.gcs.utils.cloudidentity;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.cloudidentity.v1.CloudIdentity;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.Set;

public class CloudIdentityService {
    private static final String APPLICATION_NAME = CloudIdentityService.class.getName();
    private static final JsonFactory JSON_FACTORY = JacksonFactory.getDefaultInstance();

    private static HttpTransport httpTransport = null;
    private static final Set<String> DEFAULT_API_SCOPE = ImmutableSet.of("https://www.googleapis.com/auth/cloud-identity.groups");

    static {
        try {
            httpTransport = GoogleNetHttpTransport.newTrustedTransport();
        } catch (GeneralSecurityException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }


    private File privateKey;
    private Set<String> scopes;

    private CloudIdentity cloudIdentity;

    /**
     * Only stores the settings and builds no client, so a missing or unreadable key file surfaces
     * first as an IOException from getCloudIdentity.
     */
    private CloudIdentityService(Builder builder) {
        this.privateKey = builder.privateKey;
        this.scopes = builder.scopes;
    }

    public static class Builder {
        File privateKey;
        Set<String> scopes = DEFAULT_API_SCOPE;

        public Builder()  {}

        public CloudIdentityService build() {
            return new CloudIdentityService(this);
        }

        public Builder setPrivateKey(File privateKey) {
            this.privateKey = privateKey;
            return this;
        }

        public Builder setScopes(Set<String> scopes) {
            this.scopes = scopes;
            return this;
        }
    }

    private static CloudIdentity createCloudIdentity(File privateKey, Set<String> scopes) throws IOException {
        InputStream in = new FileInputStream(privateKey);
        GoogleCredential credential = GoogleCredential.fromStream(in, httpTransport, JSON_FACTORY)
                .createScoped(scopes);
        // If the credential still needs scopes after createScoped, such as when an empty scope set
        // was configured, the default groups scope is applied instead.
        if (credential.createScopedRequired()) {
            credential = credential.createScoped(DEFAULT_API_SCOPE);
        }
        return new CloudIdentity.Builder(httpTransport, JSON_FACTORY, credential)
                .setApplicationName(APPLICATION_NAME)
                .build();
    }

    public CloudIdentity getCloudIdentity() throws IOException {
        // A failed creation throws before the field is assigned, so it stays null and the next
        // call tries again.
        if (cloudIdentity == null) {
            cloudIdentity = createCloudIdentity(this.privateKey, this.scopes);
        }

        return cloudIdentity;
    }
}
