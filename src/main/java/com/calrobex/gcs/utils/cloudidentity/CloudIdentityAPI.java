/*
 * Wraps calls to the Cloud Identity groups API for the groups of one identity source: searching
 * its external groups, creating one, resolving a group key to its resource name, listing member
 * ids and adding a member. Each method takes an already built CloudIdentity client, so the caller
 * supplies authentication. Search, create and lookup address a group by the namespace
 * "identitysources/<id>" plus a group id. The membership methods take the internal name that
 * lookupInternalGroupName returns, so that lookup must come first. Failures are handled
 * differently: createGroup returns null, listMembers returns what it collected, and the rest throw
 * IOException.
 */
package com.calrobex.gcs.utils.cloudidentity;

import com.google.api.services.cloudidentity.v1.CloudIdentity;
import com.google.api.services.cloudidentity.v1.model.EntityKey;
import com.google.api.services.cloudidentity.v1.model.Group;
import com.google.api.services.cloudidentity.v1.model.ListMembershipsResponse;
import com.google.api.services.cloudidentity.v1.model.LookupGroupNameResponse;
import com.google.api.services.cloudidentity.v1.model.Membership;
import com.google.api.services.cloudidentity.v1.model.MembershipRole;
import com.google.api.services.cloudidentity.v1.model.Operation;
import com.google.api.services.cloudidentity.v1.model.SearchGroupsResponse;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class CloudIdentityAPI {

    /** List the external groups of the identity source */
    public static List<Group> listGroups(CloudIdentity cloudIdentity, String identitySourceId) throws IOException {
        List<Group> results = new ArrayList<>();

        String namespace = "identitysources/" + identitySourceId;
        // Keeps only groups whose parent is the source namespace and that carry the external
        // label, e.g. source id "abc" gives "parent=='identitysources/abc' &&
        // 'system/groups/external' in labels".
        String query = String.format("parent=='%s' && 'system/groups/external' in labels", namespace);

        CloudIdentity.Groups.Search search = cloudIdentity.groups().search()
                .setQuery(query)
                .setPageSize(500)
                .setView("FULL");

        // The same request object is reused: each pass sets the next page token, so execute
        // returns the following page of up to 500 groups, and the loop stops when no token comes
        // back.
        while (true) {

            SearchGroupsResponse response = search.execute();
            // A page without groups ends the loop, which also covers a source with no groups.
            if (response.getGroups() == null) {
                break;
            }
            response.getGroups().forEach(group -> results.add(group));

            if (response.getNextPageToken() != null) {
                search.setPageToken(response.getNextPageToken());
            } else {
                break;
            }
        }

        return results;
    }

    /**
     * Create google group, and return created object or null
     * @param cloudIdentity authenticated cloudIdentity
     * @param identitySourceId source id
     * @param groupId group id
     * @return object in case of success, null if operation failed or is not done yet
     * @throws IOException server-side or connection failure
     */
    public static Group createGroup(CloudIdentity cloudIdentity, String identitySourceId, String groupId) throws IOException {
        String namespace = "identitysources/" + identitySourceId;

        // The group id also serves as description and display name, and the external label (empty
        // value) is what lets listGroups find the group later.
        Group group = new Group()
                .setGroupKey(new EntityKey().setNamespace(namespace).setId(groupId))
                .setDescription(groupId)
                .setDisplayName(groupId)
                .setLabels(Collections.singletonMap("system/groups/external", ""))
                .setParent(namespace);

        try {
            Operation createOperation = cloudIdentity
                    .groups()
                    .create(group)
                    .execute();

            // Creation returns a long-running Operation; only when it reports done is its response
            // map turned into a Group, by writing it out as JSON and parsing that back. A false or
            // null done flag falls through to null.
            if (Boolean.TRUE.equals(createOperation.getDone())) {
                Map<String, Object> response = createOperation.getResponse();
                String json = cloudIdentity.getJsonFactory().toString(response);
                return cloudIdentity.getObjectParser()
                        .parseAndClose(new StringReader(json), Group.class);
            }
        } catch (IOException e) {
            // Errors are printed rather than thrown, so a null result means either a failed or a
            // not-yet-finished creation.
            e.printStackTrace();
        }
        return null;
    }

    public static String lookupInternalGroupName(CloudIdentity cloudIdentity, String identitySourceId,String groupId) throws IOException {
        String namespace = "identitysources/"+identitySourceId;
        LookupGroupNameResponse lookupGroupNameResponse = cloudIdentity.groups().lookup().
                setGroupKeyId(groupId).setGroupKeyNamespace(namespace).execute();
        // The returned resource name is the internalGroupName that listMembers and insertMember
        // expect.
        return lookupGroupNameResponse.getName();
    }

    /** list existed users in the group */
    public static List<String> listMembers(CloudIdentity cloudIdentity, String internalGroupName) {
        List<String> members = new ArrayList<>();
        try {
            CloudIdentity.Groups.Memberships.List search =
                    cloudIdentity.groups().memberships().list(internalGroupName)
                    .setPageSize(1000);

            while (true) {
                ListMembershipsResponse response = search.execute();
                List<Membership> memberships = response.getMemberships();
                if (memberships == null) {
                    break;
                }
                // Only the id of each preferred member key is kept; its namespace is dropped.
                memberships.forEach(member -> members.add(member.getPreferredMemberKey().getId()));
                if (response.getNextPageToken() != null) {
                    search.setPageToken(response.getNextPageToken());
                } else {
                    break;
                }
            }
        } catch (Exception e) {
            // Any failure, even on a later page, ends the loop and the ids gathered so far are
            // returned, so a short list does not prove the group has no more members.
            System.out.printf("Unable to search groups: %s\n", e.getMessage());
            e.printStackTrace(System.err);
        }
        return members;
    }
    /** add user to the group */
    public static void insertMember(CloudIdentity cloudIdentity, String internalGroupName, String memberId) throws IOException {
        // The key carries only an id, no namespace, and the membership gets the single MEMBER
        // role; the operation returned by execute is discarded, so completion is not checked.
        EntityKey memberKey = new EntityKey().setId(memberId);
        Membership member = new Membership()
                .setPreferredMemberKey(memberKey)
                .setRoles(Collections.singletonList(new MembershipRole().setName("MEMBER")));
        cloudIdentity.groups().memberships().create(internalGroupName, member).execute();
    }
}
