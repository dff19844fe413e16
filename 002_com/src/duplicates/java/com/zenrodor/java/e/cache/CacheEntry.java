/*
 * Maps one cached file to a row of the File_Cache_Entries table through ORMLite, recording its
 * cache type, mobile location, item, hash, byte size and last access time. Package code creates
 * entries with the package-private constructor and reads them through the getters. The access time
 * is the only field with a setter, so it is the only value callers can refresh after creation.
 */
package com.zenrodor.java.e.cache;

import com.zenrodor.java.mobilelocation.MobileLocation;
import com.zenrodor.java.mobilelocation.MobileLocationItem;
import com.zenrodor.java.location.EncryptedStringPersister;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;
import java.util.UUID;

@DatabaseTable(tableName = "File_Cache_Entries")
public class CacheEntry {

	// constants for friend classes
	protected static final String CACHE_TYPE = "cache_type";
	/**
	 * These column names are shared with package code so that queries filter on the same names the
	 * fields are mapped to.
	 */
	protected static final String MOBILE_LOCATION_FK = "mobile_location_fk";
	protected static final String MOBILE_LOCATION_ITEM_FK = "mobile_location_item_fk";
	protected static final String HASH = "hash";
	protected static final String FILE_SIZE = "file_size";
	protected static final String LAST_ACCESSED = "last_accessed";

	@DatabaseField(id = true)
	private String id;

	@DatabaseField(columnName = CACHE_TYPE)
	private CacheType cacheType;

	@DatabaseField(foreign = true, columnName = MOBILE_LOCATION_FK)
	private MobileLocation mobileLocation;

	@DatabaseField(foreign = true, columnName = MOBILE_LOCATION_ITEM_FK)
	private MobileLocationItem mobileLocationItem;

	/**
	 * The hash column is read and written through EncryptedStringPersister rather than as a plain
	 * string column.
	 */
	@DatabaseField(columnName = HASH, persisterClass = EncryptedStringPersister.class)
	private String hash;

	@DatabaseField(columnName = FILE_SIZE)
	private long fileSize;

	/**
	 * DATE_STRING stores the time as formatted text, not as a numeric timestamp.
	 */
	@DatabaseField(dataType = DataType.DATE_STRING, columnName = LAST_ACCESSED)
	private Date lastAccessed;

	/**
	 * ORMLite builds instances from rows through this no-argument constructor by reflection, which
	 * is why the unused warning is suppressed.
	 */
	@SuppressWarnings("unused")
	private CacheEntry() {
	}

	CacheEntry(CacheType cacheType, MobileLocation mobileLocation, MobileLocationItem item, String hash, long fileSize) {
		// Each construction gets a new random UUID, so two entries for the same item and hash get
		// different ids and become separate rows.
		this.id = UUID.randomUUID().toString();
		this.cacheType = cacheType;
		this.mobileLocation = mobileLocation;
		this.mobileLocationItem = item;
		this.hash = hash;
		this.fileSize = fileSize;
		this.lastAccessed = new Date();
	}

	CacheType getCacheType() {
		return this.cacheType;
	}

	MobileLocation getMobileLocation() {
		return this.mobileLocation;
	}

	MobileLocationItem getMobileLocationItem() {
		return this.mobileLocationItem;
	}

	String getHash() {
		return this.hash;
	}

	long getFileSize() {
		return this.fileSize;
	}

	Date getLastAccessed() {
		return this.lastAccessed;
	}

	void setLastAccessed(Date date) {
		this.lastAccessed = date;
	}
}
