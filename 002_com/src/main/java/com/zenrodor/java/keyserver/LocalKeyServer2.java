/*
 * Holds a local key server's users, groups, group memberships, organization and license string in
 * memory, and persists them as one JSON document at a fixed path. save writes the in-memory state
 * to the file with artifact "keyfile" and the current version. load reads the file back, checks
 * those two fields, rebuilds each entity from its dictionary and attaches copies of the users to
 * the organization. The normalize helpers let load accept two field shapes: an organization given
 * as a bare id string, and a membership key stored under "membershipKey".
 */
package com.zenrodor.java.keyserver;

import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.serialization.ParserException;
import com.zenrodor.java.serialization.Parsers;
import com.zenrodor.java.support.Platform2;
import com.zenrodor.java.c.e.errors.ApiException;
import com.zenrodor.java.c.e.errors.UnprocessableEntityException;
import com.zenrodor.java.c.e.errors.ValidationException;
import com.zenrodor.java.c.e.keyserver.KeyServerGroup;
import com.zenrodor.java.c.e.keyserver.MembershipKey;
import com.zenrodor.java.c.e.keyserver.Organization;
import com.zenrodor.java.c.e.keyserver.User;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocalKeyServer2 {

    public static final String LICENSE_JSON_KEY = "license";
    public static final String ARTIFACT_JSON_KEY = "artifact";
    public static final String VERSION_JSON_KEY = "version";
    public static final String USERS_JSON_KEY = "users";
    public static final String GROUPS_JSON_KEY = "groups";
    public static final String GROUP_MEMBERSHIPS_JSON_KEY = "groupMemberships";
    public static final String ORGANIZATION_JSON_KEY = "organization";

    /**
     * Written by save and replaced by load. load rejects any artifact other than "keyfile" and any
     * version above 1.
     */
    private String artifact = "keyfile";
    private int version = 1;

    private List<User> users;
    private List<KeyServerGroup> groups;
    private List<MembershipKey> groupMemberships;
    Organization organization;
    String license;
    private String path;

    /**
     * The lists are created empty here, and load clears these same list objects instead of
     * replacing them. So references returned by the getters keep seeing the current data across
     * loads.
     */
    private LocalKeyServer2() {
        users = new ArrayList<User>();
        groups = new ArrayList<KeyServerGroup>();
        groupMemberships = new ArrayList<MembershipKey>();
    }

    /**
     * path is both the save target and the load source; nothing is read until load is called.
     */
    public LocalKeyServer2(String path) {

        this();
        this.path = path;
    }

    public String getLicense() {

        return this.license;
    }

    public String getPath() {

        return this.path;
    }

    public int getVersion() {
        return version;
    }

    /**
     * Returns the live list, so changes made through it are written by the next save.
     */
    public List<User> getUsers() {
        return users;
    }

    public List<KeyServerGroup> getGroups() {
        return groups;
    }

    public List<MembershipKey> getGroupMemberships() {
        return groupMemberships;
    }

    public Organization getOrganization() {
        return organization;
    }

    // region Save

    /**
     * Saves the local key server data and replaces the old file
     */
    public void save() throws ApiException {

        // Each entity is written through its dictionary representation with the true flag. The
        // organization entry is written as null when no organization is set.
        Map<String, Object> json = new HashMap<String, Object>();

        json.put(ARTIFACT_JSON_KEY, artifact);
        json.put(VERSION_JSON_KEY, version);
        json.put(LICENSE_JSON_KEY, license);

        List<Object> usersList = new ArrayList<Object>();
        for (User u : users) usersList.add(u.getDictionaryRepresentation(true));
        json.put(USERS_JSON_KEY, usersList);

        List<Object> groupsList = new ArrayList<Object>();
        for (KeyServerGroup g : groups) groupsList.add(g.getDictionaryRepresentation(true));
        json.put(GROUPS_JSON_KEY, groupsList);

        List<Object> groupMemberShipsList = new ArrayList<Object>();
        for (MembershipKey m : groupMemberships) {
            Map<String, Object> map = m.getDictionaryRepresentation(true);
            // Each membership's encryptedMembershipKey value is also copied under "membershipKey",
            // so the file carries both names and normalizeMembershipKey can read either.
            map.put("membershipKey", map.get("encryptedMembershipKey"));
            groupMemberShipsList.add(map);
        }
        json.put(GROUP_MEMBERSHIPS_JSON_KEY, groupMemberShipsList);
        json.put(ORGANIZATION_JSON_KEY, (organization == null) ? null : organization.getDictionaryRepresentation(true));

        OutputStream outputStream = null;
        try {
            outputStream = Platform2.openOutputStream(path);
            Parsers.json.serialize(outputStream, json);

        } catch (ParserException ex) {
            Logger.getCore().errorWithThrowable("local-key-server save", ex);
            // Only serialization failures become ApiException here. The stream is closed in
            // finally either way, and a failing close is only logged as a warning.
            throw new ApiException();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ex) {
                    Logger.getCore().warnWithThrowable("local-key-server save", ex);
                }
            }
        }
    }

    /**
     * Reads the whole file and replaces the current state. It fails with ApiException on a parse
     * error, UnprocessableEntityException for an artifact other than "keyfile", and
     * ValidationException for a version above 1.
     */
    public void load() throws ApiException {


        InputStream inputStream = null;
        try {

            String path = this.getPath();
            inputStream = Platform2.openInputStream(path);

            // The top-level map is normalized too, so a top-level "organization" given as a string
            // becomes a map with an "id" entry before the Organization is built below.
            Map<String, Object> json = normalizeOrganization(Parsers.json.parse(inputStream));

            artifact = ((String) json.get(ARTIFACT_JSON_KEY));
            version = ((int) json.get(VERSION_JSON_KEY));
            license = ((String) json.get(LICENSE_JSON_KEY));

            // These checks run after artifact, version and license have already been overwritten
            // but before the lists are cleared. So a rejected file leaves the previous users,
            // groups and memberships in place.
            if (!artifact.equals("keyfile")) throw new UnprocessableEntityException();
            if (version > 1) throw new ValidationException();

            users.clear();
            groups.clear();
            groupMemberships.clear();

            List<User> organizationUsers = new ArrayList<User>();

            // parse json
            List<Object> usersList = ((List<Object>) json.get(USERS_JSON_KEY));
            if (usersList != null) {
                for (Object item : usersList) {
                    Map<String, Object> dict = normalizeOrganization((Map<String, Object>) item);
                    // Two separate User objects are built from the same dictionary, one for the
                    // server's user list and one for the organization's. The organization
                    // therefore shares no User instances with the users list.
                    User user = new User(dict);
                    user.setExpanded(true);
                    users.add(user);

                    // organization users
                    User organizationUser = new User(dict);
                    organizationUser.setExpanded(true);
                    organizationUsers.add(organizationUser);
                }
            }

            List<Object> groupsList = ((List<Object>) json.get(GROUPS_JSON_KEY));
            if (groupsList != null) {
                for (Object item : groupsList) {
                    Map<String, Object> dict = normalizeOrganization((Map<String, Object>) item);
                    KeyServerGroup groupMetadata = new KeyServerGroup(dict);
                    groupMetadata.setExpanded(true);

                    groups.add(groupMetadata);
                }
            }

            List<Object> groupMemberShipsList = ((List<Object>) json.get(GROUP_MEMBERSHIPS_JSON_KEY));
            if (groupMemberShipsList != null) {
                for (Object item : groupMemberShipsList) {

                    // Entries saved with only "membershipKey" get that value copied into
                    // "encryptedMembershipKey" before MembershipKey reads the dictionary.
                    Map<String, Object> dict = normalizeMembershipKey((Map<String, Object>) item);
                    MembershipKey key = new MembershipKey(dict);
                    key.setExpanded(true);
                    groupMemberships.add(key);
                }
            }

            organization = new Organization((Map<String, Object>) json.get(ORGANIZATION_JSON_KEY));
            organization.setExpanded(true);
            // The organization's users are replaced with the copies built from the file's
            // top-level users list, whatever users the organization entry itself listed.
            organization.setUsers(organizationUsers);
        } catch (ParserException ex) {
            Logger.getCore().errorWithThrowable("local-key-server load", ex);
            throw new ApiException();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ex) {
                    Logger.getCore().warnWithThrowable("local-key-server load", ex);
                }
            }
        }
    }

    // endregion

    // region Helpers

    public Map<String, Object> normalizeOrganization(Map<String, Object> dictionary) {

        // Mutates and returns the same map. For example, {"organization": "42"} becomes
        // {"organization": {"id": "42"}}, while a map value or a missing key is left unchanged.
        Object object = dictionary.get("organization");

        if (object != null && object instanceof String) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("id", object);
            dictionary.put("organization", map);
        }

        return dictionary;
    }

    public Map<String, Object> normalizeMembershipKey(Map<String, Object> dictionary) {

        // Also mutates in place. When "encryptedMembershipKey" is absent, the "membershipKey"
        // value, possibly null, is copied to it; an existing encrypted value is never overwritten.
        String membershipKey = (String) dictionary.get("encryptedMembershipKey");

        if (membershipKey == null) {
            Object old = dictionary.get("membershipKey");
            dictionary.put("encryptedMembershipKey", old);
        }
        return dictionary;
    }

    /**
     * Builds a decimal string from 8 bytes of SecureRandom output read as a little-endian long and
     * passed through Math.abs. For example, bytes 01 00 00 00 00 00 00 00 give 1, returned as "1".
     */
    public String generateId() {

        SecureRandom random = new SecureRandom();
        byte[] bytes = new byte[8];
        random.nextBytes(bytes);

        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        long id = Math.abs(buffer.getLong());

        return "" + id;
    }

    // endregion
}
