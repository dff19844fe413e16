/*
 * Drives the main window: a left user menu of provider entries and app pages, a top toolbar, and a
 * center area that shows a file browser or another page. show builds the menu, toolbar and
 * activity page, fills provider entries from the app's stored mobile locations, and opens the
 * first provider's browser or the add-provider page. Menu clicks reach menuClicked or the provider
 * handlers, which usually swap the center node and the toolbar content as a pair. The controller
 * also holds state shared by browsers and handlers, such as the current location, the copied and
 * dragged items and the view mode. It owns the activity entry's progress bar and error icon
 * animations.
 */
package com.zenrodor.java.ui.controller.overview;

import com.zenrodor.java.storage.event.StorageEventBus;
import com.zenrodor.java.mobilelocation.MobileLocation;
import com.zenrodor.java.mobilelocation.MobileLocationItem;
import com.zenrodor.java.support.Platform2;
import com.zenrodor.java.support.StringUtils;
import com.zenrodor.java.ui.AppContext;
import com.zenrodor.java.ui.ZenrodorApp;
import com.zenrodor.java.ui.browser.item.BrowserItem;
import com.zenrodor.java.ui.browser.item.ItemBatch;
import com.zenrodor.java.ui.controller.NavigationController;
import com.zenrodor.java.ui.controller.action.ActivityPageController;
import com.zenrodor.java.ui.controller.browser.AbstractFileBrowser;
import com.zenrodor.java.ui.controller.browser.DetailBrowser;
import com.zenrodor.java.ui.controller.browser.IconBrowser;
import com.zenrodor.java.ui.controller.favorites.FavoritesController;
import com.zenrodor.java.ui.controller.overview.overviewContent.AddProviderController;
import com.zenrodor.java.ui.controller.overview.overviewContent.SettingsController;
import com.zenrodor.java.ui.controller.overview.toolbar.ActivityToolbarContent;
import com.zenrodor.java.ui.controller.overview.toolbar.DefaultToolbarContent;
import com.zenrodor.java.ui.controller.overview.toolbar.DetailBrowserToolbarContent;
import com.zenrodor.java.ui.controller.overview.toolbar.IconBrowserToolbarContent;
import com.zenrodor.java.ui.controller.overview.toolbar.ToolBarController;
import com.zenrodor.java.ui.eventbus.MobileEventBus;
import com.zenrodor.java.ui.eventbus.SearchClearedEventFilter;
import com.zenrodor.java.ui.eventbus.ViewModelEventBus;
import com.zenrodor.java.ui.eventbus.event.types.SearchClearedEvent;
import com.zenrodor.java.ui.util.platform.DialogUtil;
import com.zenrodor.java.ui.util.platform.MacMenuHelper;
import com.zenrodor.java.ui.util.platform.UiResources;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javafx.animation.FadeTransition;
import javafx.animation.PauseTransition;
import javafx.animation.SequentialTransition;
import javafx.animation.Timeline;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import net.engio.mbassy.listener.Filter;
import net.engio.mbassy.listener.Handler;

/**
 * JavaFX pane and controller whose two FXML panes must be injected before show is called;
 * initialize does nothing, so all setup happens in show.
 */
public class OverviewController extends BorderPane implements Initializable {

    @FXML
    BorderPane overviewPane;

    @FXML
    StackPane overviewGroundPane;

	private NavigationController navigationController;
	AppContext zenrodorApp;

	private UserMenu userMenu;
	UserMenuGroup provider;
	private UserMenuGroup zenrodorGroup;
	private UserMenuElement addProvider;
	private UserMenuElement favorites;
	private UserMenuElement activity;
	private UserMenuElement settings;
	private UserMenuElement referral;
	private UserMenuElement hide;
	private UserMenuElement userInformation;
	private ToolBarController toolbarController;
	private AddProviderController addProviderController;
	private ActivityPageController activityPageController;
	AbstractFileBrowser fileBrowser;
	

