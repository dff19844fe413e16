/*
 * Holds an item's id, names, size, modification time, parent id and header type together with the
 * ItemManager it belongs to; every value is fixed at construction.
 */
package com.zenrodor.java.mobile;

import com.zenrodor.java.container.file.header.Header;

public class FileInfo {

	private String id;
	private String displayName;
	private String fileName;
	private long size;
	private long lastModified;
	private String parentId;
	private Header type;
	/**
	 * owner has no getter and is package-visible, so only classes in this package read it.
	 */
	final ItemManager owner;

	public FileInfo(ItemManager owner,String id, String displayName, String fileName,  long size, long lastModified, String parentId, Header type){
		this.owner = owner;
		this.id = id;
		this.displayName = displayName;
		this.fileName = fileName;
		this.size = size;
		this.lastModified = lastModified;
		this.parentId = parentId;
		this.type = type;
	}
	
	public String getId() {
		return id;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getFileName() {
		return fileName;
	}

	public long getSize() {
		return size;
	}

	public long getLastModified() {
		return lastModified;
	}

	public String getParentId() {
		return parentId;
	}

	public Header getType(){
		return type;
	}

	/*
	 * The names the tasks read the values by: the constructor's size is the plain (display) size,
	 * lastModified the stored file's size and parentId the header string.
	 */
	public long getDisplayFileSize() {
		return size;
	}

	public long getFileSize() {
		return lastModified;
	}

	public String getHeaderString() {
		return parentId;
	}
}
