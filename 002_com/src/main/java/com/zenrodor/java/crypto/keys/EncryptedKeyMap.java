/*
 * 001 key holders' view of a key map: the known entries by KeyType (entries of unknown names are
 * left out).
 */
package com.zenrodor.java.crypto.keys;

import com.zenrodor.java.crypto.key.BaseKey;

import java.util.LinkedHashMap;
import java.util.Map;

public class EncryptedKeyMap extends LinkedHashMap<KeyType, EncryptedKey> {

    public EncryptedKeyMap() {
    }

    /** @param values entry name -> wrapped value, as stored */
    public EncryptedKeyMap(Map<String, String> values) {
        for (Map.Entry<String, String> entry : values.entrySet()) {
            KeyType type = KeyType.fromEntryName(entry.getKey());
            if (type != null) {
                put(type, new BaseKey(entry.getValue()));
            }
        }
    }
}
