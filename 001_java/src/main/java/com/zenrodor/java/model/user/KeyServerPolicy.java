/*
 * Holds one policy entry as a key string and a value string, built either directly or from a map
 * that carries them under "key" and "value"; toString prints both, e.g. KeyServerPolicy [Key: a,
 * Value: b].
 */
package com.zenrodor.java.model.user;

import java.util.Map;

public class KeyServerPolicy {
    public static final String KEY_JSON_KEY = "key";
    public static final String VALUE_JSON_KEY = "value";


    private String key;
    private String value;


    protected KeyServerPolicy(){
    }

    public KeyServerPolicy(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public KeyServerPolicy(Map<String, Object> policyDictionary) {
        // A missing entry leaves the field null; a value that is not a String throws
        // ClassCastException.
        this.key = (String) policyDictionary.get(KEY_JSON_KEY);
        this.value = (String) policyDictionary.get(VALUE_JSON_KEY);
    }

    // --------------------------------------------
    // Getters & Setters & Overwrites
    // --------------------------------------------
    public String getKey() {
        return this.key;
    }

    public String getValue() {
        return this.value;
    }

    @Override
    public String toString(){
        return String.format("KeyServerPolicy [Key: %s, Value: %s]", getKey(), getValue());
    }
}
