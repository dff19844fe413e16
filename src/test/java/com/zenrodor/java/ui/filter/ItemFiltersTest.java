/*
 * The filters of 002's file browser (its view model applies them to a folder's items): the search
 * query matches names regardless of case and an empty query lets every item through; the type
 * filter keeps only folders or only files, and NONE keeps everything.
 */
package com.zenrodor.java.ui.filter;

import com.zenrodor.java.mobilelocation.MobileLocationItem;
import com.zenrodor.java.ui.browser.item.ItemKind;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ItemFiltersTest {

    private final MobileLocationItem report = new MobileLocationItem(null, "root", "root", "Tax Report.pdf", 10, true, false);
    private final MobileLocationItem photos = new MobileLocationItem(null, "root", "root", "Photos", 0, false, true);
    private final List<MobileLocationItem> items = List.of(report, photos);

    @Test
    void searchMatchesNamesIgnoringCaseAndAnEmptyQueryMatchesAll() {
        SearchFilter search = new SearchFilter();
        search.setQuery("REPORT");
        assertEquals(List.of(report), search.filter(items));

        search.setQuery("");
        assertEquals(items, search.filter(items));
    }

    @Test
    void typeFilterKeepsFoldersOrFilesOnly() {
        FileTypeFilter type = new FileTypeFilter();
        assertEquals(items, type.filter(items));

        type.setFileType(ItemKind.FOLDER);
        assertEquals(List.of(photos), type.filter(items));

        type.setFileType(ItemKind.FILE);
        assertEquals(List.of(report), type.filter(items));
    }
}
