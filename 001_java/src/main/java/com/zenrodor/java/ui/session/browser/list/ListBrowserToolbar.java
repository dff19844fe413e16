/*
 * The toolbar for the list browser, with two image buttons that choose small (16) or large (32)
 * rows and an action that switches to the other browser type. The button for the size now in use
 * stays disabled and dimmed, so only the other size can be chosen. Each click turns the two
 * buttons around and passes the new size to the controller.
 */
package com.zenrodor.java.ui.session.browser.list;

import com.zenrodor.java.ui.session.browser.AbstractBrowserToolbarContent;

import javafx.fxml.FXML;
import javafx.scene.image.ImageView;

public class ListBrowserToolbar
        extends AbstractBrowserToolbarContent {
    private static final String fxmlPath = "/views/session/browser/list/listBrowserToolbar.fxml";

    @FXML
    ImageView smallSizeImageView;

    @FXML
    ImageView largeSizeImageView;

    public ListBrowserToolbar(ListBrowserController controller) {
        super(controller, fxmlPath);

        // The starting state comes from the controller: 32 disables the large button, and any
        // other size disables the small one.
        if (controller.getItemSize() == 32) {
            largeSizeImageView.setDisable(true);
            largeSizeImageView.setOpacity(0.2);
        } else {
            smallSizeImageView.setDisable(true);
            smallSizeImageView.setOpacity(0.2);
        }

        smallSizeImageView.setOnMouseClicked(event -> {
            // The disabled check ignores clicks on the size that is already active, so
            // changeItemSize is not called again for it.
            if (!smallSizeImageView.isDisabled()) {
                smallSizeImageView.setDisable(true);
                largeSizeImageView.setDisable(false);
                smallSizeImageView.setOpacity(0.2);
                largeSizeImageView.setOpacity(1.0);
                controller.changeItemSize(16.0);
            }
        });

        largeSizeImageView.setOnMouseClicked(event -> {
            if (!largeSizeImageView.isDisabled()) {
                largeSizeImageView.setDisable(true);
                smallSizeImageView.setDisable(false);
                smallSizeImageView.setOpacity(1.0);
                largeSizeImageView.setOpacity(0.2);
                controller.changeItemSize(32.0);
            }
        });
    }

    @FXML
    public void onChangeView() {
        // The switch is done by the controller's container; this toolbar changes no state of its
        // own.
        controller.getContainer().toggleBrowserType();
    }
}
