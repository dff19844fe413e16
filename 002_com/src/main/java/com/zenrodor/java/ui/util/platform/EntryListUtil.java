package com.zenrodor.java.ui.util.platform;

import com.zenrodor.java.mobilelocation.MobileLocationItem;
import com.zenrodor.java.ui.browser.item.BrowserItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the browser's rows into the storage items they show, in the same order, for the
 * operations (copy, move, delete, export) that the mobile location runs on its items.
 */
public class EntryListUtil {

    public static List<MobileLocationItem> toMobileLocationItems(List<BrowserItem> items) {
        List<MobileLocationItem> result = new ArrayList<>(items.size());
        for (BrowserItem item : items) {
            result.add(item.getMobileLocationItem());
        }
        return result;
    }
}
