/*
 * XML model of a user element: username, nickname, salt, a nested quota and string values for
 * workspaces, sync folders, deleted items, briefcase, web archive, mobile photos, albums, recent
 * activities, received shares and public links, plus a maximum public link size. Every element is
 * required, so a response missing any one of them fails to parse.
 */
package com.zenrodor.java.cloud.client.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "user")
public class UserInfo {

    @Element
    private String username;

    @Element
    private String nickname;

    @Element
    private String salt;

    /**
     * Mapped onto Quota, which supplies the limit and usage as longs.
     */
    @Element
    private Quota quota;

    /**
     * This value and the ones down to publicLinks are kept as raw strings, and this class does not
     * parse them further.
     */
    @Element
    private String workspaces;

    @Element
    private String syncfolders;

    @Element
    private String deleted;

    @Element
    private String magicBriefcase;

    @Element
    private String webArchive;

    @Element
    private String mobilePhotos;

    @Element
    private String albums;

    @Element
    private String recentActivities;

    @Element
    private String receivedShares;

    @Element
    private String publicLinks;

    /**
     * Parsed as an int, unlike the long quota values.
     */
    @Element
    private int maximumPublicLinkSize;


    public String getUsername() {
        return this.username;
    }

    public String getNickname() {
        return this.nickname;
    }

    public String getSalt() {
        return this.salt;
    }

    public Quota getQuota() {
        return this.quota;
    }

    public String getWorkspaces() {
        return this.workspaces;
    }

    public String getSyncfolders() {
        return this.syncfolders;
    }

    public String getDeleted() {
        return this.deleted;
    }

    public String getMagicBriefcase() {
        return this.magicBriefcase;
    }

    public String getWebArchive() {
        return this.webArchive;
    }

    public String getMobilePhotos() {
        return this.mobilePhotos;
    }

    public String getAlbums() {
        return this.albums;
    }

    public String getRecentActivities() {
        return this.recentActivities;
    }

    public String getReceivedShares() {
        return this.receivedShares;
    }

    public String getPublicLinks() {
        return this.publicLinks;
    }

    public int getMaximumPublicLinkSize() {
        return this.maximumPublicLinkSize;
    }
}
