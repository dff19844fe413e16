/*
 * Static JavaFX helpers for building views. getResource resolves paths from the build output
 * folder in debug mode and from the classpath otherwise; loadFxml and loadIcon build on it, and
 * loadIcon keeps loaded images in a cache keyed by name. The remaining helpers scale values for
 * screen densities, check email syntax and build placeholder panes.
 */
package com.zenrodor.java.ui.util.dialogs;

import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.core.AppInfo;
import com.zenrodor.java.ui.ZenrodorApp;
import com.zenrodor.java.ui.level.Density;
import com.zenrodor.java.ui.util.ui.Multilanguage;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * A <code>FxmlLoader</code> class for static access on FXML sources.
 */
public class FxmlLoader {

    /**
     * Calculates the factor that should be used for pixel values on the current density
     * @param screenDensity the target screen density
     * @return the factor that should be used for pixel values on the current density
     */
    public static double getDensityScale(Density screenDensity) {
        if (screenDensity != null) {
            // Null and any density not listed fall back to 1.0, so a 10 px value stays 10 px,
            // while on XX_HIGH it becomes 22 px.
            switch (screenDensity) {
                case HIGH:
                    return 1.6;
                case X_HIGH:
                    return 1.8;
                case XX_HIGH:
                    return 2.2;
                case XXX_HIGH:
                    return 2.6;

            }
        }

        return 1.0;
    }

    /**
     * Simple email validator.
     *
     * @param email the string to check
     * @return true if the given string is a valid email or too short to be checked, false otherwise
     */
    public static boolean isValidEmail(String email) {
        if (email != null) {
            if (email.length() > 4) {
                Pattern pattern = Pattern.compile("^[^@\\s]+@[^@\\s]+$");
                Matcher matcher = pattern.matcher(email);
                return matcher.matches();
            } else {
                // too short to be validated, accept it
                return true;
            }
        }

        return false;
    }

    /**
     * Helper for getting a resource URL from path, identifying if the current application is running
     * in debug mode and, therefore, choosing the right path.
     *
     * @param path the path for which to identify the resource
     * @return the URL
     */
    public static URL getResource(String path) {
        if(!path.startsWith("/")){
            // A leading "/" makes Class.getResource resolve from the classpath root rather than
            // the class's package, so "icons/x.png" becomes "/icons/x.png".
            path = "/"+path;
        }
        URL url = null;
        try{
            if (AppInfo.isDebug()) {
                // in debug mode the resources are read from the build output folder
                File f = new File("Zenrodor-for-Java-UI/build/resources/main" + path);

                // The debug path is relative, so it resolves against the process's current working
                // directory.
                url = f.toURI().toURL();
            } else {
                // Returns null when the resource is absent; a failure while building the URL is
                // logged and also gives null.
                url = ZenrodorApp.class.getResource(path);
            }

        }catch(Exception ex){
            Logger.getUI().errorWithException("portable-helper get-resource", ex);
        }
        return url;
    }
    
    /**
     * Loads a FXML view into its corresponding view-controller.
     *
     * @param xmlPath the path to the FXML view file
     * @param root the controller to which the view should be bound
     */
    public static void loadFxml(String xmlPath, Object root) {
        FXMLLoader loader = new FXMLLoader();
        loader.setResources(Multilanguage.instance().getCurrentLanguageResourceBundle());
        loader.setLocation(getResource(xmlPath));
        // The same object serves as both root and controller, so the FXML uses fx:root, and its
        // injected fields and handlers are bound on that object.
        loader.setRoot(root);
        loader.setController(root);

        try {
            loader.load();
        } catch (IOException e) {
            // Load failures surface as an unchecked RuntimeException wrapping the IOException.
            throw new RuntimeException(e);
        }
    }

    /**
     * Creates a <code>StackPane</code> with <code>text</code> as its <code>Label</code>.
     *
     * @param text the text to appear in the placeholder view
     * @return the created view
     */
    public static StackPane createPlaceholderPane(String text) {
        final StackPane box = new StackPane();
        box.getChildren().add(new Label(text));
        // The 40-pixel top margin only takes effect when the pane is placed inside a VBox.
        VBox.setMargin(box, new Insets(40, 0, 0, 0));
        return box;
    }

    /**
     * Filled by loadIcon and never cleared, so each icon name is loaded at most once once it
     * succeeds.
     */
    private static final Map<String, Image> iconCache = new HashMap<>();

    /**
     * Loads an icon from the icons resources, caching loaded icons.
     */
    public static Image loadIcon(String name) {
        Image icon = null;

        try {
            // A null name returns null, and a cached image is returned without touching the
            // resource.
            if (name != null && (icon = iconCache.get(name)) == null) {
                // If the resource is missing, getResource returns null and toString throws. The
                // error is then logged, null is returned and nothing is cached, so a later call
                // tries again.
                icon = new Image(getResource("icons/" + name).toString());

                iconCache.put(name, icon);
            }
        } catch (final Exception ex) {
            Logger.getUI().errorWithException("portable-helper get-image", ex);
        }

        return icon;
    }

    /**
     * Get the user home folder location.
     *
     * @return the user home folder
     */
    public static String getUserHome() {
        return System.getProperty("user.home");
    }

    /**
     * Loads a FXML view into the object that is both its root and its controller; the views'
     * constructors call it under this name.
     *
     * @param xmlPath the path to the FXML view file
     * @param root the controller to which the view should be bound
     */
    public static void load(String xmlPath, Object root) {
        loadFxml(xmlPath, root);
    }

    /**
     * The same as {@link #load(String, Object)}, under the name the dialogs use.
     */
    public static void loadView(String xmlPath, Object root) {
        loadFxml(xmlPath, root);
    }

    /**
     * Loads an image from the icons resources (cached, see {@link #loadIcon(String)}).
     */
    public static Image loadImage(String name) {
        return loadIcon(name);
    }

    /**
     * The same as {@link #loadImage(String)}, under the name the table cells use.
     */
    public static Image getImage(String name) {
        return loadIcon(name);
    }

    /**
     * The factor for pixel values on the given density (see {@link #getDensityScale(Density)}).
     */
    public static double getScale(Density screenDensity) {
        return getDensityScale(screenDensity);
    }

    /**
     * The same as {@link #getScale(Density)}, under the name the browser items use.
     */
    public static double getScaleFactor(Density screenDensity) {
        return getDensityScale(screenDensity);
    }

    /**
     * The same as {@link #getScale(Density)}, under the name the toolbars use.
     */
    public static double toScaleFactor(Density screenDensity) {
        return getDensityScale(screenDensity);
    }

    /**
     * How many pixels a context menu's usable width falls short of its maximum width on the
     * given density; the steps are those of the menus' row offsets (none up to HIGH).
     *
     * @param screenDensity the target screen density
     * @return the offset in pixels
     */
    public static double getMenuWidthOffset(Density screenDensity) {
        if (screenDensity != null) {
            switch (screenDensity) {
                case X_HIGH:
                    return 5;
                case XX_HIGH:
                    return 10;
                case XXX_HIGH:
                    return 15;
                default:
                    break;
            }
        }

        return 0;
    }

    /**
     * The same as {@link #createPlaceholderPane(String)}, under the name the lists use for their
     * empty hint.
     */
    public static StackPane createHintPane(String text) {
        return createPlaceholderPane(text);
    }

    /**
     * The folder that file choosers open first: the user's home folder.
     */
    public static String getDefaultDirectory() {
        return getUserHome();
    }
}