	/**
	 * Switches the platform menu's browser items: menuClicked disables them for non-browser pages
	 * and showBrowser enables them again.
	 */
	private MacMenuHelper macMenuHelper = new MacMenuHelper();
	private UnRegisterMenuPage registeredPage;
	/**
	 * Stopped by each provider entry's drag-exited handler, so a running timeline does not go on
	 * after the pointer leaves that entry.
	 */
	Timeline waitMs;
	int count;
	
	/**
	 * Grows across calls to setCopiedFiles, which appends rather than replaces; only
	 * clearCopiedFiles empties it. getCopiedFiles hands out this same list, so callers see later
	 * changes.
	 */
	private ArrayList<BrowserItem> copiedFilesList = new ArrayList<>();
	private List<BrowserItem> draggedFilesList = new ArrayList<>();
	private String sourceMobileLocationId; 
	private MobileLocationItem sourceParentItem = null;
	
	/**
	 * Defaults to icon view but is overwritten from the application settings in show;
	 * showIntroPage and showAddedProvider read it to choose IconBrowser or DetailBrowser.
	 */
	boolean iconView = true;
	private double iconSize = 32;
	private ItemBatch browserItemOperation = null;


	private ImageView actionErrorIcon;
	private ProgressBar progressBar;
	private MobileLocation currentMobileLocation;
	private MacMenu macMenu;
	private MobileLocationItem lastMobileLocationItem = null;
	/**
	 * Passes each new user menu width to the toolbar so its left part follows the menu; kept in a
	 * field so showBrowser can remove and re-add the same instance.
	 */
	private final ChangeListener<Number> userMenuWidthListener = (obs, oldval, newVal) -> toolbarController.setLeftToolbarWidth((Double) newVal);

	private static final int SHOW_REFERRAL_DIALOG_COUNT = 10;

	@Override
    public void initialize(URL url, ResourceBundle bundle) {

    }
    public void show(NavigationController navigationController, AppContext app) {
    	
    	if (Platform2.isMac()) {
	    	macMenu = new MacMenu(ZenrodorApp.getInstance(), null); 
		}
		
    	// drawMenu must run first: the toolbar is built around userMenu, and setUserInformation
    	// and showProviderMenuElements fill elements that drawMenu creates.
    	drawMenu();
    	this.navigationController = navigationController;
    	this.zenrodorApp = app;
    	// A repeated show replaces the activity page, so the previous one is unsubscribed from the
    	// view-model bus first and stops receiving its events.
    	if (activityPageController != null) {
    		ViewModelEventBus.getBus().unsubscribe(activityPageController);
		}
    	activityPageController = new ActivityPageController(this); 

		iconView = app.APPLICATION_SETTINGS().isIconViewEnabled();
    	toolbarController = new ToolBarController(userMenu);
    	overviewPane.setTop(toolbarController);
    	// Reads zenrodorApp, so it must come after the field is assigned above.
    	setUserInformation();

    	//displays icons of each provider in user menu
    	showProviderMenuElements();
    	showIntroPage();
    	// Registers this controller for mobile bus events, including the one handled by
    	// onUserDidChange.
    	MobileEventBus.getBus().subscribe(this);

    	//shows the referral dialog when the counter reaches SHOW_REFERRAL_DIALOG_COUNT and referral is available
		if(app.APPLICATION_SETTINGS().getLaunchCount() == SHOW_REFERRAL_DIALOG_COUNT && app.SDK().hasUser() && app.APPLICATION_SETTINGS().isReferralAvailable(app.SDK().getUser()))
		{
			// The check uses equality, so a launch count above the threshold does not show the
			// dialog.
			DialogUtil.showReferralDialog(overviewPane, overviewGroundPane, app.SDK().getUser().getReferralCode());
		}

		// The news check runs on its own thread, so show returns without waiting for it.
		new Thread(new InAppNewsCheckTask(this, app)).start();
    }
	
