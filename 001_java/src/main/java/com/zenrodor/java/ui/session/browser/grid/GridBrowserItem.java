/*
 * Shows one file browser entry as a grid tile. The constructor scales the icon, badge and name
 * sizes by the UI scaling factor and stores them as base sizes; changeItemSize multiplies those
 * bases by a zoom factor. drawItem refreshes the images, the selection style and the name from the
 * data item. showSpinner lays a disabled-state spinner over the tile, and removeSpinner takes it
 * away again.
 */
package com.zenrodor.java.ui.session.browser.grid;

import com.zenrodor.java.core.AppInfo;
import com.zenrodor.java.core.Localization;
import com.zenrodor.java.core.MimeTypes;
import com.zenrodor.java.ui.ZenrodorApp;
import com.zenrodor.java.ui.lambdas.BrowserItem;
import com.zenrodor.java.ui.session.browser.AbstractBrowserItem;
import com.zenrodor.java.ui.util.dialogs.FxmlLoader;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class GridBrowserItem extends AbstractBrowserItem {

	private static final String fxmlPath = "/views/session/browser/grid/gridBrowserItem.fxml";
	@FXML
	AnchorPane rootAnchorPane, nameAnchorPane;
	@FXML
	VBox vBox;

	private ProgressIndicator progressIndicator;

	/**
	 * These are the base sizes after UI scaling. changeItemSize always multiplies these, never the
	 * current sizes, so repeated zoom steps do not compound.
	 */
	private double iconFitWidth, badgeFitWidth, badgeFitHeight, iconFitHeight, namewidth;

	public GridBrowserItem(final GridBrowserController controller, final BrowserItem dataItem) {
		super(controller, dataItem, fxmlPath);
		final double scale = FxmlLoader.getScaleFactor(ZenrodorApp.APPLICATION_SETTINGS().getUiScaling());
		this.iconFitWidth = this.icon.getFitWidth() * scale;
		// Six pixels are added after scaling, so a 64-high icon at scale 1.5 gives 102.
		this.iconFitHeight = this.icon.getFitHeight() * scale + 6;
		this.badgeFitWidth = this.badgeIcon.getFitWidth() * scale;
		this.badgeFitHeight = this.badgeIcon.getFitHeight() * scale;
		this.namewidth = this.nameAnchorPane.getPrefWidth() * scale;
		// Anchoring all four sides makes the progress overlay stretch over the whole tile.
		AnchorPane.setLeftAnchor(this.progressPane, 0d);
		AnchorPane.setTopAnchor(this.progressPane, 0d);
		AnchorPane.setRightAnchor(this.progressPane, 0d);
		AnchorPane.setBottomAnchor(this.progressPane, 0d);
		this.rootAnchorPane.getChildren().add(this.progressPane);
		this.progressBar.setPrefHeight(this.iconFitHeight);
		this.progressBar.setPrefWidth(this.namewidth + 1);
		// The tooltip is built once here from the name, the unknown-status message and, for
		// positive sizes, the formatted size.
		String tooltipInfoString = Localization.getString("LAB_Name_COLON") + " " + dataItem.getName();
		if (dataItem.isUnknown()) {
			tooltipInfoString += "\n" + Localization.getString("MSG_UnknownEncryptStatus");
		}
		if (dataItem.getFileSize() > 0) {
			tooltipInfoString += "\n" + this.getFileSizeString();
		}
		Tooltip.install(this, new Tooltip(tooltipInfoString));
	}

	@Override
	public ObservableList<String> getStyleClassPane() {
		return this.rootAnchorPane.getStyleClass();
	}

	@Override
	public void showSpinner() {
		this.setDisable(true);
		this.icon.setVisible(false);
		// Removing the previous spinner's wrapper HBox first keeps repeated calls from stacking
		// spinners.
		if (this.progressIndicator != null) {
			this.rootAnchorPane.getChildren().remove(this.progressIndicator.getParent());
		}
		this.progressIndicator = new ProgressIndicator();
		// The spinner is sized to three quarters of the base icon box.
		this.progressIndicator.setPrefWidth(this.iconFitWidth * 0.75);
		this.progressIndicator.setPrefHeight(this.iconFitHeight * 0.75);
		this.progressIndicator.getStyleClass().add("com.zenrodor.java.encryptedstorage.bc2.progress-indicator");
		final HBox progressIndicator = new HBox();
		this.rootAnchorPane.getChildren().add(progressIndicator);
		AnchorPane.setLeftAnchor(progressIndicator, 0d);
		AnchorPane.setRightAnchor(progressIndicator, 0d);
		AnchorPane.setTopAnchor(progressIndicator, 0d);
		// The 38-pixel bottom inset leaves the lower strip uncovered, so the spinner centres over
		// the upper part of the tile.
		AnchorPane.setBottomAnchor(progressIndicator, 38d);
		progressIndicator.setAlignment(Pos.CENTER);
		progressIndicator.getChildren().add(this.progressIndicator);
	}

	@Override
	public void removeSpinner() {
		this.setDisable(false);
		this.icon.setVisible(true);
		if (this.progressIndicator != null) {
			// getParent is the wrapper HBox added in showSpinner, so this removes the whole
			// overlay. Clearing the field makes a second call do nothing beyond re-enabling the
			// item.
			this.rootAnchorPane.getChildren().remove(this.progressIndicator.getParent());
			this.progressIndicator = null;
		}
	}

	@Override
	public void changeItemSize(final double percentage) {
		// percentage is a factor, not a value out of 100: 0.5 halves a base icon width of 96 to
		// 48.
		this.icon.setFitWidth(this.iconFitWidth * percentage);
		this.icon.setFitHeight(this.iconFitHeight * percentage);
		this.nameAnchorPane.setPrefWidth(this.namewidth * percentage);
		this.badgeIcon.setFitWidth(this.badgeFitWidth * percentage);
		this.badgeIcon.setFitHeight(this.badgeFitHeight * percentage);
		this.progressBar.setPrefWidth(this.namewidth * percentage);
		this.progressBar.setPrefHeight(this.iconFitHeight * percentage + 6d);
		// A visible spinner is resized too, keeping its 0.75 ratio.
		if (this.progressIndicator != null) {
			this.progressIndicator.setPrefWidth(this.iconFitWidth * percentage * 0.75);
			this.progressIndicator.setPrefHeight(this.iconFitHeight * percentage * 0.75);
		}
	}

	@Override
	public void drawItem() {
		final String iconBasePath;
		// Icon sets are chosen per operating system; anything that is not Mac or Windows uses the
		// Linux set.
		if (AppInfo.isMac()) {
			iconBasePath = "Filebrowser/Mac/";
		} else if (AppInfo.isWindows()) {
			iconBasePath = "Filebrowser/Windows/";
		} else {
			iconBasePath = "Filebrowser/Linux/";
		}
		// Encrypted takes precedence over unknown. Otherwise the badge is cleared, so a badge from
		// an earlier draw does not remain.
		if (this.dataItem.isEncrypted()) {
			this.badgeIcon.setImage(FxmlLoader.loadImage("drawable-hdpi/BadgeIconRect128x128.png"));
		} else if (this.dataItem.isUnknown()) {
			this.badgeIcon.setImage(FxmlLoader.loadImage("drawable-hdpi/unknown128x128.png"));
		} else {
			this.badgeIcon.setImage(null);
		}
		if (this.dataItem.isSelected()) {
			// The contains check keeps the class from being added twice when drawItem runs
			// repeatedly.
			if (!this.getStyleClassPane().contains("isSelected")) {
				this.getStyleClassPane().add("isSelected");
			}
		} else {
			this.getStyleClassPane().remove("isSelected");
		}
		if (this.dataItem.isDirectory()) {
			this.icon.setImage(FxmlLoader.loadImage(iconBasePath + "ic_mimetype_folder.png"));
		} else {
			// Files get an icon whose name MimeTypes derives from the file name.
			final String mimeTypesString = MimeTypes.getIconName(this.dataItem.getName());
			this.icon.setImage(FxmlLoader.loadImage(iconBasePath + mimeTypesString + ".png"));
		}
		this.name.setText(this.dataItem.getName());
	}

	/**
	 * Formats the byte count with binary units. When the size is zero or negative, it returns only
	 * the label.
	 */
	private String getFileSizeString() {
		String sizeInString = Localization.getString("LAB_Size_COLON") + " ";

		double size = 0;
		if ((size = this.dataItem.getFileSize()) > 0) {
			// For positive sizes size/1024 is always above zero, so this branch takes everything
			// under 1 MiB: 1536 bytes gives 1.5 KB and 500 bytes gives 0.49 KB.
			if (size / 1024 > 0 && size / 1024 < 1024) {

				final double sizeInKilobytes = size / 1024;
				sizeInString += new DecimalFormat("#.##").format(sizeInKilobytes) + " KB";
			} else if (size / 1024 >= 1024 && size / 1024 < (1024 * 1024)) {

				size = size / (1024 * 1024);
				// Rounds to two places half-even before formatting; 5,242,880 bytes gives 5 MB.
				final BigDecimal bdSize = new BigDecimal(size).setScale(2, RoundingMode.HALF_EVEN);
				sizeInString += new DecimalFormat("#.##").format(bdSize) + " MB";
			} else if (size / 1024 >= (1024 * 1024)) {

				// Sizes from 1 GiB up land here with no larger unit: 3,221,225,472 bytes gives 3
				// GB.
				size = size / (1024 * 1024 * 1024);
				final BigDecimal bdSize = new BigDecimal(size).setScale(2, RoundingMode.HALF_EVEN);
				sizeInString += new DecimalFormat("#.##").format(bdSize) + " GB";
			}
		}
		return sizeInString;
	}
}
