/*
 * Toolbar content for the detail browser. Two image views work as toggle buttons between 16 and 32
 * pixel icons, and a change-view button swaps the detail browser for an icon browser. The
 * constructor dims and disables the button for the size the overview controller currently uses.
 * Each click handler flips both views and passes the new size to the browser. onChangeView
 * unregisters the current browser and hands its location to a new IconBrowser.
 */
package com.zenrodor.java.ui.controller.overview.toolbar;

import com.zenrodor.java.ui.AppContext;
import com.zenrodor.java.ui.controller.browser.AbstractFileBrowser;
import com.zenrodor.java.ui.controller.browser.DetailBrowser;
import com.zenrodor.java.ui.controller.browser.IconBrowser;
import com.zenrodor.java.ui.controller.overview.OverviewController;
import com.zenrodor.java.ui.util.platform.UiResources;

import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;

/**
 * Contains the toolbar buttons to interact with the {@link AbstractFileBrowser}
 *
 */
public class DetailBrowserToolbarContent extends AbstractBrowserToolbarContent {
    @FXML
    ImageView smallSizeImageView;

    @FXML
    ImageView largeSizeImageView;

    public DetailBrowserToolbarContent(DetailBrowser browser, OverviewController overviewController,
            Pane toolbarPlaceholderLeft, Pane toolbarPlaceholderRight, AppContext context) {
        super(browser, overviewController, toolbarPlaceholderLeft, toolbarPlaceholderRight, context,
                "/views/overview/toolBarContent/detailBrowserToolbarContent.fxml");

        // load resources for image views
        this.smallSizeImageView.setImage(UiResources.loadImage("drawable-hdpi/documentImage16px.png"));
        this.largeSizeImageView.setImage(UiResources.loadImage("drawable-hdpi/documentImage32px.png"));

        // disable the button for the icon size currently in use
        if (overviewController.getIconSize() == 32) {
            this.largeSizeImageView.setDisable(true);
            this.largeSizeImageView.setOpacity(0.2);
        } else {
            this.smallSizeImageView.setDisable(true);
            this.smallSizeImageView.setOpacity(0.2);
        }

        // add onActions
        this.smallSizeImageView.setOnMouseClicked(new EventHandler<MouseEvent>() {
            public void handle(MouseEvent mouseEvent) {
                // The disabled check makes a click on the size already in use do nothing, so
                // changeIconSize runs only on a real switch.
                if (!smallSizeImageView.isDisabled()) {
                    smallSizeImageView.setDisable(true);
                    largeSizeImageView.setDisable(false);
                    smallSizeImageView.setOpacity(0.2);
                    largeSizeImageView.setOpacity(1);

                    browser.changeIconSize(16);
                }
            }
        });
        this.largeSizeImageView.setOnMouseClicked(new EventHandler<MouseEvent>() {
            public void handle(MouseEvent mouseEvent) {
                if (!largeSizeImageView.isDisabled()) {

                    largeSizeImageView.setDisable(true);
                    smallSizeImageView.setDisable(false);
                    smallSizeImageView.setOpacity(1);
                    largeSizeImageView.setOpacity(0.2);

                    browser.changeIconSize(32);
                }
            }
        });

        this.changeView.setImage(UiResources.loadImage("drawable-hdpi/appbar.tiles.nine.png"));
    }

    public void onChangeView() {
        this.overviewController.setIconView(true);
        if (this.overviewController.getFileBrowser() != null) {
            this.overviewController.getFileBrowser().unregister(); // destroy old browser
        }
        // getFileBrowser still returns the old browser here because showBrowser replaces it only
        // on the next line, so the new browser is built from the old one and its current location.
        AbstractFileBrowser iconBrowser = new IconBrowser(this.overviewController.getFileBrowser(),
                this.overviewController, this.overviewController.getFileBrowser().getCurrentMobileLocation(),
                this.zenrodorApp);
        this.overviewController.showBrowser(iconBrowser, null);
        iconBrowser.refreshPressed();
    }
}
