/*
 * Describes one file or folder in a cloud listing: ids, name, size, three timestamps and a
 * permission set packed into one int. The directory marker lives in that same int as the
 * Permission.Directory bit, and every read or write of it converts through AttributeFlags. Two
 * items are equal when both id and name match. computeHash folds more fields into a derived
 * string.
 */
package com.zenrodor.java.cloud;

import com.zenrodor.java.storage.model.Permission;
import com.zenrodor.java.storage.model.AttributeFlags;
import com.zenrodor.java.serialization.ParserException;
import com.zenrodor.java.serialization.Parsers;

import java.util.Date;
import java.util.EnumSet;
import java.util.Objects;

public class CloudItem {
    private String id;
    private String parentId;

    private String name;
    private long size;

    private Date created;
    private Date clientModified;
    private Date lastModified;

    /**
     * Packed permission bits; AttributeFlags.toValue and fromValue convert between this int and an
     * EnumSet<Permission>, including the Directory bit.
     */
    private int flags;

    /**
     * Sets only the ids, the name and the directory bit; size stays 0 and the three dates stay
     * null.
     */
    public CloudItem(String parentId, String id, String name, boolean isDirectory) {
        this.parentId = parentId;
        this.id = id;
        this.name = name;
        this.setDirectory(isDirectory);
    }

    public CloudItem(String parentId, String id, String name, long size, Date created, Date clientModified, Date lastModified, boolean isDirectory, EnumSet<Permission> flags) {
        this(parentId, id, name, isDirectory);
        this.size = size;

        this.created = created;
        this.clientModified = clientModified;
        this.lastModified = lastModified;

        // This overwrites the whole flag int with the given set, which drops the Directory bit set
        // by the chained constructor whenever the set lacks it.
        this.flags = AttributeFlags.toValue(flags);
        // Reapplying the bit after the overwrite makes the isDirectory argument win over the flag
        // set; without it, a folder passed with an empty set would read as a file.
        this.setDirectory(isDirectory);
    }

    public String getId() {
        return this.id;
    }

    public String getParentId() {
        return this.parentId;
    }

    public String getName() {
        return this.name;
    }

    public long getSize() {
        return this.size;
    }

    public Date getCreated() {
        return this.created;
    }

    public Date getClientModified() {
        return this.clientModified;
    }

    public Date getLastModified() {
        return this.lastModified;
    }

    public EnumSet<Permission> getFlags() {
        return AttributeFlags.fromValue(this.flags);
    }

    public boolean isDirectory() {
        return AttributeFlags.fromValue(this.flags).contains(Permission.Directory);
    }

    /**
     * Read, modify and write on the packed int: decode, add or remove Directory, then encode
     * again, so all other permission bits survive.
     */
    private void setDirectory(boolean isDirectory) {
        EnumSet<Permission> flags = AttributeFlags.fromValue(this.flags);
        if(isDirectory) {
            flags.add(Permission.Directory);
        } else {
            flags.remove(Permission.Directory);
        }

        this.flags = AttributeFlags.toValue(flags);
    }

    /**
     * Concatenates id, name, size, lastModified, the directory flag and parentId as text and
     * returns the decimal String.hashCode of that, which can be negative. Nulls become the text
     * null, so id "1", name "a", size 0, no date, a file and parent "p" hash the string
     * "1a0nullfalsep".
     */
    public String computeHash() {
        return String.valueOf((this.id + this.name + this.size + this.lastModified + this.isDirectory() + this.parentId).hashCode());
    }

    /**
     * Only id and name are compared, so two listings of the same item with different sizes or
     * dates are equal; the result is false whenever the other item's id or name is null.
     */
    @Override
    public boolean equals(Object obj) {
        if(obj == null || !(obj instanceof CloudItem)) {
            return false;
        }

        return ((CloudItem)obj).getId() != null && ((CloudItem)obj).getName() != null && ((CloudItem)obj).getId().equals(this.id) && ((CloudItem)obj).getName().equals(this.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.id, this.name);
    }

    @Override
    public String toString() {
        try {
            return Parsers.json.serialize(this);
        } catch (ParserException e) {
            return super.toString();
        }
    }

    /** The name the upload task reads the hash of the uploaded item by (= computeHash). */
    public String getHash() {
        return this.computeHash();
    }
}
