package com.zenrodor.java.box;

import com.zenrodor.java.dropbox.AddDropboxLocationWindowTest;
import com.zenrodor.java.storage.model.StorageType;
import org.junit.jupiter.api.Test;

/*
 * Adding a Box location from the session window (Box hands the screen its redirect check as a
 * callback, Dropbox as a redirect listener): the stand-in's authorize page in the screen's web
 * view; the new location lists the stand-in's root.
 */
class AddBoxLocationWindowTest extends AddDropboxLocationWindowTest {

    @Test
    @Override
    protected void theWindowAddsTheLocationThroughTheAuthorizePage() throws Exception {
        addsTheLocation(StorageType.BOX, "box");
    }
}
