package com.zenrodor.java.ui.util.platform;

import com.zenrodor.java.ui.util.dialogs.FxmlLoader;

import javafx.scene.image.Image;

/**
 * Static resource access of 002's screens. It is FxmlLoader under the names those screens call:
 * loadFxml and getResource come from FxmlLoader; images are read from the /icons/ resources
 * through FxmlLoader's icon cache; the default directory that file choosers open is the user's
 * home.
 */
public class UiResources extends FxmlLoader {

    /**
     * Loads an image from /icons/ by its path under that folder ("back.png",
     * "drawable-hdpi/ic_logo_text.png"); null when it is absent.
     */
    public static Image loadImage(String name) {
        return loadIcon(name);
    }

    /**
     * Same as loadImage: the image under /icons/, shared through the cache.
     */
    public static Image getImage(String name) {
        return loadIcon(name);
    }

    public static String getDefaultDirectory() {
        return getUserHome();
    }

    public static String getDefaultDirectoryPath() {
        return getUserHome();
    }
}
