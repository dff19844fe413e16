package com.zenrodor.java.e.cache;

import com.zenrodor.java.e.cache.CacheEntryDao.CacheEntry;
import com.zenrodor.java.support.FileHelper;
import com.zenrodor.java.mobilelocation.MobileLocation;
import com.zenrodor.java.mobilelocation.MobileLocationItem;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class CacheStrategy extends CacheManager {

	private CacheType cacheType;
	private MobileLocation mobileLocation;

	protected CacheStrategy(CacheType cacheType, MobileLocation mobileLocation) {
		this.cacheType = cacheType;
		this.mobileLocation = mobileLocation;
	}

	protected abstract String getCacheKey(MobileLocationItem item);

	/**
	 * Saves a new cached file or updates an existing one.
	 * 
	 * @param item                  the original item
	 * @param deleteSourceOnSuccess whether the source file is deleted after copying
	 * @return a cache result
	 * @throws IOException  if the file could not be copied
	 * @throws SQLException on database failure
	 */
	public CacheResult cacheFile(MobileLocationItem item, boolean deleteSourceOnSuccess)
			throws IOException, SQLException {
		ensureInitialized();

		String cacheKey = this.getCacheKey(item);

		File source = new File(item.getFileSystemPath());

		// trim cache if necessary
		List<MobileLocationItem> deletedItems = this.trimCache(this.settingsStore.getSettings().getMaxSize() - item.getFileSize(), null);

		// save to database and copy to the cache folder
		this.cacheEntries.saveEntry(this.cacheType, this.mobileLocation, item, cacheKey);
		String cachePath = this.cacheFiles.copyToCache(this.cacheType, this.mobileLocation, cacheKey, source.getPath());

		// remove source if necessary
		if (deleteSourceOnSuccess) {
			FileHelper.deleteFileAndParentIfEmpty(source);
			item.setFileSystemPath(null);
		}

		return new CacheResult(this, cachePath, deletedItems);
	}

	/**
	 * Updates an item with the cached location.
	 * 
	 * @param item the item
	 * @throws SQLException on database failure
	 */
	public void updateCacheLocation(MobileLocationItem item) throws SQLException {
		ensureInitialized();

		String key = this.getCacheKey(item);
		String path = null;

		CacheEntry cachedItem;
		if ((cachedItem = this.cacheEntries.findEntry(this.cacheType, this.mobileLocation, key)) != null) {
			if ((path = this.cacheFiles.getCachedPath(this.cacheType, this.mobileLocation, key)) != null) {
				// update (touch) existing cached item
				cachedItem.setLastAccessed(new Date());
				this.cacheEntries.updateEntry(cachedItem);
			} else {
				// remove non-existent (manually deleted?) file from cache
				this.cacheEntries.deleteEntry(cachedItem);
			}
		}

		switch (this.cacheType) {
			case UPLOAD:
				item.setUploadCachePath(path);
				break;
			case DOWNLOAD:
				item.setDownloadCachePath(path);
				break;
			case PRESENTATION:
				item.setPresentationCachePath(path);
				break;
		}
	}

	/**
	 * Replaces a cached file.
	 * 
	 * @param oldItem the old item
	 * @param newItem the new item
	 * @return a cache result with the new (cached) path
	 * @throws IOException  if the file could not be copied
	 * @throws SQLException on database failure
	 */
	public CacheResult replaceCachedFile(MobileLocationItem oldItem, MobileLocationItem newItem)
			throws IOException, SQLException {
		ensureInitialized();

		List<MobileLocationItem> deletedItems = new ArrayList<>();

		String oldItemKey = this.getCacheKey(oldItem);
		String newItemKey = this.getCacheKey(newItem);

		CacheEntry cachedItem;
		if ((cachedItem = this.cacheEntries.findEntry(this.cacheType, this.mobileLocation, oldItemKey)) != null) {
			String existingPath = this.cacheFiles.getCachedPath(this.cacheType, this.mobileLocation, oldItemKey);

			if (existingPath != null && new File(existingPath).exists()) {
				// trim cache if necessary
				deletedItems = this.trimCache(this.settingsStore.getSettings().getMaxSize() - newItem.getFileSize(),
						this.cacheEntries.findEntry(this.cacheType, this.mobileLocation, oldItemKey));

				// add and copy
				this.cacheEntries.saveEntry(this.cacheType, this.mobileLocation, newItem, newItemKey);

				String cachePath = this.cacheFiles.copyToCache(this.cacheType, this.mobileLocation,
						newItemKey, existingPath);

				return new CacheResult(this, cachePath, deletedItems);
			}
		}

		// nothing to replace -> corresponding old file is missing in cache
		return new CacheResult(this, null, deletedItems);
	}

	/**
	 * Moves a cached file.
	 * 
	 * @param oldItem the old item
	 * @param newItem the new item
	 * @return the new (cached) path
	 * @throws IOException  if the file could not be copied
	 * @throws SQLException on database failure
	 */
	public String moveCachedFile(MobileLocationItem oldItem, MobileLocationItem newItem) throws IOException, SQLException {
		ensureInitialized();

		String cachePath = null;

		String oldItemKey = this.getCacheKey(oldItem);
		String newItemKey = this.getCacheKey(newItem);

		CacheEntry cachedItem;
		if ((cachedItem = this.cacheEntries.findEntry(this.cacheType, this.mobileLocation, oldItemKey)) != null) {
			String existingPath = this.cacheFiles.getCachedPath(this.cacheType, this.mobileLocation, oldItemKey);

			if (existingPath != null && new File(existingPath).exists()) {
				// add and copy
				this.cacheEntries.saveEntry(this.cacheType, this.mobileLocation, newItem, newItemKey);
				cachePath = this.cacheFiles.copyToCache(this.cacheType, this.mobileLocation, newItemKey, existingPath);
			}
		}

		// remove old file entry from cache
		this.removeFromCache(oldItem);

		return cachePath;
	}

	/**
	 * Removes an item from the cache.
	 * 
	 * @param item the item
	 * @throws SQLException on database failure
	 */
	public void removeFromCache(MobileLocationItem item) throws SQLException {
		ensureInitialized();

		String cacheKey = this.getCacheKey(item);

		this.cacheEntries.deleteEntryByKey(this.cacheType, this.mobileLocation, cacheKey);
		this.cacheFiles.removeCachedFile(this.cacheType, this.mobileLocation, cacheKey);
	}
}
