/*
 * Keeps items whose kind matches the selected ItemType. Most types are judged from the display
 * name through MimeTypes, and FILE and FOLDER are judged from isDirectory. NONE, the starting
 * type, turns filtering off. setType changes what later matches calls accept. apply streams the
 * list through FileTypeFilterPredicate, which calls matches for each item.
 */
package com.zenrodor.java.ui.filter;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.zenrodor.java.core.MimeTypes;
import com.zenrodor.java.mobile.MobileLocationItem;
import com.zenrodor.java.ui.lambdas.ItemType;

import java.util.List;

/** filter for a certain file type in the currently loaded children list */
public class FileTypeFilter implements FileListFilter {

	/* File type for which items should be filtered */
	private ItemType type;
	
	/**
	 * creates a new FileTypeFilter and sets the ItemType to NONE
	 */
	public FileTypeFilter() {
		this.type = ItemType.NONE;
	}

	/**
	 * sets the type for which items should be filtered
	 * 
	 * @param type ItemType that items should be filtered for
	 */
	public void setType(ItemType type) {
		this.type = type;	
	}
	
	/* (non-Javadoc)
	 * @see com.zenrodor.java.ui.filter.FileListFilter#apply(java.util.List)
	 */
	@Override
	public List<MobileLocationItem> apply(List<MobileLocationItem> files) {
		return (List) Stream.of(files).filter(FileTypeFilterPredicate.of(this)).collect(Collectors.toList());
	}
	
	/* (non-Javadoc)
	 * @see com.zenrodor.java.ui.filter.FileListFilter#matches(com.zenrodor.java.mobile.MobileLocationItem)
	 */
	@Override
	public boolean matches(MobileLocationItem file) {
		// NONE accepts every item. Any other type returns true only when its test passes;
		// otherwise it breaks to the false below.
		if (this.type != ItemType.NONE) {
			switch (this.type) {
				case AUDIO:
					if (MimeTypes.isAudio(file.getDisplayName())) {
						return true;
					}
					break;
				case EXCEL:
					if (MimeTypes.isExcel(file.getDisplayName())) {
						return true;
					}
					break;
				case FILE:
					if (!file.isDirectory()) {
						return true;
					}
					break;
				case FOLDER:
					if (file.isDirectory()) {
						return true;
					}
					break;
				// MEDIA accepts images or videos, making it the union of PHOTO and VIDEO.
				case MEDIA:
					if (MimeTypes.isImage(file.getDisplayName()) || MimeTypes.isVideo(file.getDisplayName())) {
						return true;
					}
					break;
				// OFFICE is the union of WORD, EXCEL and POWERPOINT; a name that only isExcel
				// recognizes passes both EXCEL and OFFICE.
				case OFFICE:
					if (MimeTypes.isWord(file.getDisplayName()) || MimeTypes.isExcel(file.getDisplayName()) || MimeTypes.isPowerPoint(file.getDisplayName())) {
						return true;
					}
					break;
				case PDF:
					if (MimeTypes.isPdf(file.getDisplayName())) {
						return true;
					}
					break;
				case PHOTO:
					if (MimeTypes.isImage(file.getDisplayName())) {
						return true;
					}
					break;
				case POWERPOINT:
					if (MimeTypes.isPowerPoint(file.getDisplayName())) {
						return true;
					}
					break;
				case TEXT:
					if (MimeTypes.isText(file.getDisplayName())) {
						return true;
					}
					break;
				case VIDEO:
					if (MimeTypes.isVideo(file.getDisplayName())) {
						return true;
					}
					break;
				case WEB:
					if (MimeTypes.isHtml(file.getDisplayName())) {
						return true;
					}
					break;
				case WORD:
					if (MimeTypes.isWord(file.getDisplayName())) {
						return true;
					}
					break;
				// Any ItemType value without a case here rejects every item.
				default:
					return false;
			}
			
			// Reached through break when the selected type's test failed.
			return false;
		}
		
		return true;
	}
}