	public MacMenuHelper getMacMenuHelper() {
		return macMenuHelper;
	}
	public void setMacMenuHelper(MacMenuHelper macMenuHelper) {
		this.macMenuHelper = macMenuHelper;
	}
	public MobileLocationItem getLastMobileLocationItem() {
		return lastMobileLocationItem;
	}
	public void setLastMobileLocationItem(MobileLocationItem lastMobileLocationItem) {
		this.lastMobileLocationItem = lastMobileLocationItem;
	}
	/**
	 * Lazily falls back to the first stored location and keeps it; with no locations it stays null
	 * and null is returned. Example: with locations A and B and nothing set, A is returned on this
	 * and later calls.
	 */
	public MobileLocation getCurrentMobileLocation() {
		if(currentMobileLocation == null) {
			List<MobileLocation> mobileLocations = zenrodorApp.MOBILE_LOCATIONS().getAll();
			if (mobileLocations.size() > 0) {
			    currentMobileLocation = mobileLocations.get(0);
            }
		}
		return currentMobileLocation;
	}
	public void setCurrentMobileLocation(MobileLocation currentMobileLocation) {
		this.currentMobileLocation = currentMobileLocation;
	}

	public ProgressBar getProgressBar() {
		return progressBar;
	}
	public BorderPane getOverviewPane() {
		return overviewPane;
	}

	public UserMenuGroup getProvider() {
		return provider;
	}
	
	public StackPane getOverviewGroundPane() {
		return overviewGroundPane;
	}
	
	public ArrayList<BrowserItem> getCopiedFiles() {
		return copiedFilesList;
	}
	public void setCopiedFiles(List<BrowserItem> copiedFilesList) {
		this.copiedFilesList.addAll(copiedFilesList);
	}

	public List<BrowserItem> getDraggedFiles() {
		return draggedFilesList;
	}
	public void setDraggedFiles(List<BrowserItem> draggedFilesList) {
		this.draggedFilesList = draggedFilesList;
	}
	
	public AbstractFileBrowser getFileBrowser() {
		return fileBrowser;
	}
	
	public String getSourceMobileLocationId() {
		return sourceMobileLocationId;
	}
	public void setSourceMobileLocationId(String sourceMobileLocationId) {
		this.sourceMobileLocationId = sourceMobileLocationId;
	}

	public ItemBatch getBrowserItemOperation() {
		return browserItemOperation;
	}
	public void setBrowserItemOperation(ItemBatch browserItemOperation) {
		this.browserItemOperation = browserItemOperation;
	}
	
	public boolean isIconView() {
		return iconView;
	}
	public void setIconView(boolean iconView) {
		this.iconView = iconView;
		// Also persists the choice in the application settings; a browser already shown is not
		// rebuilt by this setter.
		zenrodorApp.APPLICATION_SETTINGS().setIconViewEnabled(iconView);
	}
	
	public double getIconSize() {
		return iconSize;
	}
	public void setIconSize(double iconSize) {
		this.iconSize = iconSize;
	}
	
	public AppContext getZenrodorApp() {
		return zenrodorApp;
	}	

	public void setActionErrorIcon(Boolean newValue) {
		// With true the icon is shown at full opacity; with false it is faded out.
		if (newValue) {
			// Index 2 of menuRoot is the zenrodor group, because drawMenu adds user information,
			// providers and that group in this order.
			for (Iterator<Node> iterator =
				 ((UserMenuGroup) userMenu.menuRoot.getChildren().get(2)).getChildren().iterator(); iterator.hasNext();) {
				Node node = iterator.next();
				if (node instanceof UserMenuElement) {
					// When the activity entry is the selected one, the icon is shown and then
					// faded out right away instead of staying visible.
					if (((UserMenuElement)node).isElementSelected() && ((UserMenuElement)node).getStringID().equals("activity")) {
						Platform2.runAsync(() -> {
                            actionErrorIcon.setVisible(true);
                            actionErrorIcon.setOpacity(1);
                        });
						fadeOutActionErrorIcon();
						return;
					}
				}
			}
			// No selected activity entry was found, so the icon stays visible until a later call
			// fades it.
			Platform2.runAsync(() -> {
                actionErrorIcon.setVisible(true);
                actionErrorIcon.setOpacity(1);
            });
		} else {
			fadeOutActionErrorIcon();
		}
	}
	
	public void setUserInformation() {
		// Requires the SDK to have a user and drawMenu to have created userInformation.
		userInformation.elementLabelHeader.setText(zenrodorApp.SDK().getUser().getFirstname() + " " + zenrodorApp.SDK().getUser().getLastname()); 
		userInformation.elementLabelSubheader.setText(zenrodorApp.SDK().getUser().getEmail());
	}
	
