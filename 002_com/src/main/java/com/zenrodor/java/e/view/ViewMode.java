package com.zenrodor.java.e.view;

public enum ViewMode {
	LIST, GRID, LIST_THUMBNAIL, GRID_THUMBNAIL;

	public final boolean isGrid() {
		return this == GRID || this == GRID_THUMBNAIL;
	}

	public final boolean isList() {
		return this == LIST || this == LIST_THUMBNAIL;
	}
}
