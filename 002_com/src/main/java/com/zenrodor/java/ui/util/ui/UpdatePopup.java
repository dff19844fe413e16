/*
 * Dismissable banner that shows an update header and link on top of a given anchor pane. The
 * constructor loads the FXML, fills in the texts and wires the close icon to detach the popup from
 * that pane; updateLinkPressed asks the application context to open the download target for the
 * detected operating system.
 */
package com.zenrodor.java.ui.util.ui;

import com.zenrodor.java.support.Platform2;
import com.zenrodor.java.ui.AppContext;
import com.zenrodor.java.ui.util.LinkTarget;
import com.zenrodor.java.ui.util.platform.UiResources;

import javafx.fxml.FXML;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;

public class UpdatePopup extends AnchorPane {

    @FXML
    Label header;

    @FXML
    Hyperlink updateLink;

    @FXML
    ImageView closeButton;

    private AppContext zenrodorApp;

    private AnchorPane groundPane;

    private String url;

    private String fxmlpath = "/views/util/updatePopup.fxml";

    public UpdatePopup(AppContext zenrodorApp, AnchorPane anchorPane, String headerText, String linkText, String url){

        UiResources.loadFxml(fxmlpath, this);

        this.zenrodorApp = zenrodorApp;

        this.groundPane = anchorPane;

        header.setText(headerText);

        updateLink.setText(linkText);

        this.url = url;

        closeButton.setImage(UiResources.loadImage("drawable-hdpi/ic_action_newb.png"));

        closeButton.setOnMouseClicked(event -> {

            // Removing only while still attached makes repeated clicks harmless.
            if(anchorPane.getChildren().contains(this)) {

                anchorPane.getChildren().remove(this);
            }
        });
    }

    /**
     * Checks Windows, then Mac, then Linux, falling back to the default download target for any
     * other platform.
     */
    public void updateLinkPressed(){

        if(Platform2.isWindows()){

            zenrodorApp.linkPressed(LinkTarget.WINDOWS_DOWNLOAD);

        } else if(Platform2.isMac()){

            zenrodorApp.linkPressed(LinkTarget.MAC_DOWNLOAD);

        } else if(Platform2.isLinux()){

            zenrodorApp.linkPressed(LinkTarget.LINUX_DOWNLOAD);

        } else{

            zenrodorApp.linkPressed(LinkTarget.DEFAULT_DOWNLOAD);
        }
    }
}
