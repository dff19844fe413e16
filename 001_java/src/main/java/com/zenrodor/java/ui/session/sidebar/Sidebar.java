/*
 * Builds and updates a session's navigation sidebar inside the SidebarController's menu nodes. The
 * sidebar holds a user header, a group of storage locations that ends with an add entry, a group
 * of app entries and a separate hide button. The constructor builds the nodes once with
 * drawController, then refresh rewrites the user text, rebuilds the storage list and re-applies
 * localized labels. The same refresh runs on the UI thread whenever a user change event comes
 * through the event bus. The selected entry is held by the controller, and the recents entry also
 * carries a progress bar and an error icon whose fade-outs can be cut short.
 */
package com.zenrodor.java.ui.session.sidebar;

import com.zenrodor.java.core.AppInfo;
import com.zenrodor.java.core.Localization;
import com.zenrodor.java.mobile.MobileLocation;
import com.zenrodor.java.event2.EventBus;
import com.zenrodor.java.event2.UserChangeEvent;
import com.zenrodor.java.event2.UserChangeEventType;
import com.zenrodor.java.ui.ZenrodorApp;
import com.zenrodor.java.ui.session.SessionContainer;
import com.zenrodor.java.ui.util.dialogs.FxmlLoader;

import javafx.animation.FadeTransition;
import javafx.animation.KeyFrame;
import javafx.animation.PauseTransition;
import javafx.animation.SequentialTransition;
import javafx.animation.Timeline;
import javafx.beans.binding.DoubleBinding;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import net.engio.mbassy.listener.Filter;
import net.engio.mbassy.listener.Handler;

public class Sidebar {
    private SessionContainer container;
    private SidebarController controller;
    private SidebarItem userInformation;
    private SidebarGroup provider;
    private SidebarItem addProvider;
    private SidebarGroup zenrodorGroup;
    private SidebarItem favorites;
    private SidebarItem recents;
    private SidebarItem settings;
    private SidebarItem referral;
    private SidebarItem hide;
    private ProgressBar progressBar;
    private ImageView actionErrorIcon;
    /**
     * Last error-icon fade sequence, kept so showRecentsError can stop it before it hides the icon
     * again; null until the first fade-out.
     */
    private SequentialTransition errorFade;
    /**
     * Last progress-bar fade sequence, kept for the same reason as errorFade; null until the first
     * fade-out.
     */
    private SequentialTransition progressFade;

    public Sidebar(SessionContainer container) {
        this.container = container;
        controller = new SidebarController(container);
        EventBus.getBus().subscribe(this);

        // drawController must run before refresh, because refresh reads and changes the items it
        // creates, such as userInformation, provider and referral.
        drawController();
        refresh();
    }

    public SidebarController getController() {
        return this.controller;
    }

    @Handler(filters = {@Filter(UserChangeEventType.class)})
    public void onUserDidChange(UserChangeEvent event) {
        // The refresh is posted through runOnUiThread because it edits JavaFX scene-graph nodes,
        // which must be touched on the application thread.
        AppInfo.runOnUiThread(() -> {
            this.refresh();
        });
    }

    public void selectStorage(MobileLocation mobileLocation) {
        // Only storage items are checked, so the add entry is skipped. If no location matches, the
        // selection is left unchanged. If several match, the last match stays selected.
        this.provider.getChildren().stream().filter(node -> node instanceof StorageSidebarItem).forEach(child -> {
            StorageSidebarItem item = (StorageSidebarItem) child;
            if(item.getMobileLocation().equals(mobileLocation)) {
                this.controller.setCurrentSelected(item);
            }
        });
    }

    public void refresh() {

        this.refreshUserElement();

        this.refreshStorageElements();

        this.refreshLanguage();
    }