	public void fadeOutActionErrorIcon() {

		// Waits 1 s, then fades from 1 to 0 over 3 s and hides the icon, so it is gone 4 s after
		// the call.
		PauseTransition pause = new PauseTransition(Duration.seconds(1));

		FadeTransition fadeTransition = new FadeTransition(Duration.millis(3000), actionErrorIcon);
        fadeTransition.setFromValue(1);
        fadeTransition.setToValue(0);

        SequentialTransition sequentialTransition = new SequentialTransition(pause, fadeTransition);
        sequentialTransition.setOnFinished(event -> Platform2.runAsync(() -> {
            actionErrorIcon.setVisible(false);
        }));
        sequentialTransition.play();
        
    }
	
	public void clearCopiedFiles() {
		copiedFilesList.clear();
	}
	
	public void showProviderMenuElements() {

		// Emptying the group first keeps repeated calls from duplicating entries.
		provider.clear();

		List<MobileLocation> all = zenrodorApp.MOBILE_LOCATIONS().getAll();
		for (MobileLocation mobileLocation : all) {
			// One entry per stored location; the small pane marked X at its right edge gets its
			// own click handler, separate from the entry's.
			ProviderUserMenuElement pe = new ProviderUserMenuElement(mobileLocation, userMenu);
			provider.getChildren().add(pe);
			AnchorPane pane = new AnchorPane();
			VBox vbox = new VBox();
			vbox.setPrefWidth(20);
			vbox.getChildren().add(pane);
			AnchorPane.setTopAnchor(vbox, 10.0);
			AnchorPane.setRightAnchor(vbox, 10.0);
			AnchorPane.setBottomAnchor(vbox, 10.0);
			vbox.setAlignment(Pos.CENTER);
			
			pane.setPrefWidth(20);
			pane.setPrefHeight(20);
			pane.getStyleClass().clear();
			pane.getStyleClass().add("close");
			Label label = new Label("X");
			pane.getChildren().add(label);
			label.setAlignment(Pos.CENTER);
			label.getStyleClass().add("closeText");
			label.setStyle("-fx-text-fill:white");

			pe.getChildren().add(vbox);
			pe.setOnMouseClicked(new ProviderElementClickHandler(this, mobileLocation));

			pane.setOnMouseClicked(new ProviderRemoveClickHandler(this, pe));

			pe.setOnDragDetected(new ProviderDragDetectedHandler(this, pe));

			pe.setOnDragEntered(new ProviderDragEnteredHandler(this, pe, mobileLocation));

			pe.setOnDragExited(dragEvent -> {

					if(waitMs != null)
						waitMs.stop();

				});

			pe.setOnDragOver(new ProviderDragOverHandler(this));

			pe.setOnDragDone(new ProviderDragDoneHandler(this, pe));
		}
		// Appended after all providers so it stays last; showAddProviderPage finds it in this
		// group by its id.
		provider.getChildren().addAll(addProvider);
	}
	
