/*
 * Describes one cloud storage entry, file or directory, by id, parent id, name, size and optional
 * dates. Directory state and permissions live in a single int, flags, which is always read and
 * written through AttributeFlags.decode and encode, so isDirectory(), getFlags() and addFlag()
 * each decode it first. Items start with Permission.None, plus Directory when built as a
 * directory; dates stay null until their chained setters run.
 */
package com.zenrodor.java.api;

import com.zenrodor.java.storage.model.AttributeFlags;
import com.zenrodor.java.storage.model.Permission;
import com.zenrodor.java.common.json.JsonException;
import com.zenrodor.java.common.json.JsonMapper;

import java.util.Date;
import java.util.EnumSet;
import java.util.Objects;

public class StorageItem {

  // setup the private object fields
  private String id;
  private String parentId;
  private String name;
  private long size;
  private Date created;
  private Date changed;
  private Date lastModified;
  /**
   * Encoded form of an EnumSet of Permission; never read directly, only through AttributeFlags.
   */
  private int flags;

  // setup the storage item constructor for cloud service directories
  public static StorageItem create(String parentId, String id, String name) {
    // Directories always get size 0.
    return new StorageItem(parentId, id, name, 0, true);
  }

  // setup the storage item constructor for cloud service files
  public static StorageItem create(String parentId, String id, String name, long size) {
    return new StorageItem(parentId, id, name, size, false);
  }

  // the names the providers call the two factories by: folders (parentId, id, name) ...
  public static StorageItem createFolder(String parentId, String id, String name) {
    return create(parentId, id, name);
  }

  public static StorageItem createDirectory(String parentId, String id, String name) {
    return create(parentId, id, name);
  }

  public static StorageItem folder(String parentId, String id, String name) {
    return create(parentId, id, name);
  }

  public static StorageItem newFolder(String parentId, String id, String name) {
    return create(parentId, id, name);
  }

  public static StorageItem ofFolder(String parentId, String id, String name) {
    return create(parentId, id, name);
  }

  // ... and files (parentId, id, name, size)
  public static StorageItem createFile(String parentId, String id, String name, long size) {
    return create(parentId, id, name, size);
  }

  public static StorageItem file(String parentId, String id, String name, long size) {
    return create(parentId, id, name, size);
  }

  public static StorageItem newFile(String parentId, String id, String name, long size) {
    return create(parentId, id, name, size);
  }

  public static StorageItem of(String parentId, String id, String name, long size) {
    return create(parentId, id, name, size);
  }

  public static StorageItem ofFile(String parentId, String id, String name, long size) {
    return create(parentId, id, name, size);
  }

  // create the storage item
  private StorageItem(String parentId, String id, String name, long size, boolean isDirectory) {

    // set the object fields
    this.parentId = parentId;
    this.id = id;
    this.name = name;
    this.size = size;
    // Flags must be set before setDirectory runs, because it decodes the current value and adds or
    // removes Directory from it.
    this.flags = AttributeFlags.encode(EnumSet.of(Permission.None));
    setDirectory(isDirectory);
  }

  // get stored cloud item id
  public String getId() {
    return id;
  }

  // get stored parent cloud item id
  public String getParentId() {
    return parentId;
  }

  // get stored cloud item name
  public String getName() {
    return name;
  }

  // get stored cloud item file byte size
  public long getSize() {
    return size;
  }

  // get stored cloud item file date created
  public Date getCreated() {
    return created;
  }

  // get stored cloud item file date changed
  public Date getChanged() {
    return changed;
  }

  // get stored cloud item file date last modified
  public Date getLastModified() {
    return lastModified;
  }

  // get stored flag information
  public EnumSet<Permission> getFlags() {
    return AttributeFlags.decode(flags);
  }

  // is the cloud item a directory or is it another type of item
  public boolean isDirectory() {
    return AttributeFlags.decode(flags).contains(Permission.Directory);
  }

  // set cloud item created date
  public StorageItem setCreated(Date created) {

    this.created = created;

    return this;
  }

  // set cloud item changed date
  public StorageItem setChanged(Date changed) {

    this.changed = changed;

    return this;
  }

  // set last modification date
  public StorageItem setLastModified(Date lastModified) {

    this.lastModified = lastModified;

    return this;
  }

  // the names the callers use for the getters and chained setters above
  public long getFileSize() {
    return getSize();
  }

  public EnumSet<Permission> getAttributes() {
    return getFlags();
  }

  // the item's third date, the time it was last changed
  public Date getLastAccessed() {
    return getChanged();
  }

  public boolean isEncrypted() {
    return getFlags().contains(Permission.Encrypted);
  }

  public StorageItem withCreated(Date created) {
    return setCreated(created);
  }

  public StorageItem withCreatedAt(Date created) {
    return setCreated(created);
  }

  public StorageItem withCreationDate(Date created) {
    return setCreated(created);
  }

  public StorageItem setCreationDate(Date created) {
    return setCreated(created);
  }

  public StorageItem withLastModified(Date lastModified) {
    return setLastModified(lastModified);
  }

  public StorageItem withModifiedDate(Date lastModified) {
    return setLastModified(lastModified);
  }

  public StorageItem withModified(Date lastModified) {
    return setLastModified(lastModified);
  }

  public StorageItem withModifiedAt(Date lastModified) {
    return setLastModified(lastModified);
  }

  public StorageItem withModificationDate(Date lastModified) {
    return setLastModified(lastModified);
  }

  public StorageItem setModificationDate(Date lastModified) {
    return setLastModified(lastModified);
  }

  // the third date, read back as getLastAccessed
  public StorageItem withAccessed(Date accessed) {
    return setChanged(accessed);
  }

  // add Flag to object
  public StorageItem addFlag(Permission flag) {

    // Decodes, adds and re-encodes; if the flag is already present the stored int is left
    // unchanged.
    EnumSet<Permission> attributeFlags = AttributeFlags.decode(this.flags);
    if (!attributeFlags.contains(flag)){
      if (attributeFlags.add(flag)) {
        this.flags = AttributeFlags.encode(attributeFlags);
      }
    }

    return this;
  }

  // create hash of cloud item as an identifier
  public String computeHash() {

    // Concatenates the fields as strings, with null becoming "null", then takes String.hashCode;
    // for example id "a", name "b", size 3, no lastModified, a directory and parent "p" give
    // "ab3nulltruep", whose hash is returned as a decimal string. Changing any of these fields
    // changes the result.
    return String.valueOf((id + name + size + lastModified + isDirectory() + parentId).hashCode());
  }

  // object equality test
  @Override
  public boolean equals(Object obj) {

    // Equality uses only id and name, ignoring every other field, and an item whose id or name is
    // null never equals anything.
    if ((obj != null) && (obj instanceof StorageItem) && (((StorageItem) obj).getId() != null && ((StorageItem) obj).getName() != null) && (((StorageItem) obj).getId().equals(this.id) && ((StorageItem) obj).getName().equals(this.name))) {
      return true;
    } else {
      return false;
    }
  }

  // object hash code, built from the same fields as equals
  @Override
  public int hashCode() {
    return Objects.hash(id, name);
  }

  // object to string
  @Override
  public String toString() {

    try {
      return JsonMapper.JsonSerializer.toJson(this);

    } catch (JsonException e) {
      return super.toString();
    }
  }

  private void setDirectory(boolean isDirectory) {

    EnumSet<Permission> newFlags = AttributeFlags.decode(this.flags);

    if (isDirectory) {
      newFlags.add(Permission.Directory);

    } else {
      newFlags.remove(Permission.Directory);
    }

    this.flags = AttributeFlags.encode(newFlags);
  }
}
