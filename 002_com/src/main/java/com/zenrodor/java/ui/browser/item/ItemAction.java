/*
 * Lists the operations an ItemBatch carries; NONE means none.
 */
package com.zenrodor.java.ui.browser.item;

public enum ItemAction {
	SHARE,
	EXPORT,
	COPY,
	MOVE,
	DELETE,
	OPEN,
	UPLOAD,
	DOWNLOAD,
	ENCRYPT,
	DECRYPT,
	RENAME,
	CREATE,
	NONE
}