	public void drawMenu() {
		
		// The rebuilt menu keeps the previous menu's collapsed state; on the first call userMenu
		// is still null, the exception is swallowed and the menu starts expanded.
		boolean isCollapsed = false;
		//save current collapsed state 
		try {
			 isCollapsed = userMenu.isCollapsed();
		} catch (NullPointerException e) {
		}
	
		// Each call builds a new UserMenu and new elements, so element references from a previous
		// call no longer point at the shown menu.
		userMenu = new UserMenu(this);

		userInformation = new UserMenuElement("userInformation", "", "", "drawable-hdpi/ic_action_person.png", userMenu, isCollapsed);
		userInformation.elementVBox.setPadding(new Insets(0.0, 20.0, 0.0, 10));
		userInformation.separatorRect.setVisible(false);
		userInformation.getStyleClass().add("userInfo");
		userInformation.elementLabelHeader.getStyleClass().add("userInfoHeader");
		userInformation.elementLabelSubheader.getStyleClass().add("userInfoSubHeader");
		userInformation.getStyleClass().remove("menuElement");
		
 		provider = new UserMenuGroup(StringUtils.getString("LAB_Provider"), userMenu);
		addProvider = new UserMenuElement("addProvider", StringUtils.getString("LAB_AddProvider"), "", "drawable-hdpi/ic_action_new.png", userMenu, isCollapsed);
		
		zenrodorGroup = new UserMenuGroup(StringUtils.getString("LAB_Zenrodor"), userMenu);
		favorites = new UserMenuElement("favorites", StringUtils.getString("LAB_Favorites"), "", "drawable-hdpi/ic_action_favorite_dark.png", userMenu, isCollapsed);
		activity = new UserMenuElement("activity", StringUtils.getString("LAB_Activities"), "", "drawable-hdpi/ic_action_upload_dark.png", userMenu, isCollapsed);

		settings = new UserMenuElement("settings", StringUtils.getString("LAB_Settings"), "", "drawable-hdpi/ic_action_settings_dark.png", userMenu, isCollapsed);
		referral = new UserMenuElement("referral", StringUtils.getString("LAB_Refer"), "", "drawable-hdpi/ic_action_referral_dark.png", userMenu, isCollapsed);

		// The bar sits inside the activity entry, behind its label and ignoring the mouse, so it
		// fills the entry's background without blocking clicks.
		progressBar = new ProgressBar(0);
		progressBar.getStyleClass().add("activityMainProgressBar");
		progressBar.setMouseTransparent(true);
		progressBar.toBack();
		AnchorPane.setLeftAnchor(progressBar, 0.0);
		AnchorPane.setRightAnchor(progressBar, 0.0);
		AnchorPane.setTopAnchor(progressBar, 0.0);
		AnchorPane.setBottomAnchor(progressBar, 1.0);
		activity.elementVBox.toFront();
		activity.elementPane.getChildren().add(progressBar);

		// Hidden until setActionErrorIcon shows it; anchored 10 px from the top right of the
		// activity entry.
		actionErrorIcon = new ImageView(UiResources.getImage("error-icon.png"));
		actionErrorIcon.setFitWidth(15);
		actionErrorIcon.setFitHeight(15);
		actionErrorIcon.setVisible(false);

		activity.elementPane.getChildren().add(actionErrorIcon);
		AnchorPane.setTopAnchor(actionErrorIcon, 10.0);
		AnchorPane.setRightAnchor(actionErrorIcon, 10.0);

		settings = new UserMenuElement("settings", StringUtils.getString("LAB_Settings"), "", "drawable-hdpi/ic_action_settings_dark.png", userMenu, isCollapsed);
		hide = new UserMenuElement("hide", StringUtils.getString("LAB_Hide"), null,"drawable-hdpi/ic_action_rewind.png", userMenu, isCollapsed);
		hide.separatorRect.setVisible(false);
		hide.elementHBox.setPadding(new Insets(2.0, 0.0, -1.0, 0.0));
		hide.setPadding(new Insets(0.0, 2.0, 1.0, 0.0));
		userMenu.setPadding(new Insets(1.0, 0.0, -1.0, -2.0));
		userMenu.menuScrollPane.setPadding(new Insets(-1.0, 0.0, 0.0, 0.0));
		
		// The referral entry is added only when the SDK has a user with referral available;
		// changeMenuLanguage checks the same condition before relabelling it.
		if(ZenrodorApp.getInstance().SDK().hasUser() && ZenrodorApp.getInstance().APPLICATION_SETTINGS().isReferralAvailable(ZenrodorApp.getInstance().SDK().getUser())) {
			zenrodorGroup.getChildren().addAll(favorites, activity, settings, referral);	
		}
		else {
			zenrodorGroup.getChildren().addAll(favorites, activity, settings);	
		}
		
		// setActionErrorIcon relies on this order, looking up the zenrodor group as the third
		// child.
		userMenu.menuRoot.getChildren().add(userInformation);
		userMenu.menuRoot.getChildren().add(provider);
		userMenu.menuRoot.getChildren().add(zenrodorGroup);	
		userMenu.hideButton.getChildren().add(hide);
		
		// Setting the left node drops the previous menu from the window.
		overviewPane.setLeft(userMenu);	
		
		
	}
	
