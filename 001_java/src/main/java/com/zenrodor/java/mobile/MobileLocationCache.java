/*
 * Keeps every MobileLocation in memory by id and mirrors changes to an ORM table. The constructor
 * creates the table if needed, loads every stored location and initializes it with the session
 * holder; a location that fails to initialize is logged and left out. Order indexes stay
 * contiguous: remove and moveTo shift the other locations and re-save each one through add. Cache
 * size and eviction calls go to a fresh LocationCacheManager, with failures logged and a fallback
 * returned.
 */
package com.zenrodor.java.mobile;

import com.zenrodor.java.core.DatabaseManager;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.protection.SessionStateHolder;
import com.zenrodor.java.e.cache.LocationCacheManager;
import com.zenrodor.java.e.cache.CacheType;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MobileLocationCache {

	private Map<String, MobileLocation> locations;
	private Dao<MobileLocation, String> dao;

	public MobileLocationCache(SessionStateHolder sessionHolder) {
		this.locations = new HashMap<String, MobileLocation>();

		try {
			ConnectionSource connectionSource = DatabaseManager.getConnectionSource();
			this.dao = DaoManager.createDao(connectionSource, MobileLocation.class);
			// With the object cache on, the DAO hands back the same instance for the same id.
			dao.setObjectCache(true);

			TableUtils.createTableIfNotExists(connectionSource, MobileLocation.class);

			List<MobileLocation> savedLocations = dao.queryForAll();
			if (savedLocations != null && !savedLocations.isEmpty()) {
				for (MobileLocation savedLocation : savedLocations) {
					try {
						savedLocation.initialize(sessionHolder);

						locations.put(savedLocation.getId(), savedLocation);
					} catch (SQLException e) {
						Logger.getMobileLocation().errorWithException("mobile-location-dao | restore-from-database", e);
					}
				}
			}
		} catch (SQLException e) {
			// If the DAO cannot be created, dao stays null and add and remove only update the map.
			Logger.getMobileLocation().errorWithException("mobile-location-dao constructor", e);
		}
	}

	/**
	 * Also serves as the save step for order changes; it replaces any entry with the same id.
	 */
	public void add(MobileLocation location) {
		locations.put(location.getId(), location);
		
		if (this.dao != null) {
			try {
				this.dao.createOrUpdate(location);
			} catch (SQLException e) {
				Logger.getMobileLocation().errorWithException("mobile-location-dao create-or-update", e);
			}
		}
	}

	@Deprecated
	public MobileLocation getById(String locationId) {
		return locations.get(locationId);
	}

	public List<MobileLocation> getAll() {
		List<MobileLocation> locationList = new ArrayList<MobileLocation>(locations.values());

		Collections.sort(locationList, PositionComparator.getInstance());

		return locationList;
	}

	public MobileLocation getMostRecent() {
		// Collections.max throws NoSuchElementException when no locations are held.
		return Collections.max(locations.values(), LastAccessComparator.getInstance());
	}
	
	public void remove(MobileLocation location) {
		locations.remove(location.getId());
		location.clear();
		
		if (this.dao != null) {
			try {
				this.dao.delete(location);
			} catch (SQLException e) {
				Logger.getMobileLocation().errorWithException("mobile-location-dao remove", e);
			}
		}

		// Locations after the removed one move down by one; removing index 1 from 0,1,2,3 leaves
		// the others at 0,1,2.
		for (MobileLocation movingLocation : locations.values()) {
			if (movingLocation.getOrderIndex() > location.getOrderIndex()) {
				shiftDown(movingLocation);
			}
		}
	}

	public void clearAll() {
		// Takes the first remaining entry each time because remove edits the map, so iterating it
		// directly would throw ConcurrentModificationException.
		while (locations.size() > 0) {
			remove(locations.entrySet().iterator().next().getValue());
		}
	}

	public void moveTo(MobileLocation location, int position) {
		int oldPosition = location.getOrderIndex();

		if (oldPosition != position) {
			location.setOrderIndex(position);

			add(location);

			// Moving index 3 to 1 sets it to 1, then the locations at 1 and 2 shift up to 2 and 3;
			// moving 1 to 3 instead shifts 2 and 3 down to 1 and 2.
			if (oldPosition > position) {
				for (MobileLocation movingLocation : locations.values()) {
					if (movingLocation.getOrderIndex() >= position && movingLocation.getOrderIndex() < oldPosition && !movingLocation.equals(location)) {
						shiftUp(movingLocation);
					}
				}
			} else {
				for (MobileLocation movingLocation : locations.values()) {
					if (movingLocation.getOrderIndex() > oldPosition && movingLocation.getOrderIndex() <= position && !movingLocation.equals(location)) {
						shiftDown(movingLocation);
					}
				}
			}
		}
	}

	private void shiftUp(MobileLocation location) {
		location.setOrderIndex(location.getOrderIndex() + 1);

		add(location);
	}

	private void shiftDown(MobileLocation location) {
		location.setOrderIndex(location.getOrderIndex() - 1);

		add(location);
	}

	public long getMaxCacheSize() {
		try {
			return new LocationCacheManager().getMaxSize();
		} catch (SQLException e) {
			Logger.getMobileLocation().errorWithException("mobile-location-dao get-current-cache-max-size", e);
		}
		
		// Fallback of 500 MiB, 524,288,000 bytes, when reading the configured size fails.
		return 500 * 1024 * 1024;
	}
	
	/**
	 * Each evicted item loses offline availability and is re-saved in its location's metadata
	 * cache; returns false only on SQLException.
	 */
	public boolean evictToSize(long bytes) {
		try {
			for (MobileLocationItem item : new LocationCacheManager().trimToSize(bytes)) {
				item.setOfflineAvailable(false);
				item.getMobileLocation().getMetaDataCache().createOrUpdate(item);
			}
			
			return true;
		} catch (SQLException e) {
			Logger.getMobileLocation().errorWithException("mobile-location-dao update-file-cache-max-size", e);
		}
		
		return false;
	}
	
	public long getPresentationCacheSize() {
		try {
			return new LocationCacheManager().getSize(CacheType.PRESENTATION);
		} catch (SQLException e) {
			Logger.getMobileLocation().errorWithException("mobile-location-dao get-current-presentation-cache-size", e);
		}
		
		return 0;
	}
	
	public boolean clearPresentationCache() {
		try {
			new LocationCacheManager().clear(CacheType.PRESENTATION);
			
			return true;
		} catch (SQLException e) {
			Logger.getMobileLocation().errorWithException("mobile-location-dao invalidate-presentation-cache", e);
		}
		
		return false;
	}
	
	// The names the window calls the members above by.

	public MobileLocation getFirst() {
		return getMostRecent();
	}

	public MobileLocation getDefault() {
		return getMostRecent();
	}

	public long getCacheSize() {
		return getPresentationCacheSize();
	}

	public boolean clearCache() {
		return clearPresentationCache();
	}

	public long getCacheSizeLimit() {
		return getMaxCacheSize();
	}

	public boolean setCacheSizeLimit(long bytes) {
		return evictToSize(bytes);
	}

}
