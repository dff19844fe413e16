/*
 * Toolbar content for the icon browser. A slider scales the icons, and a change-view button swaps
 * the icon browser for a detail browser, passing on the current browser and its location as the
 * detail toolbar does in reverse.
 */
package com.zenrodor.java.ui.controller.overview.toolbar;

import com.zenrodor.java.ui.AppContext;
import com.zenrodor.java.ui.controller.browser.AbstractFileBrowser;
import com.zenrodor.java.ui.controller.browser.DetailBrowser;
import com.zenrodor.java.ui.controller.browser.IconBrowser;
import com.zenrodor.java.ui.controller.overview.OverviewController;
import com.zenrodor.java.ui.util.platform.UiResources;

import javafx.fxml.FXML;
import javafx.scene.control.Slider;
import javafx.scene.layout.Pane;

/**
 * Contains the toolbar buttons to interact with the {@link AbstractFileBrowser}
 *
 */
public class IconBrowserToolbarContent extends AbstractBrowserToolbarContent {

    @FXML
    Slider slider;

    public IconBrowserToolbarContent(IconBrowser browser, OverviewController overviewController,
            Pane toolbarPlaceholderLeft, Pane toolbarPlaceholderRight, AppContext context) {
        super(browser, overviewController, toolbarPlaceholderLeft, toolbarPlaceholderRight, context,
                "/views/overview/toolBarContent/iconBrowserToolbarContent.fxml");

        // load image for the change view button
        this.changeView.setImage(UiResources.loadImage("drawable-hdpi/appbar.list.png"));

        // The slider is read as a percentage, so 100 means scale 1.0 and the range 50 to 175 gives
        // factors 0.5 to 1.75. The value is set before the listener is added, so it triggers no
        // resize.
        this.slider.setValue(100);
        this.slider.setMin(50);
        this.slider.setMax(175);

        this.slider.valueProperty().addListener((value, oldval, newVal) -> {
            // For example, moving the slider to 150 calls changeIconSize(1.5).
            browser.changeIconSize((double) newVal / 100);
        });
    }

    public void onChangeView() {
        this.overviewController.setIconView(false);
        if (this.overviewController.getFileBrowser() != null) {
            this.overviewController.getFileBrowser().unregister(); // destroy old browser
        }
        AbstractFileBrowser detailBrowser = new DetailBrowser(this.overviewController.getFileBrowser(),
                this.overviewController, this.overviewController.getFileBrowser().getCurrentMobileLocation(),
                this.zenrodorApp);
        this.overviewController.showBrowser(detailBrowser, null);
        detailBrowser.refreshPressed();
    }
}
