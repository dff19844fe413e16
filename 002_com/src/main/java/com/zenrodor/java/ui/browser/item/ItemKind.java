/*
 * Enumerates item categories, from folders and files to specific document kinds.
 */
package com.zenrodor.java.ui.browser.item;

public enum ItemKind {
	NONE,
	FOLDER,
	FILE,
	MEDIA,
	PHOTO,
	VIDEO,
	TEXT,
	AUDIO,
	PDF,
	WEB,
	OFFICE,
	WORD,
	EXCEL,
	POWERPOINT,
}
