package com.zenrodor.java.ui.filter;

import com.zenrodor.java.support.FileHelper;
import com.zenrodor.java.mobilelocation.MobileLocationItem;
import com.zenrodor.java.ui.browser.item.ItemKind;
import com.zenrodor.java.ui.lambdas.ItemType;
import com.zenrodor.java.core.MimeTypes;
import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;

import java.util.ArrayList;
import java.util.List;

/**
 * This filter filters all items by their file type.
 */
public class FileTypeFilter extends ItemFilter implements FileListFilter {

    private ItemKind fileType = ItemKind.NONE;


    /**
     * @return the internal file type
     */
    public ItemKind getFileType() {
        return fileType;
    }

    /**
     * Sets the new file type and therefore the filter.
     *
     * @param newFileType the new file type
     */
    public void setFileType(final ItemKind newFileType) {
        fileType = newFileType;
    }

    @Override
    public List<MobileLocationItem> filter(final List<MobileLocationItem> items) {
        final List<MobileLocationItem> result = new ArrayList<>();

        for (final MobileLocationItem item : items) {
            if (accepts(item)) {
                result.add(item);
            }
        }

        return result;
    }

    @Override
    public boolean accepts(final MobileLocationItem item) {
        if (fileType != ItemKind.NONE) {
            switch (fileType) {
                // Accepts only files that are no folders.
                case FILE:
                    if (!item.isDirectory()) {
                        return true;
                    }
                    break;
                // Accepts only folders.
                case FOLDER:
                    if (item.isDirectory()) {
                        return true;
                    }
                    break;
                // Accepts only word, excel and powerpoint format files.
                case OFFICE:
                    if (FileHelper.isWord(item.getDisplayName())
                            || FileHelper.isExcel(item.getDisplayName())
                            || FileHelper.isPowerPoint(item.getDisplayName())) {
                        return true;
                    }
                    break;
                // Accepts only files that are images or videos.
                case MEDIA:
                    if (FileHelper.isImage(item.getDisplayName())
                            || FileHelper.isVideo(item.getDisplayName())) {
                        return true;
                    }
                    break;
                // Accepts only files that are images.
                case PHOTO:
                    if (FileHelper.isImage(item.getDisplayName())) {
                        return true;
                    }
                    break;
                // Accepts only files that are audio files.
                case AUDIO:
                    if (FileHelper.isAudio(item.getDisplayName())) {
                        return true;
                    }
                    break;
                // Accepts only files that are video files.
                case VIDEO:
                    if (FileHelper.isVideo(item.getDisplayName())) {
                        return true;
                    }
                    break;
                // Accepts only files that are of Excel format.
                case EXCEL:
                    if (FileHelper.isExcel(item.getDisplayName())) {
                        return true;
                    }
                    break;
                // Accepts only files that are of PowerPoint format.
                case POWERPOINT:
                    if (FileHelper.isPowerPoint(item.getDisplayName())) {
                        return true;
                    }
                    break;
                // Accepts only files that are of PDF format.
                case PDF:
                    if (FileHelper.isPdf(item.getDisplayName())) {
                        return true;
                    }
                    break;
                // Accepts only files that are of Web format.
                case WEB:
                    if (FileHelper.isHtml(item.getDisplayName())) {
                        return true;
                    }
                    break;
                // Accepts only files that are of Text format.
                case TEXT:
                    if (FileHelper.isText(item.getDisplayName())) {
                        return true;
                    }
                    break;
                // Accepts only files that are of Word format.
                case WORD:
                    if (FileHelper.isWord(item.getDisplayName())) {
                        return true;
                    }
                    break;
                default:
                    return false;
            }

            return false;
        }

        return true;
    }

    // 001's filter bar selects the kind through ItemType and filters 001's items (FileListFilter).

	/* File type for which items should be filtered */
	private ItemType type = ItemType.NONE;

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
	public List<com.zenrodor.java.mobile.MobileLocationItem> apply(List<com.zenrodor.java.mobile.MobileLocationItem> files) {
		return (List) Stream.of(files).filter(FileTypeFilterPredicate.of(this)).collect(Collectors.toList());
	}
	
	/* (non-Javadoc)
	 * @see com.zenrodor.java.ui.filter.FileListFilter#matches(com.zenrodor.java.mobile.MobileLocationItem)
	 */
	@Override
	public boolean matches(com.zenrodor.java.mobile.MobileLocationItem file) {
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