    private void drawController() {
        // user element
        userInformation = new SidebarItem(controller, SidebarItem.Type.USER, ZenrodorApp.CORE().getUser().getFirstname() + " " + ZenrodorApp.CORE().getUser().getLastname(), ZenrodorApp.CORE().getUser().getEmail(), "drawable-hdpi/ic_action_person.png", controller.isCollapsed());
        userInformation.elementVBox.setPadding(new Insets(0, 20, 0, 10));
        userInformation.separatorRect.setVisible(false);
        userInformation.getStyleClass().add("userInfo");
        userInformation.elementLabelHeader.getStyleClass().add("userInfoHeader");
        userInformation.elementLabelSubheader.getStyleClass().add("userInfoSubHeader");
        // Removing the menuElement class takes the generic entry styling off the header so that
        // only the userInfo styles apply.
        userInformation.getStyleClass().remove("menuElement");

        // providers
        provider = new SidebarGroup(controller, Localization.getString("LAB_Provider"));

        addProvider = new SidebarItem(controller, SidebarItem.Type.ADD_STORAGE, Localization.getString("LAB_AddProvider"), "drawable-hdpi/ic_action_new.png", controller.isCollapsed());
        // With no locations, the add entry is preselected. Then refreshStorageElements sees a
        // selected entry that is not a storage item, so it selects no location.
        if (ZenrodorApp.MOBILE_LOCATIONS().getAll().isEmpty()) {
            this.controller.setCurrentSelected(addProvider);
        }

        // Zenrodor
        zenrodorGroup = new SidebarGroup(controller, Localization.getString("LAB_Zenrodor"));

        favorites = new SidebarItem(controller, SidebarItem.Type.FAVORITES, Localization.getString("LAB_Favorites"), "drawable-hdpi/ic_action_favorite_dark.png", controller.isCollapsed());

        recents = new SidebarItem(controller, SidebarItem.Type.RECENTS, Localization.getString("LAB_Activities"), "drawable-hdpi/ic_action_upload_dark.png", controller.isCollapsed());

        settings = new SidebarItem(controller, SidebarItem.Type.SETTINGS, Localization.getString("LAB_Settings"), "drawable-hdpi/ic_action_settings_dark.png", controller.isCollapsed());

        referral = new SidebarItem(controller, SidebarItem.Type.REFERRAL, Localization.getString("LAB_Refer"), "drawable-hdpi/ic_action_referral_dark.png", controller.isCollapsed());

        progressBar = new ProgressBar(0);
        progressBar.getStyleClass().add("activityMainProgressBar");
        // The bar is mouse-transparent so clicks on recents still reach the entry. Its anchors
        // stretch it over the whole pane but leave one pixel at the bottom.
        progressBar.setMouseTransparent(true);
        progressBar.toBack();
        AnchorPane.setLeftAnchor(progressBar, 0.0);
        AnchorPane.setRightAnchor(progressBar, 0.0);
        AnchorPane.setTopAnchor(progressBar, 0.0);
        AnchorPane.setBottomAnchor(progressBar, 1.0);
        recents.elementVBox.toFront();
        recents.elementPane.getChildren().add(progressBar);

        // A 15 by 15 error icon is pinned 10 pixels from the top right of the recents entry and
        // stays hidden until showRecentsError.
        actionErrorIcon = new ImageView(FxmlLoader.loadImage("error-icon.png"));
        actionErrorIcon.setFitWidth(15);
        actionErrorIcon.setFitHeight(15);
        actionErrorIcon.setVisible(false);
        recents.elementPane.getChildren().add(actionErrorIcon);
        AnchorPane.setTopAnchor(actionErrorIcon, 10.0);
        AnchorPane.setRightAnchor(actionErrorIcon, 10.0);

        // hide button
        hide = new SidebarItem(controller, SidebarItem.Type.HIDE, Localization.getString("LAB_Hide"), "drawable-hdpi/ic_action_rewind.png", controller.isCollapsed());

        hide.separatorRect.setVisible(false);
        hide.elementHBox.setPadding(new Insets(2, 0, -1, 0));
        hide.setPadding(new Insets(0, 2, 1, 0));
        controller.setPadding(new Insets(1, 0, -1, -2));
        controller.menuScrollPane.setPadding(new Insets(-1, 0, 0, 0));


        // The referral entry is only placed in the group when the settings enable it for the
        // current user. It is built either way, so refreshLanguage can always reference it.
        if(ZenrodorApp.APPLICATION_SETTINGS().isReferralEnabled(ZenrodorApp.CORE().getUser())) {
            zenrodorGroup.getChildren().addAll(favorites, recents, settings, referral);
        }
        else {
            zenrodorGroup.getChildren().addAll(favorites, recents, settings);
        }

        // order of adding defines order of elements
        controller.menuRoot.getChildren().add(userInformation);
        controller.menuRoot.getChildren().add(provider);
        controller.menuRoot.getChildren().add(zenrodorGroup);

        // The hide entry goes into the controller's separate hideButton container, not into
        // menuRoot.
        controller.hideButton.getChildren().add(hide);
    }

