package com.zenrodor.java.e.cache;

import com.zenrodor.java.e.cache.CacheEntryDao.CacheEntry;
import com.zenrodor.java.mobilelocation.MobileLocationItem;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class CacheManager {

	CacheSettingsStore settingsStore;
	CacheEntryDao cacheEntries;
	CacheFiles cacheFiles;

	/**
	 * Gets the maximum cache size in bytes.
	 * 
	 * @return the maximum size
	 */
	public long getMaxSize() throws SQLException {
		this.ensureInitialized();
		return this.settingsStore.getSettings().getMaxSize();
	}

	/**
	 * Updates the maximum cache size and trims the cache if necessary.
	 * 
	 * @param maxSize the new maximum size
	 * @return a list of removed files
	 * @throws SQLException on database failure
	 */
	public List<MobileLocationItem> setMaxSizeAndTrim(long maxSize) throws SQLException {
		this.ensureInitialized();
		CacheSettings settings = this.settingsStore.getSettings();
		settings.setMaxSize(maxSize);
		this.settingsStore.setSettings(settings);

		return this.trimCache(maxSize, null);
	}

	/**
	 * Gets the current total cache size in bytes.
	 * 
	 * @param cacheType the cache type
	 * @return the number of all of the bytes used by this cache
	 * @throws SQLException on database failure
	 */
	public long getTotalSize(CacheType cacheType) throws SQLException {
		this.ensureInitialized();
		return this.cacheEntries.getTotalSizeByType(cacheType);
	}

	/**
	 * Clears the given cache type.
	 * 
	 * @param cacheType the cache type
	 * @throws SQLException on database failure
	 */
	public void clearCache(CacheType cacheType) throws SQLException {
		this.ensureInitialized();
		this.cacheEntries.deleteByType(cacheType);
		this.cacheFiles.clearCacheFolder(cacheType);
	}

	/**
	 * Resets all cached values, clears all caches and restores default settings.
	 * 
	 * @throws SQLException on database failure
	 */
	public void reset() throws SQLException {
		this.ensureInitialized();
		this.settingsStore.setSettings(new CacheSettings());
		this.clearCache(CacheType.PRESENTATION);
		this.clearCache(CacheType.UPLOAD);
		this.clearCache(CacheType.DOWNLOAD);
	}

	/**
	 * Reduces the presentation and download caches to the given number of used bytes.
	 * 
	 * @param sizeLimit    the size the cache should be trimmed down to
	 * @param excludedItem the cache-entry which should stay in cache (may be {@code null}).
	 * @return a list of removed files
	 * @throws SQLException       on unexpected database failure
	 */
	List<MobileLocationItem> trimCache(long sizeLimit, CacheEntry excludedItem) throws SQLException {
		List<MobileLocationItem> removedItems = new ArrayList<MobileLocationItem>();

		// first remove all presentation items
		List<CacheEntry> presentationItems = this.cacheEntries.findByTypeOrderedByAccess(CacheType.PRESENTATION);
		List<CacheEntry> downloadItems = this.cacheEntries.findByTypeOrderedByAccess(CacheType.DOWNLOAD);

		if (excludedItem != null) {
			// ignore entry from further processing
			presentationItems.remove(excludedItem);
			downloadItems.remove(excludedItem);
		}

		for (CacheEntry entry : presentationItems) {
			if (this.cacheEntries.getTotalSize() <= sizeLimit) {
				break;
			}

			this.cacheEntries.deleteEntry(entry);
			this.cacheFiles.removeCachedFile(entry.getCacheType(), entry.getMobileLocation(), entry.getHash());
			removedItems.add(entry.getMobileLocationItem());
		}

		for (CacheEntry entry : downloadItems) {
			if (this.cacheEntries.getTotalSize() <= sizeLimit) {
				break;
			}

			this.cacheEntries.deleteEntry(entry);
			this.cacheFiles.removeCachedFile(entry.getCacheType(), entry.getMobileLocation(), entry.getHash());
			removedItems.add(entry.getMobileLocationItem());
		}

		return removedItems;
	}

	void ensureInitialized() throws SQLException {
		if (this.settingsStore == null) {
			this.settingsStore = new CacheSettingsStore();
		}

		if (this.cacheEntries == null) {
			this.cacheEntries = new CacheEntryDao();
		}

		if (this.cacheFiles == null) {
			this.cacheFiles = new CacheFiles();
		}
	}
}
