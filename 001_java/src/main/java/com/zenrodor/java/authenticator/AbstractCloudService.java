/*
 * Base for storage backends that keeps the Authenticator2 they were created with. It also offers
 * two helpers: mapping an item id through FileUtils.hashedTempFilePath, and reading the local time
 * zone's current offset from UTC.
 */
package com.zenrodor.java.authenticator;

import com.zenrodor.java.core.FileUtils;
import com.zenrodor.java.api.StorageItem;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.TimeZone;

public abstract class AbstractCloudService implements CloudOperator {

    /**
     * Written to JSON under "authenticator" with the wrapper type key from Authenticator2, so a
     * stored service restores its authenticator along with it.
     */
    @JsonProperty("authenticator")
    private Authenticator2 authenticator;

    public AbstractCloudService(Authenticator2 authenticator) {
        this.authenticator = authenticator;
    }

    /**
     * Gets the authenticator instance
     *
     * @return The authenticator
     */
    @Override
    public Authenticator2 getAuthenticator() {
        return this.authenticator;
    }

    /**
     * Gets the id of item.
     *
     * @param item The cloud item
     * @return The id
     */
    protected String getDecodedId(StorageItem item) {
        return FileUtils.hashedTempFilePath(item.getId());
    }

    /**
     * The name the operators use for getDecodedId: the local path a download is written to.
     */
    protected String getDownloadPath(StorageItem item) {
        return getDecodedId(item);
    }

    protected String getLocalPath(StorageItem item) {
        return getDecodedId(item);
    }

    protected String createLocalPath(StorageItem item) {
        return getDecodedId(item);
    }

    protected String toLocalPath(StorageItem item) {
        return getDecodedId(item);
    }

    protected String getTempFilePath(StorageItem item) {
        return getDecodedId(item);
    }

    protected String createLocalName(StorageItem item) {
        return getDecodedId(item);
    }

    protected String checkDownloadResponseTarget(StorageItem item) {
        return getDecodedId(item);
    }

    protected String buildFolderUrlPath(StorageItem item) {
        return getDecodedId(item);
    }

    /**
     * This method returns timezone offset relative to UTC for current time
     *
     * @return The time zone offset in ms
     */
    protected long getTimeZoneOffset() {
        Date xmas = new Date(System.currentTimeMillis());
        TimeZone tz = TimeZone.getDefault();
        // getOffset includes any daylight saving in effect at that instant; for example, a zone at
        // UTC+1 during summer time gives 7200000, and zones west of UTC give negative values.
        return tz.getOffset(xmas.getTime());
    }

    /**
     * The name the operators use for getTimeZoneOffset.
     */
    protected long getTimeOffset() {
        return getTimeZoneOffset();
    }
}
