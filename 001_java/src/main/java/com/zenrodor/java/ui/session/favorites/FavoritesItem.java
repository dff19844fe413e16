/*
 * Adapts one MobileLocationItem to a row of the favorites table. The controller's property value
 * factories call the xxxProperty methods by name, and each call builds a new property from the
 * item's current data, mostly image paths or formatted text. open and remove act on the wrapped
 * item through the owning controller, which supplies the session container and the row list.
 */
package com.zenrodor.java.ui.session.favorites;

import com.zenrodor.java.core.AppInfo;
import com.zenrodor.java.core.Localization;
import com.zenrodor.java.core.MimeTypes;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.mobile.MobileLocationItem;
import com.zenrodor.java.ui.display.ProviderNames;
import com.zenrodor.java.ui.extensions.Popup;
import com.zenrodor.java.ui.util.ui.Multilanguage;

import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.fxml.FXML;

import org.ocpsoft.prettytime.PrettyTime;

public class FavoritesItem {

    /**
     * Owning controller; gives access to the session container and the table's list.
     */
    private FavoritesController controller;
    private MobileLocationItem item;

    public FavoritesItem(FavoritesController controller, MobileLocationItem item) {
        this.controller = controller;
        this.item = item;
    }

    public MobileLocationItem getItem() {
        return item;
    }

    @FXML
    public SimpleStringProperty providerProperty() {
        // Stays null if looking up the provider name fails, after the error is logged.
        String path = null;

        try {
            String providerName = ProviderNames.getProviderName(item.getMobileLocation().getStorageType());
            // Gives a path such as Provider/<name>.png, which the provider cell turns into a 16x16
            // icon.
            path = new StringBuilder("Provider/").append(providerName).append(".png").toString();
        } catch (Exception e) {
            Logger.getInstance().error("favorites-ui-item provider-property", e);
        }

        SimpleStringProperty property = new SimpleStringProperty();
        property.set(path);
        return property;
    }

    @FXML
    public SimpleStringProperty encryptedProperty() {
        // Only encrypted items get a badge path; others get null.
        String path = item.isEncrypted() ? "drawable-hdpi/BadgeIconRect16x16.png" : null;

        SimpleStringProperty property = new SimpleStringProperty();
        property.set(path);
        return property;
    }

    @FXML
    public SimpleStringProperty typeProperty() {
        String iconPath;

        // The icon folder follows the running OS, e.g. a file on Windows gives
        // Filebrowser/Windows/16x16/<icon name>.png, with the icon name taken from MimeTypes by
        // display name.
        if (AppInfo.isMac()) {
            iconPath = "Filebrowser/Mac/";
        } else if (AppInfo.isWindows()) {
            iconPath = "Filebrowser/Windows/";
        } else {
            iconPath = "Filebrowser/Linux/";
        }

        if (item.isDirectory()) {
            iconPath += "16x16/ic_mimetype_folder.png";

        } else {
            //find icon for file
            iconPath += "16x16/" + MimeTypes.getIconName(item.getDisplayName()) + ".png";
        }

        SimpleStringProperty property = new SimpleStringProperty();
        property.set(iconPath);
        return property;
    }

    @FXML
    public SimpleStringProperty nameProperty() {
        return new SimpleStringProperty(item.getDisplayName());
    }

    @FXML
    public SimpleLongProperty sizeProperty() {
        return new SimpleLongProperty(item.getFileSize());
    }

    @FXML
    public SimpleStringProperty createdProperty() {
        // PrettyTime gives a relative phrase in the current UI language, such as "3 days ago",
        // built anew on each call.
        PrettyTime t = new PrettyTime(Multilanguage.instance().getCurrentLocale());
        return new SimpleStringProperty(t.format(item.getCreated()));
    }

    @FXML
    public SimpleStringProperty lastAccessedProperty() {
        PrettyTime t = new PrettyTime(Multilanguage.instance().getCurrentLocale());
        return new SimpleStringProperty(t.format(item.getLastAccessed()));
    }

    @FXML
    public SimpleStringProperty lastModifiedProperty() {
        PrettyTime t = new PrettyTime(Multilanguage.instance().getCurrentLocale());
        return new SimpleStringProperty(t.format(item.getLastModified()));
    }

    public void open() {
        // Hands the item's location and the item itself to the session container, which switches
        // the view to that location.
        controller.getContainer().switchToMobileLocation(item.getMobileLocation(), item);
    }

    public void remove() {
        // The flag is cleared on the location before the row is dropped from the table, and the
        // success popup comes last.
        item.getMobileLocation().unflagItem(item);
        controller.removeFavoritesItem(this);
        Popup.show(controller.getContainer().getSessionWindow(), Popup.Type.SUCCESS, Localization.getString("LAB_Congratulations"), Localization.getString("TEXT_RemovedFromFavorites"));
    }
}
