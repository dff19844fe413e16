/*
 * Key-file step of local account setup: a confirmation checkbox gates the open and create buttons,
 * and one FileChooser limited to .bckey files either opens an existing key file and returns to
 * sign-in with its path, or picks a save location and moves on to the password screen.
 */
package com.zenrodor.java.ui.controller.account.localAccount;

import com.zenrodor.java.support.StringUtils;
import com.zenrodor.java.ui.controller.account.MainViewController;
import com.zenrodor.java.ui.util.platform.UiResources;

import java.io.File;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

public class KeyFileDialog extends AnchorPane {

	@FXML
	ImageView backImage;
	@FXML
	CheckBox confirmCheckBox;
	@FXML
	Button nextButton;
	@FXML
	Button selectButton;

	private String fxmlpath = "/views/account/localAccount/keyFileDialog.fxml";

	private MainViewController parent;
	private FileChooser fileChooser;

	public KeyFileDialog(MainViewController parent) {
		// The chooser is created once and reused for both open and save, so each handler sets its
		// own title before showing it.
		this.fileChooser = new FileChooser();

		UiResources.loadFxml(fxmlpath, this);
		this.parent = parent;

		backImage.setImage(UiResources.loadImage("back.png"));

		this.fileChooser.getExtensionFilters().add(
				new FileChooser.ExtensionFilter(StringUtils.getString("LAB_ZenrodorKeyfiles"), "*.bckey"));
	}

	public void checkBoxPressed() {
		// Both buttons follow the checkbox, so unchecking it disables them again.
		nextButton.setDisable(!confirmCheckBox.isSelected());
		selectButton.setDisable(!confirmCheckBox.isSelected());
	}

	public void backPressed() {
		parent.showAccountTypeOverview();
	}

	public void openPressed() {
		fileChooser.setTitle(StringUtils.getString("LAB_OpenKeyFile"));
		File openFile = fileChooser.showOpenDialog(new Stage());
		if (openFile != null) {
			parent.showSignIn(null, openFile.getAbsolutePath(), null);
		}
	}

	/**
	 * When the save button has been clicked, the user is asked where he wants to
	 * store the .bckey file
	 */
	public void savePressed() {
		fileChooser.setTitle(StringUtils.getString("LAB_CreateKeyFile"));
		fileChooser.setInitialFileName(StringUtils.getString("LAB_KeyFile"));
		File file = fileChooser
				.showSaveDialog(new Stage());
		// Appends the extension when the chosen name lacks it, e.g. keys becomes keys.bckey; a
		// cancelled dialog returns null and nothing happens.
		if (file != null && !file.getName().endsWith(".bckey")) {
			file = new File(file.getAbsolutePath() + ".bckey");
		}
		if (file != null) {
				parent.showSetKeyFilePasswordDialog(file.getAbsolutePath());
		}
	}
}