    private void refreshUserElement() {
        this.userInformation.elementLabelHeader.setText(ZenrodorApp.CORE().getUser().getFirstname() + " " + ZenrodorApp.CORE().getUser().getLastname());
        this.userInformation.elementLabelSubheader.setText(ZenrodorApp.CORE().getUser().getEmail());
    }

    private void refreshStorageElements() {

        // The selection is captured before the list is cleared. If nothing is selected, the most
        // recent location is used. If a storage item is selected, its location is used. Any other
        // entry, such as favorites, leaves this null, so no storage item is reselected.
        MobileLocation selected = null;
        if (this.controller.getCurrentSelected() == null) {
            selected = ZenrodorApp.MOBILE_LOCATIONS().getMostRecent();
        }
        else if (this.controller.getCurrentSelected() instanceof StorageSidebarItem) {
            selected = ((StorageSidebarItem) this.controller.getCurrentSelected()).getMobileLocation();
        }

        // The list is rebuilt from scratch on every refresh, and addProvider is appended at the
        // end so it always sits below the locations.
        this.provider.clear();

        for (MobileLocation location : ZenrodorApp.MOBILE_LOCATIONS().getAll()) {
            StorageSidebarItem item = new StorageSidebarItem(location, this.controller);
            this.provider.getChildren().add(item);

            // A 20 by 20 close badge with an X is pinned 10 pixels from the item's top, right and
            // bottom. Its style classes are cleared first so only close applies.
            AnchorPane pane = new AnchorPane();
            VBox box = new VBox();
            box.setPrefWidth(20);
            box.getChildren().add(pane);
            AnchorPane.setTopAnchor(box, 10.0);
            AnchorPane.setRightAnchor(box, 10.0);
            AnchorPane.setBottomAnchor(box, 10.0);
            box.setAlignment(Pos.CENTER);
            pane.setPrefWidth(20.0);
            pane.setPrefHeight(20.0);
            pane.getStyleClass().clear();
            pane.getStyleClass().add("close");
            Label label = new Label("X");
            pane.getChildren().add(label);
            label.setAlignment(Pos.CENTER);
            label.getStyleClass().add("closeText");
            label.setStyle("-fx-text-fill:white");

            item.getChildren().add(box);

            // A primary click does not remove the location straight away. It lays a confirmation
            // overlay across the item instead.
            pane.setOnMouseClicked(event -> {
                if(event.getButton() == MouseButton.PRIMARY) {
                    Label removeText = new Label(Localization.getString("LAB_RemoveProvider"));
                    removeText.setAlignment(Pos.CENTER);
                    removeText.setPrefWidth(230);
                    removeText.setMaxWidth(230);
                    removeText.getStyleClass().add("removeText");

                    AnchorPane removePane = new AnchorPane(removeText);
                    removePane.getStyleClass().add("remove");
                    removePane.setLayoutX(0);
                    removePane.setLayoutY(0);
                    // The overlay's height is bound to the item height minus one, so it follows
                    // the item if the item resizes.
                    DoubleBinding binding = item.heightProperty().subtract(1);
                    removePane.prefHeightProperty().bind(binding);
                    AnchorPane.setTopAnchor(removeText, 0.0);
                    AnchorPane.setLeftAnchor(removeText, 10.0);
                    AnchorPane.setBottomAnchor(removeText, 0.0);
                    AnchorPane.setRightAnchor(removeText, 10.0);
                    removeText.setAlignment(Pos.CENTER);
                    item.getChildren().add(removePane);

                    // After five seconds the overlay is taken off again, leaving the location in
                    // place if the overlay was not clicked.
                    new Timeline(new KeyFrame(Duration.seconds(5), finished -> {
                        if(item.getChildren().contains(removePane)) {
                            item.getChildren().remove(removePane);
                        }
                    })).play();

                    // Releasing the primary button on the overlay removes the location from the
                    // store and its item from the list.
                    removePane.setOnMouseReleased(released -> {
                        if(released.getButton() == MouseButton.PRIMARY) {
                            ZenrodorApp.MOBILE_LOCATIONS().remove(item.getMobileLocation());
                            provider.getChildren().remove(item);

                            // If the removed item's elementRectangle is visible, the view switches
                            // to add storage and the add entry becomes selected.
                            if(item.elementRectangle.isVisible()) {
                                this.container.switchToAddStorage();

                                this.controller.setCurrentSelected(addProvider);
                            }
                            // Consuming the release keeps it from bubbling up to the item and its
                            // parents.
                            released.consume();
                        }
                    });
                    // Consuming the click keeps it from bubbling up to the item and its parents.
                    event.consume();
                }
            });

            // Matching uses equals on the location, because each refresh creates new item objects.
            // For example, if location A was selected before the rebuild, the new item for A is
            // selected.
            if (location.equals(selected)) {
                this.controller.setCurrentSelected(item);
            }
        }

        this.provider.getChildren().addAll(addProvider);
    }

