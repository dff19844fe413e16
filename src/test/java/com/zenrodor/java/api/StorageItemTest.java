package com.zenrodor.java.api;

import com.zenrodor.java.storage.model.Permission;
import org.junit.jupiter.api.Test;

import java.util.EnumSet;

import static org.junit.jupiter.api.Assertions.*;

/*
 * A listing entry keeps its directory state and permissions in one int of attribute bits.
 */
class StorageItemTest {

    @Test
    void directoryAndFileFlagsSurviveTheIntEncoding() {
        StorageItem folder = StorageItem.create("p", "id", "name");
        StorageItem file = StorageItem.create("p", "id2", "a.txt", 12);

        assertTrue(folder.isDirectory());
        assertEquals(0, folder.getSize());
        assertEquals(EnumSet.of(Permission.None, Permission.Directory), folder.getFlags());
        assertFalse(file.isDirectory());
        assertEquals(EnumSet.of(Permission.None), file.getFlags());

        file.addFlag(Permission.Encrypted).addFlag(Permission.Encrypted);
        assertEquals(EnumSet.of(Permission.None, Permission.Encrypted), file.getFlags());
        assertFalse(file.isDirectory());
    }

    @Test
    void equalityUsesIdAndNameOnly() {
        StorageItem a = StorageItem.create("p", "id", "a.txt", 1);

        assertEquals(a, StorageItem.create("other", "id", "a.txt", 99));
        assertNotEquals(a, StorageItem.create("p", "id", "b.txt", 1));
        assertNotEquals(StorageItem.create("p", null, "a.txt", 1), StorageItem.create("p", null, "a.txt", 1));
        assertNotEquals(a.computeHash(), StorageItem.create("p", "id", "a.txt", 2).computeHash());
    }
}