	public void redrawMenu() {
		// drawMenu leaves the user labels blank and the provider group empty, so both are filled
		// again here.
		drawMenu();
		setUserInformation();
		showProviderMenuElements();
	}
	
	public void changeMenuLanguage() {
		// Relabels the existing elements in place rather than rebuilding the menu, so selection
		// and provider entries stay as they are.
		provider.setName(StringUtils.getString("LAB_Provider"));

		addProvider.setLabels(StringUtils.getString("LAB_AddProvider"), "");
		
		zenrodorGroup.setName(StringUtils.getString("LAB_Zenrodor"));
		favorites.setLabels(StringUtils.getString("LAB_Favorites"), ""); 
		activity.setLabels(StringUtils.getString("LAB_Activities"), "");
		settings.setLabels(StringUtils.getString("LAB_Settings"), "");
		if (zenrodorApp.SDK().hasUser() && zenrodorApp.APPLICATION_SETTINGS().isReferralAvailable(zenrodorApp.SDK().getUser())) {			
			referral.setLabels(StringUtils.getString("LAB_Refer"), "");
		}
		
		hide.setLabels(StringUtils.getString("LAB_Hide"), "");
	}
		
	public void menuClicked(String stringId) {
		

        // The referral dialog opens over the current page, so only other ids clear the center,
        // take the add-provider controller off the storage bus and reset the progress bar's left
        // inset to 0.
        if (!stringId.equals("referral")) {
			clearPage();
			if (addProviderController != null) {
				StorageEventBus.getBus().unsubscribe(addProviderController);
			}

			AnchorPane.setLeftAnchor(progressBar, 0.0);
		}

		// An id that matches no case leaves the center cleared and sets nothing here.
		switch (stringId) {
			case "favorites":
				FavoritesController favoritesController = new FavoritesController(this, zenrodorApp);
				overviewPane.setCenter(favoritesController);
				toolbarController.setToolbarContent(new DefaultToolbarContent());

				break;
            case "activity":
              // The inset of 10 applies only while the activity page is shown; any other
              // non-referral click resets it to 0 above.
              AnchorPane.setLeftAnchor(progressBar, 10.0);
              overviewPane.setCenter(activityPageController);
              toolbarController.setToolbarContent(new ActivityToolbarContent(activityPageController, this));

              macMenuHelper.setBrowserMenuDisabled(true);
              // Opening the activity page fades out an error icon that is showing.
              setActionErrorIcon(false);

              break;
            case "settings":
				SettingsController settingsController = new SettingsController(this, navigationController, zenrodorApp, overviewPane, overviewGroundPane);
				overviewPane.setCenter(settingsController);
				toolbarController.setToolbarContent(new DefaultToolbarContent());

				macMenuHelper.setBrowserMenuDisabled(true);

				break;
            case "referral":
				DialogUtil.showReferralDialog(overviewPane, overviewGroundPane, zenrodorApp.SDK().getUser().getReferralCode());
				break;
            case "addProvider":
				addProviderController = new AddProviderController(overviewPane, overviewGroundPane, this, zenrodorApp);
				if (overviewPane.getCenter() != null) {
					overviewPane.setCenter(null);
				}
				overviewPane.setCenter(addProviderController);
				toolbarController.setToolbarContent(new DefaultToolbarContent());

				macMenuHelper.setBrowserMenuDisabled(true);
				break;
        }
	}
	
