/*
 * Renders one file or folder as a row of the details list: an icon with an encryption badge, the
 * name, the size and three relative dates, each in its own pane whose width is set from outside
 * through the resize methods. The superclass takes the row layout path and supplies the shared
 * name label, icons, progress pane and rename state. createIcon fills the row from the data item
 * and records the 16 and 32 pixel icon paths that changeIconSize later swaps between, so
 * createIcon must run before changeIconSize. showRenameInput and removeRenameInput bracket an
 * inline rename, and showSpinner and removeSpinner bracket a busy state that disables the row.
 */
package com.zenrodor.java.ui.controller.browser.browserItem;

import com.zenrodor.java.support.FileHelper;
import com.zenrodor.java.support.Platform2;
import com.zenrodor.java.support.StringUtils;
import com.zenrodor.java.ui.ZenrodorApp;
import com.zenrodor.java.ui.browser.item.BrowserItem;
import com.zenrodor.java.ui.controller.browser.DetailBrowser;
import com.zenrodor.java.ui.controller.overview.OverviewController;
import com.zenrodor.java.ui.util.platform.FileSizeFormatter;
import com.zenrodor.java.ui.util.dialogs.PlatformHelperImpl;
import com.zenrodor.java.ui.util.platform.UiResources;
import com.zenrodor.java.ui.util.ui.Multilanguage;

import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;

import org.ocpsoft.prettytime.PrettyTime;

/**
 * FileBrowser representation of fileIcon with Details layout
 */
public class BrowserDetailController extends AbstractBrowserItem {

    @FXML AnchorPane namePane;
    @FXML AnchorPane sizePane;
    @FXML AnchorPane createdPane;
    @FXML AnchorPane lastAccessedPane;
    @FXML AnchorPane lastModifiedPane;

    @FXML HBox hBoxBg;

    @FXML Label size;
    @FXML Label created;
    @FXML Label lastAccessed;
    @FXML Label lastModified;
    @FXML AnchorPane encryptedPane;
    @FXML HBox iconPane;
    @FXML HBox namePaneHbox;

    /**
     * Created by each showSpinner call and held until removeSpinner takes it out; before the first
     * showSpinner it is null, and removeSpinner then only re-enables the row.
     */
    private AnchorPane spinnerPane;

    /**
     * Paths of the 16 and 32 pixel variants of this item's icon, filled by createIcon so
     * changeIconSize can switch sizes without looking up the mime type again; both stay null until
     * createIcon runs.
     */
    private String iconImagePathSmall;
    private String iconImagePathLarge;

    /**
     * Constructor
     * 
     * @param dataItem
     *            related file-/directory data
     * @param browser
     *            reference to fileBrowser
     * @param controller
     *            reference to overview main controller
     */
    public BrowserDetailController(final BrowserItem dataItem, final DetailBrowser browser, final OverviewController controller) {
        // progressPane and progressBar are used straight after this call, so they must already be
        // set when the superclass constructor returns.
        super(dataItem, browser, controller, "/views/fileBrowser/browserItem/browserDetailStackPaneItem.fxml");

        getChildren().add(progressPane);
        // The height is 16 times ZenrodorApp.getRem() plus 4 pixels, e.g. 28 when getRem() returns
        // 1.5.
        progressPane.setPrefHeight(16d * ZenrodorApp.getRem() + 4d);
        // With no top anchor the bar keeps its own height and lies along the lower edge, stretched
        // across the full width.
        AnchorPane.setBottomAnchor(progressBar, 0d);
        AnchorPane.setLeftAnchor(progressBar, 0d);
        AnchorPane.setRightAnchor(progressBar, 0d);

        // The tooltip is built and installed in a Runnable passed to Platform2.runAsync instead of
        // inline; a second line is added only when the encryption status is unknown.
        Platform2.runAsync(new Runnable() {
            @Override
            public void run() {
                String tooltipText = StringUtils.getString("LAB_Name_COLON") + " " + dataItem.getName();
                if (dataItem.isUnknown()) {
                    tooltipText = tooltipText + "\n" + StringUtils.getString("MSG_UnknownEncryptStatus");
                }

                Tooltip tooltip = new Tooltip(tooltipText);
                // Installing on the row itself makes the tooltip appear when hovering anywhere
                // over the row.
                Tooltip.install(BrowserDetailController.this, tooltip);
            }
        });
    }

    /**
     * @return the style classes of this item
     */
    @Override
    public ObservableList<String> getStyleClassPane() {
        // The row node itself carries the style classes, so the isSelected class set by createIcon
        // styles the whole row.
        return getStyleClass();
    }

    /**
     * @return the background HBox
     */
    public HBox gethBoxBg() {
        return hBoxBg;
    }

    @Override
    public void showSpinner() {
        // Disabling the row blocks mouse and key input to it and its children until removeSpinner
        // re-enables it.
        setDisable(true);
        spinnerPane = new AnchorPane();
        getChildren().add(spinnerPane);
        ProgressBar bar = new ProgressBar();
        bar.getStyleClass().add("iconProgressBar");
        spinnerPane.getChildren().add(bar);

        // A ProgressBar created without a value is indeterminate; the left and right anchors
        // stretch it across the row.
        AnchorPane.setLeftAnchor(bar, 0.0);
        AnchorPane.setRightAnchor(bar, 0.0);
    }

