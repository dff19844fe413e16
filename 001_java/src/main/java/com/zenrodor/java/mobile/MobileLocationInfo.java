/*
 * Stores per-location display settings and the authenticator in its own table, one row per
 * location. Its id copies the location's id, and it also holds a foreign key to the location,
 * which MobileLocationInfoDao queries. The private no-argument constructor exists for the ORM to
 * build rows it reads back.
 */
package com.zenrodor.java.mobile;

import com.zenrodor.java.authenticator.Authenticator2;
import com.zenrodor.java.core.AppInfo;
import com.zenrodor.java.e.options.SortOrder;
import com.zenrodor.java.e.view.ViewType;
import com.zenrodor.java.persist.ColumnPersister;
import com.zenrodor.java.persist.JsonAuthenticatorPersister;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "Mobile_Location_Infos")
public class MobileLocationInfo {

	static final String ID_COLUMN = "id";
	static final String MOBILE_LOCATION_COLUMN = "mobile_location_fk";
	static final String DISPLAY_NAME_COLUMN = "display_name";
	static final String AUTHENTICATOR_COLUMN = "authenticator";
	static final String HIDE_SYSTEM_FILES_COLUMN = "hide_system_files";
	static final String SORTING_TYPE_COLUMN = "sorting_type";
	static final String VIEW_TYPE_COLUMN = "view_type";

	/**
	 * The id equals the location id, so createOrUpdate replaces the existing row for the same
	 * location.
	 */
	@DatabaseField(id = true, columnName = ID_COLUMN)
	private String id;

	@DatabaseField(foreign = true, columnName = MOBILE_LOCATION_COLUMN)
	MobileLocation mobileLocation;

	/**
	 * Display name and authenticator are written through custom persisters rather than the default
	 * column mapping.
	 */
	@DatabaseField(columnName = DISPLAY_NAME_COLUMN, persisterClass = ColumnPersister.class)
	private String displayName;

	@DatabaseField(columnName = AUTHENTICATOR_COLUMN, persisterClass = JsonAuthenticatorPersister.class)
	private Authenticator2 authenticator;

	@DatabaseField(columnName = HIDE_SYSTEM_FILES_COLUMN)
	private boolean hideSystemFiles;

	@DatabaseField(columnName = SORTING_TYPE_COLUMN)
	private SortOrder sortingType = SortOrder.AZ;

	@DatabaseField(columnName = VIEW_TYPE_COLUMN)
	private ViewType viewType = (AppInfo.isDesktop() || AppInfo.isTestMode()) ? ViewType.GRID : ViewType.LIST;

	private MobileLocationInfo() {
	}

	public MobileLocationInfo(MobileLocation mobileLocation, String displayName, Authenticator2 authenticator) {
		this.id = mobileLocation.getId();
		
		this.mobileLocation = mobileLocation;
		this.displayName = displayName;
		this.authenticator = authenticator;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public Authenticator2 getAuthenticator() {
		return authenticator;
	}

	public boolean isHideSystemFiles() {
		return hideSystemFiles;
	}

	public void setHideSystemFiles(boolean hideSystemFiles) {
		this.hideSystemFiles = hideSystemFiles;
	}

	public SortOrder getSortingType() {
		return sortingType;
	}

	public void setSortingType(SortOrder sortingType) {
		this.sortingType = sortingType;
	}

	public ViewType getViewType() {
		return viewType;
	}

	public void setViewType(ViewType viewType) {
		this.viewType = viewType;
	}

}
