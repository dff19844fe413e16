package com.zenrodor.java.ui.a.d.grouping;

import com.zenrodor.java.mobilelocation.MobileLocationItem;
import com.zenrodor.java.support.StringUtils;
import com.zenrodor.java.ui.ComponentInitializer;
import com.zenrodor.java.ui.ServiceBinder;
import com.zenrodor.java.ui.browser.item.BrowserItem;
import com.zenrodor.java.ui.browser.item.ItemChangeNotifier;
import com.zenrodor.java.ui.grouping.GroupCollection;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The browser's "encrypted" sort puts the encrypted files' group first; its reverse
 * ("unencrypted") puts it last.
 */
class GroupByEncryptionTest {

    @Test
    void reversedOrderPutsTheEncryptedGroupLast() {
        ServiceBinder.apply();
        ComponentInitializer.apply();
        String encrypted = StringUtils.getString("LAB_Encrypted").toUpperCase();
        GroupCollection<ItemChangeNotifier> groups = new GroupCollection<>("group-by-encryption-test");
        GroupByEncryption grouper = new GroupByEncryption(true, true);

        grouper.addItem(groups, BrowserItem.fromMobileLocationItem(new MobileLocationItem(null, null, "parent", "secret.txt.bc", 10, true, false)));
        grouper.addItem(groups, BrowserItem.fromMobileLocationItem(new MobileLocationItem(null, null, "parent", "notes.txt", 10, false, false)));

        assertEquals(2, groups.size());
        assertEquals(encrypted, groups.get(1).getGroup().getKey());
    }
}