	//shows the first provider's browser, or the add-provider page if there is no provider
	public void showIntroPage() {

		if (zenrodorApp.MOBILE_LOCATIONS().getAll().isEmpty()) {
			showAddProviderPage();

		} else {
			MobileLocation mobileLocation = zenrodorApp.MOBILE_LOCATIONS().getAll().get(0);
			// The old browser is unregistered before being replaced, and the page registered
			// earlier gets onExit before the new browser takes its place.
			if (fileBrowser != null) {
				fileBrowser.unregister();
			}
			fileBrowser = iconView ? new IconBrowser(null, this, mobileLocation, zenrodorApp) : new DetailBrowser(null, this, mobileLocation, zenrodorApp);
			exitRegisteredMenuPage();
			setRegisteredMenuPage(fileBrowser);

			UserMenuElement providerUserMenuElement = null;
			// With no break, the last entry whose id equals the location id wins; if none matches,
			// elementClicked receives null.
			for (Iterator<Node> iterator = provider.getChildren().iterator(); iterator.hasNext();) {
				Node menuElement = iterator.next();
				if (menuElement instanceof UserMenuElement) {
					if (((UserMenuElement)menuElement).getStringID().equals(String.valueOf(mobileLocation.getId()))) {
						providerUserMenuElement = (UserMenuElement)menuElement;
					}
				}
			}
			userMenu.elementClicked(providerUserMenuElement);
			showBrowser(fileBrowser, null);
			}
	}
	
	/**
	 * Selects the add-provider entry through the user menu as a click would; it is found only
	 * after showProviderMenuElements has placed it in the provider group, otherwise null is
	 * passed.
	 */
	public void showAddProviderPage() {
		
		UserMenuElement me = null;
		for (Iterator<Node> iterator = provider.getChildren().iterator(); iterator.hasNext();) {
			Node menuElement = iterator.next();
			if (menuElement instanceof UserMenuElement) {
				if (((UserMenuElement)menuElement).getStringID().equals("addProvider")) {
					me = (UserMenuElement)menuElement;
				}
			}
		}
		userMenu.elementClicked(me);

		toolbarController.setToolbarContent(new DefaultToolbarContent());

	}
	
	public void showSettingsPage() {
		
		UserMenuElement me = null;
		// Looks for the settings entry in the zenrodor group, which drawMenu always fills with it.
		for (Iterator<Node> iterator = zenrodorGroup.getChildren().iterator(); iterator.hasNext();) {
			Node menuElement = iterator.next();
			if (menuElement instanceof UserMenuElement) {
				if (((UserMenuElement)menuElement).getStringID().equals("settings")) {
					me = (UserMenuElement)menuElement;
				}
			}
		}
		userMenu.elementClicked(me);
	}
	
	/**
	 * Linear search returning the first location whose display name equals the argument, or null
	 * when none does.
	 */
	public MobileLocation getLocation(String displayName) {
		
		List<MobileLocation> list = zenrodorApp.MOBILE_LOCATIONS().getAll();
		for (MobileLocation mobileLocation : list) {
			if (mobileLocation.getDisplayName().equals(displayName)) {
				return mobileLocation;
			}
		}
		return null;
	}

	public void showProvider(AbstractFileBrowser browser) {
		showProvider(browser, null);
	}

	public void showProvider(AbstractFileBrowser browser, MobileLocationItem item) {
		UserMenuElement me = null;
		// Stops at the first entry whose id equals the browser's location id, then selects it and
		// shows the browser, loading item only when it is not null.
		for (Iterator<Node> iterator = provider.getChildren().iterator(); iterator.hasNext();) {
			Node menuElement = iterator.next();
			if (menuElement instanceof UserMenuElement) {
				if (((UserMenuElement)menuElement).getStringID().equals(String.valueOf(browser.getCurrentMobileLocation().getId()))) {
					me = (UserMenuElement)menuElement;
					break;
				}
			}
		}
		userMenu.elementClicked(me);
		showBrowser(browser, item);
	}

	public void showAddedProvider() {

		// Treats the last stored location as the one just added and makes it current. Example:
		// with three locations, index 2 opens; with none, get(-1) throws
		// IndexOutOfBoundsException.
		List<MobileLocation> mobileLocations = zenrodorApp.MOBILE_LOCATIONS().getAll();
		MobileLocation mobileLocation = mobileLocations.get(mobileLocations.size() - 1);
		setCurrentMobileLocation(mobileLocation);
		if (fileBrowser != null) {
			fileBrowser.unregister();
		}
		if (iconView) {
			fileBrowser = new IconBrowser(null, this, mobileLocation, zenrodorApp);
		} else {
			fileBrowser = new DetailBrowser(null, this, mobileLocation, zenrodorApp);
		}

		showProvider(fileBrowser);
	}