    private void refreshLanguage() {
        this.provider.setName(Localization.getString("LAB_Provider"));
        this.addProvider.setLabel(Localization.getString("LAB_AddProvider"));
        this.zenrodorGroup.setName(Localization.getString("LAB_Zenrodor"));
        this.favorites.setLabel(Localization.getString("LAB_Favorites"));
        this.recents.setLabel(Localization.getString("LAB_Activities"));
        this.settings.setLabel(Localization.getString("LAB_Settings"));
        // When referral is unavailable or disabled, the referral label is not updated and keeps
        // its construction-time text.
        if(ZenrodorApp.CORE().isReferralAvailable() && ZenrodorApp.APPLICATION_SETTINGS().isReferralEnabled(ZenrodorApp.CORE().getUser())) {
            this.referral.setLabel(Localization.getString("LAB_Refer"));
        }
        this.hide.setLabel(Localization.getString("LAB_Hide"));
    }

    public void showRecentsError() {
        // Stopping the pending fade keeps its onFinished handler from hiding the icon that is
        // about to be shown.
        if(errorFade != null) {
            errorFade.stop();
        }
        this.actionErrorIcon.setVisible(true);
        // Opacity is reset because a stopped fade can leave the icon partly transparent.
        this.actionErrorIcon.setOpacity(1.0);
    }

    public void removeRecentsError() {
        fadeOutRecentsError();
    }

    private void fadeOutRecentsError() {
        // This does nothing when the icon is already hidden. Otherwise it waits one second, fades
        // the icon from 1 to 0 over three seconds, and then hides it, about four seconds in all.
        if(actionErrorIcon.isVisible()) {
            PauseTransition pause = new PauseTransition(Duration.seconds(1));
            FadeTransition fade = new FadeTransition(Duration.millis(3000.0), actionErrorIcon);
            fade.setFromValue(1.0);
            fade.setToValue(0.0); // changes opacity to create fade out
            SequentialTransition combined = new SequentialTransition(pause, fade);
            errorFade = combined;
            combined.setOnFinished(finished -> actionErrorIcon.setVisible(false));
            combined.play();
        }
    }

    public void showRecentsProgress() {
        // Any running fade-out is stopped so its finish handler cannot hide the bar again.
        if(progressFade != null) {
            progressFade.stop();
        }
        progressBar.setVisible(true);

        progressBar.setOpacity(0.6);
        // A progress of 1.0 shows the bar full, dimmed to 0.6 opacity, while an activity runs.
        progressBar.setProgress(1.0);
    }

    public void removeRecentsProgress() {
        fadeOutRecentsProgress();
    }

    private void fadeOutRecentsProgress() {
        // This does nothing when the bar is hidden. Otherwise the bar brightens from 0.6 to 1 over
        // 250 ms, pauses for 125 ms, then fades to 0 over 1000 ms. After 1375 ms in all it is
        // hidden.
        if(progressBar.isVisible()) {
            FadeTransition startFadeIn = new FadeTransition(Duration.millis(250.0), progressBar);
            startFadeIn.setFromValue(0.6);
            startFadeIn.setToValue(1.0);
            PauseTransition pause = new PauseTransition(Duration.millis(125.0));
            FadeTransition fade = new FadeTransition(Duration.millis(1000.0), progressBar);
            fade.setFromValue(1.0);
            fade.setToValue(0.0); // changes opacity to create fade out
            SequentialTransition combined = new SequentialTransition(startFadeIn, pause, fade);
            progressFade = combined;
            combined.setOnFinished(finished -> progressBar.setVisible(false));
            combined.play();
        }
    }
}
