/*
 * One row of the settings table: a value (usually encrypted JSON) stored under a fixed key. The
 * settings stores of both parts keep their documents in this table, each under its own key.
 */
package com.zenrodor.java.common.util;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = KeyValueSetting.TABLE_NAME)
public class KeyValueSetting {
    public static final String TABLE_NAME = "key_value_settings";

    @DatabaseField(id = true, columnName = "key")
    private String key;

    @DatabaseField(columnName = "value")
    private String value;

    /**
     * For ORMLite, which fills the fields when it reads a row.
     */
    protected KeyValueSetting() {
    }

    public KeyValueSetting(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
