/*
 * A key holder's map of wrapped keys ("keys" on the key server), keyed by entry name. Every
 * entry is wrapped under the holder's wrapping key; toMap gives the stored form, name -> value.
 */
package com.zenrodor.java.crypto.key;

import com.zenrodor.java.crypto.keys.EncryptedSymmetricKey;
import com.zenrodor.java.crypto.keys.KeyAttribute;
import com.zenrodor.java.crypto.keys.KeyType;

import java.util.LinkedHashMap;
import java.util.Map;

public class KeyMap {

    private final Map<String, BaseKey> entries = new LinkedHashMap<>();

    public KeyMap() {
    }

    /** @param values entry name -> wrapped value, as stored */
    public KeyMap(Map<String, String> values) {
        if (values != null) {
            for (Map.Entry<String, String> entry : values.entrySet()) {
                entries.put(entry.getKey(), new BaseKey(entry.getValue()));
            }
        }
    }

    public void put(KeyNames name, Key key) {
        BaseKey stored;
        if (key instanceof BaseKey) {
            stored = (BaseKey) key;
        } else {
            stored = new BaseKey(key.getValue());
            stored.setBytes(key.getBytes());
        }
        entries.put(name.getEntryName(), stored);
    }

    public Key get(KeyNames name) {
        return entries.get(name.getEntryName());
    }

    public boolean containsKey(KeyNames name) {
        return entries.containsKey(name.getEntryName());
    }

    public Key get(KeyType type) {
        return entries.get(type.getEntryName());
    }

    public EncryptedSymmetricKey get(KeyAttribute attribute) {
        return entries.get(attribute.getEntryName());
    }

    /** @return entry name -> wrapped value */
    public Map<String, String> toMap() {
        Map<String, String> result = new LinkedHashMap<>();
        for (Map.Entry<String, BaseKey> entry : entries.entrySet()) {
            result.put(entry.getKey(), entry.getValue().getValue());
        }
        return result;
    }

    public Map<String, String> toDictionary() {
        return toMap();
    }

    public Map<String, String> toJsonObject() {
        return toMap();
    }
}
