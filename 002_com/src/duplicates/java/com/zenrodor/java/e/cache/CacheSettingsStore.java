/*
 * Persists CacheSettings as one JSON string in a single KeyValueSetting row keyed filecache, and
 * keeps the parsed object in memory. If the DAO cannot be created, the error is logged and dao
 * stays null. Reads then return defaults, and writes change only the in-memory copy. Database and
 * parse errors are logged rather than thrown.
 */
package com.zenrodor.java.e.cache;

import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.serialization.Parsers;
import com.zenrodor.java.common.settings.KeyValueSetting;
import com.zenrodor.java.support.DatabaseLocator;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class CacheSettingsStore {

	private static final String SETTINGS_ID = "filecache";

	private Dao<KeyValueSetting, String> dao;
	private CacheSettings settings;

	public CacheSettingsStore() {
		try {
			ConnectionSource connectionSource = DatabaseLocator.getConnectionSource();
			this.dao = DaoManager.createDao(connectionSource, KeyValueSetting.class);
			TableUtils.createTableIfNotExists(connectionSource, KeyValueSetting.class);
		} catch (SQLException e) {
			Logger.getSettings().errorWithThrowable("filecache-settings-dao constructor", e);
		}
	}

	public CacheSettings getSettings() {
		// The database is queried only while no value is held. Once defaults or a parsed value are
		// stored, later calls skip the database until clearSettings resets the field.
		if (this.settings == null && this.dao != null) {
			try {
				KeyValueSetting persistentSetting = this.dao.queryForId(SETTINGS_ID);

				if (persistentSetting != null) {
					this.settings = Parsers.json.read(persistentSetting.getValue(), CacheSettings.class);
				}
			} catch (Exception ex) {
				Logger.getSettings().errorWithThrowable("filecache-settings-dao get-filecache-settings", ex);
			}
		}

		if (this.settings == null) {
			this.settings = new CacheSettings();
		}

		return this.settings;
	}

	public void setSettings(CacheSettings settings) {
		// The in-memory value changes first, so it stays in effect for this instance even if
		// persisting fails.
		this.settings = settings;

		if (this.dao != null) {
			try {
				String settingsData = Parsers.json.write(settings);

				this.dao.createOrUpdate(new KeyValueSetting(SETTINGS_ID, settingsData));
			} catch (Exception ex) {
				Logger.getSettings().errorWithThrowable("filecache-settings-dao update-filecache-settings", ex);
			}
		}
	}

	public void clearSettings() {
		this.settings = null;

		if (this.dao != null) {
			try {
				this.dao.deleteById(SETTINGS_ID);
			} catch (SQLException e) {
				Logger.getSettings().errorWithThrowable("filecache-settings-dao remove-filecache-settings", e);
			}
		}
	}
}