    @Override
    public void removeSpinner() {
        setDisable(false);
        // The contains check leaves the children unchanged when no spinner pane is attached.
        if (getChildren().contains(spinnerPane)) {
            getChildren().remove(spinnerPane);
        }
    }

    /**
     * The name column gives up 5 pixels: a width of 200 sets both the name pane and its inner HBox
     * to 195.
     */
    public void resizeName(double width) {
        namePane.setPrefWidth(width - 5);
        namePaneHbox.setPrefWidth(width - 5);
    }

    public void resizeSize(double width) {
        sizePane.setPrefWidth(width);
    }

    public void resizeCreated(double width) {
        createdPane.setPrefWidth(width);
    }

    public void resizeLastAccessed(double width) {
        lastAccessedPane.setPrefWidth(width);
    }

    public void resizeLastModified(double width) {
        lastModifiedPane.setPrefWidth(width);
    }

    @Override
    public void showRenameInput() {
        // The browser learns that a rename is open and which item holds it; the label is only
        // hidden, so removeRenameInput can show it again.
        getBrowser().setRenameOpen(true);
        name.setVisible(false);
        getBrowser().setRenameItem(this);

        // A .bc name with an earlier dot keeps both suffixes out of the editable text: for
        // report.pdf.bc, lastIndexOf starts at index 9, finds the dot at 6, and the field shows
        // report with renameExtension .pdf.bc. For a.bc no earlier dot is found and the next
        // branch applies, giving a with extension .bc.
        if (name.getText().endsWith(".bc") && name.getText().lastIndexOf(".", name.getText().length() - 4) >= 0) {
            String helper = name.getText().substring(0, name.getText().lastIndexOf("."));
            renameExtension = helper.substring(helper.lastIndexOf(".")) + ".bc";
            inputField = new TextField(helper.substring(0, helper.lastIndexOf(".")));
        } else if (name.getText().contains(".")) {
            renameExtension = name.getText().substring(name.getText().lastIndexOf("."));
            inputField = new TextField(name.getText().substring(0, name.getText().lastIndexOf(".")));
        } else {
            renameExtension = null;
            inputField = new TextField(name.getText());
        }

        inputField.setMaxHeight(15);
        inputField.getStyleClass().add("renameField");
        namePane.getChildren().add(inputField);

        AnchorPane.setLeftAnchor(inputField, 21.0);
        AnchorPane.setRightAnchor(inputField, 5.0);

        inputField.setOnKeyReleased(new EventHandler<KeyEvent>() {

            @Override
            public void handle(KeyEvent event) {
                // Only ENTER commits, but every key release is consumed, so none of them reach the
                // row or browser while the field has focus.
                if (event.getCode().equals(KeyCode.ENTER)) {
                    removeRenameInput();
                }
                event.consume();
            }
        });

        inputField.setOnMousePressed(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                // Pressing sets the browser's renameClickable flag to false and the following
                // click sets it back to true; both events are consumed so they stop at the field.
                getBrowser().setRenameClickable(false);
                event.consume();
            }
        });

        inputField.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                getBrowser().setRenameClickable(true);
                event.consume();
            }
        });
    }

    @Override
    public void removeRenameInput() {
        // The typed text, which excludes renameExtension, goes to the superclass rename together
        // with overviewGroundPane before the label is shown again and the field detached.
        renameItem(inputField.getText(), overviewGroundPane);
        name.setVisible(true);
        if (namePane.getChildren().contains(inputField)) {
            namePane.getChildren().remove(inputField);
        }
    }

    /**
     * ratio is used as the pixel size itself: setNodeSizes(ratio) sizes the nodes to it, and only
     * exactly 16 or 32 also swap the badge and the icon path saved by createIcon; any other value
     * resizes the current images without changing them.
     */
    public void changeIconSize(double ratio) {
        setNodeSizes(ratio);
        if (ratio == 16.0) {
            if (dataItem.isEncrypted()) {
                badgeIcon.setImage(UiResources.getImage("drawable-hdpi/BadgeIconRect16x16.png"));
            } else if (dataItem.isUnknown()) {
                badgeIcon.setImage(UiResources.getImage("drawable-hdpi/unknown16x16.png"));
            } else {
                badgeIcon.setImage(null);
            }
            icon.setImage(UiResources.getImage(iconImagePathSmall));
        } else if (ratio == 32) {
            if (dataItem.isEncrypted()) {
                badgeIcon.setImage(UiResources.getImage("drawable-hdpi/BadgeIconRect32x32.png"));
            } else if (dataItem.isUnknown()) {
                badgeIcon.setImage(UiResources.getImage("drawable-hdpi/unknown32x32.png"));
            } else {
                badgeIcon.setImage(null);
            }
            icon.setImage(UiResources.getImage(iconImagePathLarge));
        }
    }

    /**
     * set the sizes of the icon
     * 
     * @param nodeSize
     *            the new width and height
     */
    public void setNodeSizes(double nodeSize) {
        // Icon and badge share one square box, and equal min and max sizes pin the icon HBox to
        // exactly nodeSize so the row layout cannot stretch or shrink it.
        icon.setFitWidth(nodeSize);
        icon.setFitHeight(nodeSize);
        badgeIcon.setFitWidth(nodeSize);
        badgeIcon.setFitHeight(nodeSize);
        encryptedPane.setPrefWidth(nodeSize);
        encryptedPane.setPrefHeight(nodeSize);
        iconPane.setMinWidth(nodeSize);
        iconPane.setMinHeight(nodeSize);
        iconPane.setMaxWidth(nodeSize);
        iconPane.setMaxHeight(nodeSize);
    }

    @Override
    public void createIcon() {
        // Only an icon size of exactly 32 selects the 32 pixel images; any other value, such as
        // 24, gets the 16 pixel set while the nodes are still sized to 24.
        PlatformHelperImpl platformHelper = new PlatformHelperImpl();
        double iconSize = overviewController.getIconSize();

        setNodeSizes(iconSize);
        String iconDirectory;
        // Any system that is neither Mac nor Windows uses the Linux icon folder.
        if (platformHelper.isMac()) {
            iconDirectory = "Filebrowser/Mac/";
        } else if (platformHelper.isWindows()) {
            iconDirectory = "Filebrowser/Windows/";
        } else {
            // its linux
            iconDirectory = "Filebrowser/Linux/";
        }

        // set the badge icon by encryption status
        if (dataItem.isEncrypted()) {
            if (iconSize == 32) {
                badgeIcon.setImage(UiResources.getImage("drawable-hdpi/BadgeIconRect32x32.png"));
            } else {
                badgeIcon.setImage(UiResources.getImage("drawable-hdpi/BadgeIconRect16x16.png"));
            }
        } else if (dataItem.isUnknown()) {
            if (iconSize == 32) {
                badgeIcon.setImage(UiResources.getImage("drawable-hdpi/unknown32x32.png"));
            } else {
                badgeIcon.setImage(UiResources.getImage("drawable-hdpi/unknown16x16.png"));
            }
        } else {
            // unencrypted item
            badgeIcon.setImage(null);
        }

        // mark the item as selected
        if (dataItem.isSelected()) {
            // removeAll clears every copy of the class, including duplicates left by repeated
            // calls while selected, so deselection removes the styling completely.
            getStyleClass().add("isSelected");
        } else {
            getStyleClass().removeAll("isSelected");
        }

        if (dataItem.isDirectory()) {
            if (iconSize == 32) {
                icon.setImage(UiResources.getImage(iconDirectory + "32x32/" + "ic_mimetype_folder.png"));
            } else {
                icon.setImage(UiResources.getImage(iconDirectory + "16x16/" + "ic_mimetype_folder.png"));
            }
            // Both size paths are recorded whatever the current size, so changeIconSize can switch
            // later.
            iconImagePathSmall = iconDirectory + "16x16/" + "ic_mimetype_folder.png";
            iconImagePathLarge = iconDirectory + "32x32/" + "ic_mimetype_folder.png";
        } else {
            if (iconSize == 32) {
                // The base name returned by FileHelper.getMimeTypeIcon for the item name is used
                // in both the 16x16 and 32x32 folders.
                icon.setImage(UiResources.getImage(iconDirectory + "32x32/" + FileHelper.getMimeTypeIcon(dataItem.getName()) + ".png"));
            } else {
                icon.setImage(UiResources.getImage(iconDirectory + "16x16/" + FileHelper.getMimeTypeIcon(dataItem.getName()) + ".png"));
            }
            iconImagePathSmall = iconDirectory + "16x16/" + FileHelper.getMimeTypeIcon(dataItem.getName()) + ".png";
            iconImagePathLarge = iconDirectory + "32x32/" + FileHelper.getMimeTypeIcon(dataItem.getName()) + ".png";
        }

        name.setText(dataItem.getName());
        if (dataItem.isDirectory()) {
            // Folders show no size; only files go through FileSizeFormatter.
            size.setText("");
        } else {
            size.setText(FileSizeFormatter.format(dataItem.getSize(), true));
        }

        // Each date is blank when missing, otherwise PrettyTime renders it relative to now in the
        // current UI locale, e.g. 3 days ago in English.
        if (dataItem.getCreated() == null) {
            created.setText("");
        } else {
            PrettyTime prettyTime = new PrettyTime(Multilanguage.instance().getCurrentLocale());
            created.setText(prettyTime.format(dataItem.getCreated()));
        }
        if (dataItem.getLastAccessed() == null) {
            lastAccessed.setText("");
        } else {
            PrettyTime prettyTime = new PrettyTime(Multilanguage.instance().getCurrentLocale());
            lastAccessed.setText(prettyTime.format(dataItem.getLastAccessed()));
        }
        if (dataItem.getLastModified() == null) {
            lastModified.setText("");
        } else {
            PrettyTime prettyTime = new PrettyTime(Multilanguage.instance().getCurrentLocale());
            lastModified.setText(prettyTime.format(dataItem.getLastModified()));
        }
    }

}
