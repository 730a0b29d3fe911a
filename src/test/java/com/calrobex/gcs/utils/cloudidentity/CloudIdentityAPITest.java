package com.calrobex.gcs.utils.cloudidentity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calrobex.gcs.stubs.GoogleApiStub;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.cloudidentity.v1.CloudIdentity;
import com.google.api.services.cloudidentity.v1.model.Group;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CloudIdentityAPITest {

    static GoogleApiStub stub;
    static CloudIdentity cloudIdentity;

    @BeforeAll
    static void start() throws IOException {
        stub = GoogleApiStub.start();
        cloudIdentity = new CloudIdentity.Builder(new NetHttpTransport(), JacksonFactory.getDefaultInstance(), null)
                .setRootUrl(stub.rootUrl()).setApplicationName("test").build();
    }

    @AfterAll
    static void stop() {
        stub.close();
    }

    @Test
    void createdGroupsAreFoundAndListedPerIdentitySource() throws IOException {
        Group group = CloudIdentityAPI.createGroup(cloudIdentity, "sales", "g0");
        assertTrue(group.getName().startsWith("groups/"));
        assertEquals("g0", group.getGroupKey().getId());
        assertEquals(group.getName(), CloudIdentityAPI.lookupInternalGroupName(cloudIdentity, "sales", "g0"));
        assertThrows(GoogleJsonResponseException.class,
                () -> CloudIdentityAPI.lookupInternalGroupName(cloudIdentity, "other", "g0"));
        assertNull(CloudIdentityAPI.createGroup(cloudIdentity, "sales", "g0"));
        stub.setGroupCreationPending(true);
        assertNull(CloudIdentityAPI.createGroup(cloudIdentity, "pending", "p"));
        stub.setGroupCreationPending(false);

        for (int i = 1; i <= 500; i++) {
            CloudIdentityAPI.createGroup(cloudIdentity, "sales", "g" + i);
        }
        CloudIdentityAPI.createGroup(cloudIdentity, "other", "x");
        List<Group> groups = CloudIdentityAPI.listGroups(cloudIdentity, "sales");
        assertEquals(501, groups.size());
        assertTrue(groups.stream().allMatch(g -> g.getParent().equals("identitysources/sales")));
        assertEquals(Collections.emptyList(), CloudIdentityAPI.listGroups(cloudIdentity, "empty"));
    }

    @Test
    void insertedMembersAreListed() throws IOException {
        String group = CloudIdentityAPI.createGroup(cloudIdentity, "members", "team").getName();
        assertEquals(Collections.emptyList(), CloudIdentityAPI.listMembers(cloudIdentity, group));
        CloudIdentityAPI.insertMember(cloudIdentity, group, "ann@example.com");
        CloudIdentityAPI.insertMember(cloudIdentity, group, "bob@example.com");
        assertEquals(Arrays.asList("ann@example.com", "bob@example.com"),
                CloudIdentityAPI.listMembers(cloudIdentity, group).stream().sorted().collect(Collectors.toList()));
    }
}
