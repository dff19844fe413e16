/*
 * Shows one file or folder as a tile in the icon grid: a large icon with an encryption badge above
 * the name, plus a tooltip giving the name, an unknown-encryption note and a size string. Base
 * sizes are read once from the node sizes times ZenrodorApp.getRem() and kept in fields, and
 * changeIconSize multiplies those stored values by a zoom factor. createIcon fills the tile from
 * the data item, showSpinner and removeSpinner lay a busy indicator over the icon, and
 * showRenameInput swaps the name label for a text field until removeRenameInput commits it.
 */
package com.zenrodor.java.ui.controller.browser.browserItem;

import com.zenrodor.java.support.FileHelper;
import com.zenrodor.java.support.Platform2;
import com.zenrodor.java.support.StringUtils;
import com.zenrodor.java.ui.ZenrodorApp;
import com.zenrodor.java.ui.browser.item.BrowserItem;
import com.zenrodor.java.ui.controller.browser.IconBrowser;
import com.zenrodor.java.ui.controller.overview.OverviewController;
import com.zenrodor.java.ui.util.platform.UiResources;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class BrowserIconsController extends AbstractBrowserItem {

    @FXML AnchorPane rootAnchorPane;
    @FXML AnchorPane nameAnchorPane;
    @FXML VBox vBox;

    private ProgressIndicator progressIndicator;

    /**
     * Field initializers run after the superclass constructor returns, so icon must already be set
     * here; the height gets 6 extra pixels, e.g. a fit height of 64 with rem 1 gives 70.
     */
    private double iconFitWidth = icon.getFitWidth() * ZenrodorApp.getRem();
    private double badgeFitWidth;
    private double badgeFitHeight;
    private double iconFitHeight = icon.getFitHeight() * ZenrodorApp.getRem() + 6;
    /**
     * Base width of the name area, scaled by rem in the constructor and by the zoom ratio in
     * changeIconSize.
     */
    private double namewidth;

    /**
     * Constructor
     * 
     * @param dataItem  related file-/directory data
     * @param browser   reference to fileBrowser
     * @param controller    reference to overview main controller
     */
    public BrowserIconsController(final BrowserItem dataItem, final IconBrowser browser, final OverviewController controller) {
        super(dataItem, browser, controller, "/views/fileBrowser/browserItem/browserIconItem.fxml");

        // Badge and name base sizes are captured once, before any zoom, so later scaling never
        // compounds.
        badgeFitWidth = badgeIcon.getFitWidth() * ZenrodorApp.getRem();
        badgeFitHeight = badgeIcon.getFitHeight() * ZenrodorApp.getRem();
        namewidth = nameAnchorPane.getPrefWidth() * ZenrodorApp.getRem();

        // setup the progressPane
        AnchorPane.setLeftAnchor(progressPane, 0.0);
        // All four anchors make the progress pane cover the whole tile; the bar is sized to the
        // icon height and one pixel wider than the name area.
        AnchorPane.setTopAnchor(progressPane, 0.0);
        AnchorPane.setRightAnchor(progressPane, 0.0);
        AnchorPane.setBottomAnchor(progressPane, 0.0);

        rootAnchorPane.getChildren().add(progressPane);
        progressBar.setPrefHeight(iconFitHeight);
        progressBar.setPrefWidth(namewidth + 1);

        getBrowser().getBrowserViewModel();

        // The size line is added only for items larger than zero bytes, so items reporting size 0
        // get a tooltip with just the name and status lines.
        Platform2.runAsync(new Runnable() {
            @Override
            public void run() {
                String tooltipText = StringUtils.getString("LAB_Name_COLON") + " " + dataItem.getName();
                if (BrowserIconsController.this.dataItem.isUnknown()) {
                    tooltipText = tooltipText + "\n" + StringUtils.getString("MSG_UnknownEncryptStatus");
                }

                if (dataItem.getSize() > 0) {
                    tooltipText = tooltipText + "\n" + getFileSizeString();
                }

                Tooltip tooltip = new Tooltip(tooltipText);
                Tooltip.install(BrowserIconsController.this, tooltip);
            }
        });
    }

    /**
     * @return the localized file size label (needed by tooltip)
     */
    public String getFileSizeString() {
        // Units are binary and chosen from the size in KB: below 1024 KB prints KB, below 1024
        // times 1024 KB prints MB, anything larger prints GB.
        String size = StringUtils.getString("LAB_Size_COLON") + " ";
        double lengthInBytes = dataItem.getSize();

        // A size of zero or less returns only the label and a trailing space.
        if (lengthInBytes > 0) {
            // The division is floating point, so any positive size passes the first test: 1536
            // bytes prints 1.5 KB and 500 bytes prints 0.49 KB.
            if ((lengthInBytes / 1024) > 0 && (lengthInBytes / 1024) < 1024) {
                size += new DecimalFormat("#.##").format(lengthInBytes / 1024) + " KB";
            } else if ((lengthInBytes / 1024) >= 1024 && (lengthInBytes / 1024) < (1024 * 1024)) {
                // The value is rounded to 2 places with HALF_EVEN before formatting; 5242880 bytes
                // is 5120 KB and prints 5 MB because #.## drops trailing zeros, with the default
                // locale's decimal separator.
                BigDecimal inMb = new BigDecimal(lengthInBytes / 1024 / 1024).setScale(2, RoundingMode.HALF_EVEN);
                size += new DecimalFormat("#.##").format(inMb) + " MB";
            } else if ((lengthInBytes / 1024) >= (1024 * 1024)) {
                BigDecimal inGb = new BigDecimal(lengthInBytes / 1024 / 1024 / 1024).setScale(2, RoundingMode.HALF_EVEN);
                size += new DecimalFormat("#.##").format(inGb) + " GB";
            }

        }
        return size;
    }

    /**
     * @return the styles of the rootAnchorPane which is a root pane of the IconController.
     */
    @Override
    public ObservableList<String> getStyleClassPane() {
        // Selection styling lives on rootAnchorPane, which createIcon reaches through this method.
        return rootAnchorPane.getStyleClass();
    }

    @Override
    public void showSpinner() {
        // The icon is hidden and replaced by an indicator at 75 percent of the base icon size,
        // e.g. 48 by 52.5 for a 64 by 70 base.
        setDisable(true);
        icon.setVisible(false);
        progressIndicator = new ProgressIndicator();
        progressIndicator.setPrefWidth(iconFitWidth * 0.75);
        progressIndicator.setPrefHeight(iconFitHeight * 0.75);
        progressIndicator.getStyleClass().add("com.zenrodor.java.encryptedstorage.bc2.progress-indicator");

        // The centering HBox covers the tile except a 38 pixel strip at the bottom; removeSpinner
        // finds it again as the indicator's parent.
        HBox box = new HBox();
        rootAnchorPane.getChildren().add(box);
        AnchorPane.setLeftAnchor(box, 0.0);
        AnchorPane.setRightAnchor(box, 0.0);
        AnchorPane.setTopAnchor(box, 0.0);
        AnchorPane.setBottomAnchor(box, 38.0);
        box.setAlignment(Pos.CENTER);
        box.getChildren().add(progressIndicator);
        // Only the data flag is cleared here; the isSelected style class changes when createIcon
        // next runs.
        dataItem.setSelected(false);
    }

    @Override
    public void removeSpinner() {
        // The null check lets removeSpinner run when no spinner is shown, and clearing the field
        // stops changeIconSize from resizing a detached indicator.
        if (progressIndicator != null) {
            rootAnchorPane.getChildren().remove(progressIndicator.getParent());
            progressIndicator = null;
        }
        setDisable(false);
        icon.setVisible(true);
    }

    @Override
    public void showRenameInput() {
        getBrowser().setRenameOpen(true);
        getBrowser().setRenameItem(this);

        // Directories are never split, so a folder named my.docs is edited whole. For files,
        // report.pdf.bc shows report with extension .pdf.bc because the text before the final .bc
        // still holds a dot; a.bc has none and falls to the next branch, giving a with extension
        // .bc.
        if (name.getText().endsWith(".bc") && name.getText().substring(0, name.getText().length() - 3).contains(".") && !dataItem.isDirectory()) {
            String helper = name.getText().substring(0, name.getText().lastIndexOf("."));
            renameExtension = helper.substring(helper.lastIndexOf(".")) + ".bc";
            inputField = new TextField(helper.substring(0, helper.lastIndexOf(".")));
        } else if (name.getText().contains(".") && !dataItem.isDirectory()) {
            renameExtension = name.getText().substring(name.getText().lastIndexOf("."));
            inputField = new TextField(name.getText().substring(0, name.getText().lastIndexOf(".")));
        } else {
            renameExtension = null;
            inputField = new TextField(name.getText());
        }

        // style the rename items
        inputField.getStyleClass().add("renameField");
        // The binding keeps the field two pixels wider than the label's preferred width, and the
        // field takes the label's place in the VBox, which is removed rather than hidden.
        inputField.prefWidthProperty().bind(name.prefWidthProperty().add(2));
        VBox.setMargin(inputField, new Insets(0, 0, 0, 2));
        vBox.getChildren().add(inputField);
        vBox.getChildren().remove(name);
        // Focus, caret and selectAll leave the whole base name selected, so typing replaces it.
        inputField.requestFocus();
        inputField.positionCaret(0);
        inputField.selectAll();

        // ENTER: removeRenameInput() and performs the rename operation
        inputField.setOnKeyReleased(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent event) {
                // Only ENTER is consumed; other key releases continue to the field's parents.
                if (event.getCode().equals(KeyCode.ENTER)) {
                    removeRenameInput();
                    event.consume();
                }
            }
        });

        // disables rename clicks in the browser while the input is pressed
        inputField.setOnMousePressed(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                getBrowser().setRenameClickable(false);
                event.consume();
            }
        });

        // The click that ends a press in the field sets the flag back to true; consuming both
        // events keeps them from reaching the tile's own mouse handlers.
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
        // The typed base name, without renameExtension, goes to the superclass rename together
        // with overviewGroundPane before the field is taken out of the VBox.
        renameItem(inputField.getText(), overviewGroundPane);
        if (vBox.getChildren().contains(inputField)) {
            vBox.getChildren().remove(inputField);
        }
    }

    /**
     * ratio is a zoom factor applied to the stored base sizes, not the current ones, so ratio 1.5
     * on a base width of 64 gives 96 on every call. The bar height adds 6 pixels on top of
     * iconFitHeight, which already includes 6, and the indicator is resized only while a spinner
     * is shown.
     */
    public void changeIconSize(double ratio) {
        icon.setFitWidth(iconFitWidth * ratio);
        icon.setFitHeight(iconFitHeight * ratio);
        nameAnchorPane.setPrefWidth(namewidth * ratio);
        badgeIcon.setFitWidth(badgeFitWidth * ratio);
        badgeIcon.setFitHeight(badgeFitHeight * ratio);
        progressBar.setPrefWidth(namewidth * ratio);
        progressBar.setPrefHeight(iconFitHeight * ratio + 6);
        if (progressIndicator != null) {
            progressIndicator.setPrefWidth(iconFitWidth * ratio * 0.75);
            progressIndicator.setPrefHeight(iconFitHeight * ratio * 0.75);
        }
    }

    @Override
    public void createIcon() {
        String iconDirectory;
        if (Platform2.isMac()) {
            iconDirectory = "Filebrowser/Mac/";
        } else if (Platform2.isWindows()) {
            iconDirectory = "Filebrowser/Windows/";
        } else {
            // its linux
            iconDirectory = "Filebrowser/Linux/";
        }

        // set the badge icon by encryption status
        if (dataItem.isEncrypted()) {
            // Badges use the 128 pixel images at every zoom level; the fit sizes scale them to the
            // tile.
            badgeIcon.setImage(UiResources.getImage("drawable-hdpi/BadgeIconRect128x128.png"));
        } else if (dataItem.isUnknown()) {
            badgeIcon.setImage(UiResources.getImage("drawable-hdpi/unknown128x128.png"));
        } else {
            // unencrypted item
            badgeIcon.setImage(null);
        }

        // mark the item as selected
        if (dataItem.isSelected()) {
            // remove takes out only the first copy of isSelected, whereas add appends another one
            // on each call while selected.
            getStyleClassPane().add("isSelected");
        } else {
            getStyleClassPane().remove("isSelected");
        }

        if (dataItem.isDirectory()) {
            // There is no size subfolder here: folders use ic_mimetype_folder.png and files use
            // the base name from FileHelper.getMimeTypeIcon directly under the OS folder.
            icon.setImage(UiResources.getImage(iconDirectory + "ic_mimetype_folder.png"));
        } else {
            String imagePath = FileHelper.getMimeTypeIcon(dataItem.getName());
            icon.setImage(UiResources.getImage(iconDirectory + imagePath + ".png"));
        }

        name.setText(dataItem.getName());
    }

}
