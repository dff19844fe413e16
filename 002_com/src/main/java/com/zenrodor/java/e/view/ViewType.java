package com.zenrodor.java.e.view;

/*
 * How a browser shows a folder: as a list or a grid, with or without thumbnails.
 */
public enum ViewType {
	LIST, GRID, LIST_THUMBNAIL, GRID_THUMBNAIL;

	public final boolean isGrid() {
		return this == GRID || this == GRID_THUMBNAIL;
	}

	public final boolean isList() {
		return this == LIST || this == LIST_THUMBNAIL;
	}
}
