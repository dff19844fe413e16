package com.zenrodor.java.ui.filter;

import com.zenrodor.java.support.FileHelper;
import com.zenrodor.java.api.StorageItem;
import com.zenrodor.java.ui.browser.item.ItemKind;

import java.util.ArrayList;
import java.util.List;

/**
 * This filter filters all items by their file type.
 */
public class FileTypeFilter extends ItemFilter {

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
    public List<StorageItem> filter(final List<StorageItem> items) {
        final List<StorageItem> rettr = new ArrayList<>();

        for (final StorageItem item : items) {
            if (accepts(item)) {
                rettr.add(item);
            }
        }

        return rettr;
    }

    @Override
    public boolean accepts(final StorageItem item) {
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
}
