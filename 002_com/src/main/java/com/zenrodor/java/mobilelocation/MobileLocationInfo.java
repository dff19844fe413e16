/*
 * Holds the display settings that ORMLite persists in the Mobile_Location_Infos table for each
 * location: a display name and an authenticator stored through custom persisters, plus the
 * system-file, sorting and view preferences. Each row refers to one MobileLocation through a
 * foreign key column, and MobileLocationInfoDao looks rows up and deletes them by that column.
 */
package com.zenrodor.java.mobilelocation;

import com.zenrodor.java.cloud.provider.Authenticator;
import com.zenrodor.java.location.EncryptedStringPersister;
import com.zenrodor.java.location.JsonAuthenticatorPersister;
import com.zenrodor.java.e.view.SortType;
import com.zenrodor.java.e.view.ViewType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.UUID;

@DatabaseTable(tableName = "Mobile_Location_Infos")
public class MobileLocationInfo {

    //constants for database table / columns
    static final String mobileLocationColumn = "mobile_location_fk";
    /**
     * These names are package-visible, so MobileLocationInfoDao can filter on mobileLocationColumn
     * without repeating the string.
     */
    static final String displayNameColumn = "display_name";
    static final String authenticatorColumn = "authenticator";
    static final String hideSystemFilesColumn = "hide_system_files";
    static final String sortingTypeColumn = "sorting_type";
    static final String viewTypeColumn = "view_type";

    /**
     * Primary key. The public constructor assigns a random UUID, so two infos for the same
     * location get different ids.
     */
    @DatabaseField(id = true)
    private String id;

    /**
     * ORMLite keeps only the referenced location's id in this column.
     */
    @DatabaseField(foreign = true, columnName = mobileLocationColumn)
    MobileLocation mobileLocation;

    /**
     * Written and read through a custom persister class instead of ORMLite's default string
     * handling.
     */
    @DatabaseField(columnName = displayNameColumn, persisterClass = EncryptedStringPersister.class)
    private String displayName;

    @DatabaseField(columnName = authenticatorColumn, persisterClass = JsonAuthenticatorPersister.class)
    private Authenticator authenticator;

    @DatabaseField(columnName = hideSystemFilesColumn)
    private boolean hideSystemFiles;

    /**
     * These defaults apply to new infos; rows loaded by ORMLite overwrite them with the stored
     * values.
     */
    @DatabaseField(columnName = sortingTypeColumn)
    private SortType sortingType = SortType.AZ;

    @DatabaseField(columnName = viewTypeColumn)
    private ViewType viewType = ViewType.LIST;

    //just for ormlite
    private MobileLocationInfo() { }

    /**
     * Only the location, name and authenticator are set here; hideSystemFiles starts false,
     * sorting at AZ and the view at LIST.
     */
    public MobileLocationInfo(MobileLocation mobileLocation, String displayName, Authenticator authenticator) {
        this.id = UUID.randomUUID().toString();
        this.mobileLocation = mobileLocation;
        this.displayName = displayName;
        this.authenticator = authenticator;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public Authenticator getAuthenticator() {
        return this.authenticator;
    }

    public boolean isHideSystemFiles() {
        return this.hideSystemFiles;
    }

    public void setHideSystemFiles(boolean hideSystemFiles) {
        this.hideSystemFiles = hideSystemFiles;
    }

    public SortType getSortingType() {
        return this.sortingType;
    }

    public void setSortingType(SortType sortingType) {
        this.sortingType = sortingType;
    }

    public ViewType getViewType() {
        return this.viewType;
    }

    public void setViewType(ViewType viewType) {
        this.viewType = viewType;
    }
}
