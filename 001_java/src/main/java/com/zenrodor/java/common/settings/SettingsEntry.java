/*
 * The cache settings store's name for a row of the settings table (see KeyValueSetting).
 */
package com.zenrodor.java.common.settings;

import com.j256.ormlite.table.DatabaseTable;
import com.zenrodor.java.common.util.KeyValueSetting;

@DatabaseTable(tableName = KeyValueSetting.TABLE_NAME)
public class SettingsEntry extends KeyValueSetting {
    protected SettingsEntry() {
    }

    public SettingsEntry(String key, String value) {
        super(key, value);
    }
}
