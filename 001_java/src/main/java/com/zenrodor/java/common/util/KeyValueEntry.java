/*
 * 001's name for a row of the settings table (see KeyValueSetting).
 */
package com.zenrodor.java.common.util;

import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = KeyValueSetting.TABLE_NAME)
public class KeyValueEntry extends KeyValueSetting {
    protected KeyValueEntry() {
    }

    public KeyValueEntry(String key, String value) {
        super(key, value);
    }
}