	public void showBrowser(AbstractFileBrowser fileBrowser, MobileLocationItem item) {
		
		// Marks the location as used now and saves it before the browser appears.
		fileBrowser.getCurrentMobileLocation().setLastUsed(new Date());
		ZenrodorApp.getInstance().getZenrodorMobile().getLocations().saveItem(fileBrowser.getCurrentMobileLocation());

		macMenuHelper.setBrowserMenuDisabled(false);

		this.fileBrowser = fileBrowser;
		// Removing before adding keeps exactly one registration of the listener even when
		// showBrowser runs many times.
		userMenu.widthProperty().removeListener(userMenuWidthListener);
		userMenu.widthProperty().addListener(userMenuWidthListener);
		// Any browser other than an IconBrowser is cast to DetailBrowser, so each of the two
		// browser types gets its matching toolbar.
		if (fileBrowser instanceof IconBrowser) {
			toolbarController.setToolbarContent(new IconBrowserToolbarContent((IconBrowser) fileBrowser, this, overviewGroundPane, overviewPane, zenrodorApp));
		}
		else {
			toolbarController.setToolbarContent(new DetailBrowserToolbarContent((DetailBrowser) fileBrowser, this, overviewGroundPane, overviewPane, zenrodorApp));
		}
		overviewPane.setCenter(fileBrowser);
		// Focus goes to the browser so keyboard input reaches it.
		fileBrowser.requestFocus();
		// A null item shows the browser without calling load.
		if (item != null) {
			fileBrowser.load(item);
		}


	}

	public void exitRegisteredMenuPage() {
		// Notifies the page set by setRegisteredMenuPage, if any; the registration itself is kept
		// until replaced.
		if (registeredPage != null) {
			registeredPage.onExit();
		}
	}
	
	public void setRegisteredMenuPage(UnRegisterMenuPage registeredPage) {
		this.registeredPage = registeredPage;
	}

	public void clearPage() {
		//Remove the current center page
		overviewPane.getChildren().remove(overviewPane.getCenter());
	}
	
	/**
	 * Called by the bus for SearchClearedEvent instances that pass SearchClearedEventFilter, once
	 * show has subscribed this controller; it reloads the user name and email.
	 */
	@Handler(filters = @Filter(SearchClearedEventFilter.class))
	public void onUserDidChange(SearchClearedEvent evt) {
		setUserInformation();
	}

	public MobileLocationItem getSourceParentItem() {
		return sourceParentItem;
	}

	public void setSourceParentItem(MobileLocationItem sourceParentItem) {
		this.sourceParentItem = sourceParentItem;
	}

	public void fadeOutProgressBar() {
		// Runs only when the bar is visible: rises from 0.6 to full opacity over 250 ms, pauses
		// 125 ms, fades to 0 over 1000 ms, then hides the bar, 1375 ms in all.
		if (getProgressBar().isVisible()) {
			FadeTransition ft = new FadeTransition(Duration.millis(250), getProgressBar());
			ft.setFromValue(0.6);
			ft.setToValue(1);
			PauseTransition pause = new PauseTransition(Duration.millis(125));

			FadeTransition fadeTransition = new FadeTransition(Duration.millis(1000), getProgressBar());
			fadeTransition.setFromValue(1);
			fadeTransition.setToValue(0);

			SequentialTransition sequentialTransition = new SequentialTransition(ft, pause, fadeTransition);
			sequentialTransition.setOnFinished(event -> Platform2.runAsync(() -> {
                getProgressBar().setVisible(false);
            }));
			sequentialTransition.play();
		}
	}

	public void showProgressBar() {
		getProgressBar().setVisible(true);
		// 0.6 is the opacity fadeOutProgressBar starts from.
		getProgressBar().setOpacity(0.6);
	}

	/**
	 * Implemented by AbstractFileBrowser, since setRegisteredMenuPage receives the file browser;
	 * exitRegisteredMenuPage calls onExit, and unregister is called before a browser is replaced.
	 */
	public interface UnRegisterMenuPage {
		void onExit();

		void unregister();
	}
}
