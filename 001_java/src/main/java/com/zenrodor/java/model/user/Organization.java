/*
 * Models an organization read from a decoded JSON map: the base class consumes the shared fields
 * first, then name, salt, KDF iteration count and the user list are read here. Users whose "$id"
 * is already in the objects table are reused rather than rebuilt, so one decode can share the same
 * User instances between several owners. getDictionaryRepresentation goes the other way and turns
 * the object back into a map.
 */
package com.zenrodor.java.model.user;

import com.zenrodor.java.c.e.keyserver.DictionaryUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Organization extends BaseObject {

    public static final String GROUPS_JSON_KEY = "groups";
    public static final String KDF_ITERATIONS_JSON_KEY = "kdfIterations";
    public static final String NAME_JSON_KEY = "name";
    public static final String SALT_JSON_KEY = "salt";
    public static final String USERS_JSON_KEY = "users";


    private int kdfIterations;
    private List<CloudFile> groups = new ArrayList<>();
    private String name;
    private String salt;
    private List<User> users = new ArrayList<>();


    protected Organization() {
    }

    public Organization(String id, String name) {
        this.id = id;
        this.name = name;
    }


    /**
     * Starts from an empty objects table, so no user can be resolved by "$id" and every user entry
     * is built anew.
     */
    public Organization(Map<String, Object> organizationDictionary) {
        this(organizationDictionary, new HashMap<>());
    }

    public Organization(Map<String, Object> rawJson, Map<Integer, IdentifiedObject> objectsTable) {
        super(rawJson, objectsTable);

        // An absent count yields 0; a present value must be an Integer for the cast, e.g. 10000
        // gives 10000.
        this.kdfIterations = rawJson.get(KDF_ITERATIONS_JSON_KEY) != null ? (int) rawJson.get(KDF_ITERATIONS_JSON_KEY) : 0;
        this.name = (String) rawJson.get(NAME_JSON_KEY);
        this.salt = (String) rawJson.get(SALT_JSON_KEY);

        List<Map<String, Object>> users = (List<Map<String, Object>>) rawJson.get(USERS_JSON_KEY);
        if (users != null) {
            for (Map<String, Object> userJson : users) {
                // A missing "$id", or one not in the table, falls through to building a new User
                // from this entry with the same table.
                Integer id = (Integer) userJson.get("$id");
                User user = id != null ? (User) objectsTable.get(id) : null;

                if (user == null) {
                    user = new User(userJson, objectsTable);
                }

                this.users.add(user);
            }
        }
    }


    // --------------------------------------------
    // Getters & Setters
    // --------------------------------------------

    public List<CloudFile> getGroups() {
        return this.groups;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Returns the live list, so changes made by the caller alter this organization.
     */
    public List<User> getUsers() {
        return this.users;
    }

    public void setUsers(List<User> users) {
        this.users = users;
    }

    public String getSalt() {
        return this.salt;
    }

    public int getKdfIterations() {
        return this.kdfIterations;
    }


    // --------------------------------------------
    // Other Methods
    // --------------------------------------------

    @Override
    public Map<String, Object> getDictionaryRepresentation(boolean useIdsAsKeys) {
        Map<String, Object> dictionary = super.getDictionaryRepresentation(useIdsAsKeys);

        // The id, name, salt and iteration count are added only when ids are used as keys;
        // otherwise the map holds just what the base class put in.
        if (useIdsAsKeys) {
            dictionary.put("id", this.id);
            dictionary.put("name", this.name);
            dictionary.put("salt", this.salt);
            dictionary.put("kdfIterations", this.kdfIterations);
        }

        return DictionaryUtils.removeNullObjects(dictionary, true);
    }

}
