/*
 * Kinds of task operation; UNKNOWN marks tasks that no other kind matches.
 */
package com.zenrodor.java.ui.model.folder;

public enum OperationType {
	UPLOAD,
	OVERWRITE,
	DOWNLOAD,
	DOWNLOADTO,
	COPY,
	MOVE,
	ENCRYPT,
	DECRYPT,
	DELETE,
	UNKNOWN
}
