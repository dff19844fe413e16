/*
 * Wraps one MobileLocationItem for the favorites table. Each property method builds a fresh
 * property from the item's current data, and the controller's PropertyValueFactory columns look
 * these methods up by name. The icon properties hold resource paths that the controller's cell
 * factories load as images, and the date properties hold relative, locale-formatted text. open
 * replaces the overview's file browser with one showing the item's location. remove deletes the
 * favorite from its location and then from the controller's list.
 */
package com.zenrodor.java.ui.controller.favorites;

import com.zenrodor.java.mobilelocation.MobileLocation;
import com.zenrodor.java.mobilelocation.MobileLocationItem;
import com.zenrodor.java.core.MimeTypes;
import com.zenrodor.java.core.util.OperatingSystem;
import com.zenrodor.java.core.Localization;
import com.zenrodor.java.common.log.Log;
import com.zenrodor.java.ui.countries.ProviderLabels;
import com.zenrodor.java.ui.controller.browser.AbstractFileBrowser;
import com.zenrodor.java.ui.controller.browser.DetailBrowser;
import com.zenrodor.java.ui.controller.browser.IconBrowser;
import com.zenrodor.java.ui.controller.popup.SuccessPopup;
import com.zenrodor.java.ui.util.ui.Multilanguage;

import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;

import org.ocpsoft.prettytime.PrettyTime;

/**
 * Represents an item in the favorites table.
 * 
 */
public class FavoritesUiItem {

	/**
	 * Every value shown in the row is read from this wrapped favorite.
	 */
	private MobileLocationItem item;
	/**
	 * Owning controller, used to reach the overview, the app context and the table's list.
	 */
	private FavoritesController controller;

	public FavoritesUiItem(FavoritesController controller,
			MobileLocationItem item) {
		this.controller = controller;
		this.item = item;
	}

	/**
	 * The path is "Provider/" + the provider's logo name + ".png"; on any exception it logs the
	 * error and the value stays null.
	 */
	public SimpleStringProperty providerProperty() {
		String iconProvider = null;
		try {
			iconProvider = "Provider/"
					+ ProviderLabels.getLogo(item.getMobileLocation().getProvider()
							) + ".png";
		} catch (Exception e) {
			Log.getInstance().error("favorites-ui-item provider-property",
					e);
		}
		SimpleStringProperty property = new SimpleStringProperty();
		property.set(iconProvider);
		return property;
	}

	/**
	 * Holds the badge path only for encrypted items and null otherwise.
	 */
	public SimpleStringProperty encryptedProperty() {
		String iconEncr = null;
		if (item.isEncrypted()) {
			iconEncr = "drawable-hdpi/BadgeIconRect16x16.png";
		}

		SimpleStringProperty property = new SimpleStringProperty();
		property.set(iconEncr);
		return property;
	}

	public SimpleStringProperty typeProperty() {
		// The icon folder depends on the platform: the Mac folder is checked first, then Windows,
		// and any other system uses Linux.
		String path = OperatingSystem.isMac() ? "Filebrowser/Mac/"
				: OperatingSystem.isWindows() ? "Filebrowser/Windows/"
						: "Filebrowser/Linux/";

		String iconType = null;
		if (item.isDirectory()) {
			iconType = path + "16x16/ic_mimetype_folder.png";
		} else {
			// For files, MimeTypes picks the icon name from the display name, so a name mapped to
			// "x" yields path + "16x16/x.png".
			iconType = path + "16x16/"
					+ MimeTypes.getIconName(item.getDisplayName())
					+ ".png";
		}
		SimpleStringProperty property = new SimpleStringProperty();
		property.set(iconType);
		return property;
	}

	public SimpleStringProperty nameProperty() {
		return new SimpleStringProperty(item.getDisplayName());
	}

	public SimpleLongProperty sizeProperty() {
		return new SimpleLongProperty(item.getSize());
	}

	public SimpleStringProperty createdProperty() {
		// PrettyTime renders the date relative to now in the current UI locale; a new formatter is
		// built on each call, so a locale switch is picked up on the next read.
		PrettyTime formatter = new PrettyTime(Multilanguage.instance()
				.getCurrentLocale());
		return new SimpleStringProperty(formatter.format(item.getCreated()));
	}

	public SimpleStringProperty lastAccessedProperty() {
		PrettyTime formatter = new PrettyTime(Multilanguage.instance()
				.getCurrentLocale());
		return new SimpleStringProperty(formatter.format(item.getLastAccessed()));
	}

	public SimpleStringProperty lastModifiedProperty() {
		PrettyTime formatter = new PrettyTime(Multilanguage.instance()
				.getCurrentLocale());
		return new SimpleStringProperty(formatter.format(item.getLastModified()));
	}

	/**
	 * Open this favorites item.
	 */
	public void open() {
		MobileLocation mobileLocation = this.item.getMobileLocation();

		// unregister the current filebrowser of the overview
		if (controller.getOverviewController().getFileBrowser() != null) {
			controller.getOverviewController().getFileBrowser()
					.unregister();
		}

		// show filebrowser
		AbstractFileBrowser browser;
		// The new browser follows the overview's current mode, using the icon view or the detail
		// view.
		if (controller.getOverviewController().isIconView()) {
			browser = new IconBrowser(null, controller.getOverviewController(),
					mobileLocation, controller.getZenrodorApp());
		} else {
			browser = new DetailBrowser(null, controller.getOverviewController(),
					mobileLocation, controller.getZenrodorApp());
		}

		// A directory is shown directly; for a file, the overview shows the first entry of
		// getParents, which must not be empty because get(0) is called on it.
		if (item.isDirectory()) {
			controller.getOverviewController().showProvider(browser, this.item);
		} else {
			// get item for parent path and call it in filebrowser
			controller.getOverviewController().showProvider(browser, mobileLocation
					.getParents(this.item).get(0));
			// The file is downloaded through the newly shown browser.
			browser.downloadFile(this.item);
		}
	}

	/**
	 * Remove this favorites item.
	 */
	public void remove() {
		// The favorite is removed from its location first, then the table row is dropped, and then
		// a success popup opens over the overview pane.
		this.item.getMobileLocation().removeFavorite(this.item);

		// removing in table view
		controller.removeFavoritesItem(this);

		// The popup's title and text are looked up by localization keys.
		new SuccessPopup(Localization
				.getString("LAB_Congratulations"),
				Localization
						.getString("TEXT_RemovedFromFavorites"),
				controller.getOverviewController().getOverviewGroundPane());
	}

	public MobileLocationItem getItem() {
		return item;
	}
}
