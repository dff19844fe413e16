/*
 * A single file or folder row in the list browser, built from an FXML layout and filled from a
 * BrowserItem. drawItem picks a platform icon folder, sets the badge, icon, selection style, name,
 * size and relative dates. It also caches both icon paths, so changeItemSize can later switch
 * between 16 and 32 pixel images without working the paths out again. showSpinner and
 * removeSpinner share the spinnerPane field. The resize methods set the preferred widths of the
 * column panes.
 */
package com.zenrodor.java.ui.session.browser.list;

import com.zenrodor.java.core.MimeTypes;
import com.zenrodor.java.core.AppInfo;
import com.zenrodor.java.core.Localization;
import com.zenrodor.java.ui.ZenrodorApp;
import com.zenrodor.java.ui.lambdas.BrowserItem;
import com.zenrodor.java.ui.session.browser.AbstractBrowserItem;
import com.zenrodor.java.core.FileUtils;
import com.zenrodor.java.ui.util.dialogs.FxmlLoader;
import com.zenrodor.java.ui.util.ui.Multilanguage;

import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;

import lombok.val;

import org.ocpsoft.prettytime.PrettyTime;

public class ListBrowserItem
        extends AbstractBrowserItem {
    private static final String fxmlPath = "/views/session/browser/list/listBrowserItem.fxml";

    @FXML
    AnchorPane namePane;

    @FXML
    AnchorPane sizePane;

    @FXML
    AnchorPane createdPane;

    @FXML
    AnchorPane lastAccessedPane;

    @FXML
    AnchorPane lastModifiedPane;

    @FXML
    HBox hBoxBg;

    @FXML
    Label size;

    @FXML
    Label created;

    @FXML
    Label lastAccessed;

    @FXML
    Label lastModified;

    @FXML
    AnchorPane encryptedPane;

    @FXML
    HBox iconPane;

    @FXML
    HBox namePaneHbox;

    /**
     * Set by showSpinner and taken out of the children again by removeSpinner; it is null until
     * showSpinner first runs.
     */
    private AnchorPane spinnerPane;

    /**
     * Both icon paths are filled only by drawItem and read by changeItemSize, so they are null
     * until the row has been drawn once.
     */
    private String iconImagePathSmall;

    private String iconImagePathLarge;

    public ListBrowserItem(ListBrowserController controller, BrowserItem dataItem) {
        super(controller, dataItem, "/views/session/browser/list/listBrowserItem.fxml");

        // progressPane and progressBar come from the superclass; adding the pane here puts the
        // progress bar over the row, pinned to its bottom edge.
        getChildren().add(progressPane);
        // The height follows the scaling setting: the scale factor times 16 pixels plus 4, so a
        // factor of 1.5 gives 28.
        progressPane.setPrefHeight(FxmlLoader.getScaleFactor(ZenrodorApp.APPLICATION_SETTINGS().getScaling()) * 16.0 + 4);
        AnchorPane.setBottomAnchor(progressBar, 0d);
        AnchorPane.setLeftAnchor(progressBar, 0d);
        AnchorPane.setRightAnchor(progressBar, 0d);

        String tooltipText = Localization.getString("LAB_Name_COLON") + " " + dataItem.getName();
        // Items whose encryption status is unknown get a second tooltip line saying so.
        if (dataItem.isUnknown())
            tooltipText += "\n" + Localization.getString("MSG_UnknownEncryptStatus");
        Tooltip.install(this, new Tooltip(tooltipText));
    }

    @Override
    public ObservableList<String> getStyleClassPane() {
        return getStyleClass();
    }

    @Override
    public void showSpinner() {
        // The row stays disabled until removeSpinner enables it again.
        setDisable(true);

        spinnerPane = new AnchorPane();
        getChildren().add(spinnerPane);

        val spinner = new ProgressBar();
        spinner.getStyleClass().add("iconProgressBar");
        spinnerPane.getChildren().add(spinner);
        AnchorPane.setLeftAnchor(spinner, 0d);
        AnchorPane.setRightAnchor(spinner, 0d);
    }

    @Override
    public void removeSpinner() {
        setDisable(false);

        // The contains check makes removeSpinner do nothing to the children when no spinner pane
        // is present.
        if (getChildren().contains(spinnerPane))
            getChildren().remove(spinnerPane);
    }

    @Override
    public void changeItemSize(double size) {
        setNodeSizes(size);

        if (size == 16) {
            if (dataItem.isEncrypted()) {
                badgeIcon.setImage(FxmlLoader.loadImage("drawable-hdpi/BadgeIconRect16x16.png"));
            } else if (dataItem.isUnknown()) {
                badgeIcon.setImage(FxmlLoader.loadImage("drawable-hdpi/unknown16x16.png"));
            } else {
                badgeIcon.setImage(null);
            }
            // Uses the path cached by drawItem, so the icon keeps the same file type when switched
            // to 16 pixels.
            icon.setImage(FxmlLoader.loadImage(iconImagePathSmall));
        } else if (size == 32) {
            if (dataItem.isEncrypted()) {
                badgeIcon.setImage(FxmlLoader.loadImage("drawable-hdpi/BadgeIconRect32x32.png"));
            } else if (dataItem.isUnknown()) {
                badgeIcon.setImage(FxmlLoader.loadImage("drawable-hdpi/unknown32x32.png"));
            } else {
                badgeIcon.setImage(null);
            }
            icon.setImage(FxmlLoader.loadImage(iconImagePathLarge));
        }
    }

    /**
     * The icon, the badge and their panes all get the same edge length, and the icon pane is
     * locked to it with equal min and max values.
     */
    private void setNodeSizes(double size) {
        icon.setFitWidth(size);
        icon.setFitHeight(size);
        badgeIcon.setFitWidth(size);
        badgeIcon.setFitHeight(size);
        encryptedPane.setPrefWidth(size);
        encryptedPane.setPrefHeight(size);
        iconPane.setMinWidth(size);
        iconPane.setMinHeight(size);
        iconPane.setMaxWidth(size);
        iconPane.setMaxHeight(size);
    }

    @Override
    public void drawItem() {
        double size = ((ListBrowserController) controller).getItemSize();

        // setNodeSizes for ListItem
        setNodeSizes(size);

        // Set Images
        String iconFile = null;
        // Every icon path starts with a folder for the running platform, e.g. "Filebrowser/Linux/"
        // when the system is neither Mac nor Windows.
        if (AppInfo.isMac()) {
            iconFile = "Filebrowser/Mac/";
        } else if (AppInfo.isWindows()) {
            iconFile = "Filebrowser/Windows/";
        } else {
            iconFile = "Filebrowser/Linux/";
        }

        //BadgeIcons
        if (dataItem.isEncrypted()) {
            // Here any size other than 32 falls back to the 16 pixel images, while changeItemSize
            // changes images only for exactly 16 or 32.
            if (size == 32) {
                badgeIcon.setImage(FxmlLoader.loadImage("drawable-hdpi/BadgeIconRect32x32.png"));
            } else {
                badgeIcon.setImage(FxmlLoader.loadImage("drawable-hdpi/BadgeIconRect16x16.png"));
            }
        } else if (dataItem.isUnknown()) {
            if (size == 32) {
                badgeIcon.setImage(FxmlLoader.loadImage("drawable-hdpi/unknown32x32.png"));
            } else {
                badgeIcon.setImage(FxmlLoader.loadImage("drawable-hdpi/unknown16x16.png"));
            }
        } else {
            badgeIcon.setImage(null);
        }

        // Selected Item
        if (dataItem.isSelected()) {
            getStyleClass().add("isSelected");
        } else {
            // removeAll removes every copy of the class, including any extra ones added by earlier
            // redraws.
            getStyleClass().removeAll("isSelected");
        }

        if (dataItem.isDirectory()) {
            if (size == 32) {
                icon.setImage(FxmlLoader.loadImage(iconFile + "32x32/ic_mimetype_folder.png"));
            } else {
                icon.setImage(FxmlLoader.loadImage(iconFile + "16x16/ic_mimetype_folder.png"));
            }
            // Both sizes are cached whatever size is shown now, so changeItemSize can switch
            // either way later.
            iconImagePathSmall = iconFile + "16x16/ic_mimetype_folder.png";
            iconImagePathLarge = iconFile + "32x32/ic_mimetype_folder.png";
        } else {
            if (size == 32) {
                icon.setImage(FxmlLoader.loadImage(iconFile + "32x32/" + MimeTypes.getMimeTypeIconName(dataItem.getName()) + ".png"));
            } else {
                icon.setImage(FxmlLoader.loadImage(iconFile + "16x16/" + MimeTypes.getMimeTypeIconName(dataItem.getName()) + ".png"));
            }
            // The file name is mapped to an icon name, so on Windows a file whose icon name is X
            // gets "Filebrowser/Windows/16x16/X.png" here.
            iconImagePathSmall = iconFile + "16x16/" + MimeTypes.getMimeTypeIconName(dataItem.getName()) + ".png";
            iconImagePathLarge = iconFile + "32x32/" + MimeTypes.getMimeTypeIconName(dataItem.getName()) + ".png";
        }


        name.setText(dataItem.getName());

        if (dataItem.isDirectory()) {
            // Folders show no size; files show their byte count made readable by
            // FileUtils.formatSize.
            this.size.setText("");
        } else {
            this.size.setText(FileUtils.formatSize(dataItem.getFileSize()));
        }

        // A missing date leaves its column blank instead of passing null to PrettyTime.
        if (dataItem.getCreated() == null) {
            created.setText("");
        } else {
            // PrettyTime writes the date as relative text, such as a number of days ago, in the
            // current UI locale.
            PrettyTime p = new PrettyTime(Multilanguage.instance().getCurrentLocale());
            created.setText(p.format(dataItem.getCreated()));
        }

        if (dataItem.getLastAccessed() == null) {
            lastAccessed.setText("");
        } else {
            PrettyTime p = new PrettyTime(Multilanguage.instance().getCurrentLocale());
            lastAccessed.setText(p.format(dataItem.getLastAccessed()));
        }

        if (dataItem.getLastModified() == null) {
            lastModified.setText("");
        } else {
            PrettyTime p = new PrettyTime(Multilanguage.instance().getCurrentLocale());
            lastModified.setText(p.format(dataItem.getLastModified()));
        }
    }

    /**
     * The name column and its inner HBox are both set 5 pixels narrower than the given width, so a
     * width of 200 gives 195.
     */
    void resizeName(double newValue) {
        namePane.setPrefWidth(newValue - 5);
        namePaneHbox.setPrefWidth(newValue-5);
    }

    void resizeSize(double newValue) {
        sizePane.setPrefWidth(newValue);
    }

    void resizeCreated(double newValue) {
        createdPane.setPrefWidth(newValue);
    }

    void resizeLastAccessed(double newValue) {
        lastAccessedPane.setPrefWidth(newValue);
    }

    void resizeLastModified(double newValue) {
        lastModifiedPane.setPrefWidth(newValue);
    }
}
