package com.zenrodor.java.ui.controller.dialog;

import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.support.StringUtils;
import com.zenrodor.java.ui.util.enums.ButtonType;
import com.zenrodor.java.ui.util.platform.UiResources;

import javafx.animation.Interpolator;
import javafx.animation.RotateTransition;
import javafx.animation.Timeline;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.util.Duration;

/**
 * This class is used to initialize a new ProgressDialog object. A ProgressDialog is a simple progress indicator on the
 * center of your program.
 * <p>
 * A ProgressDialog object offers following methods:</p>
 * <ol>
 * <li>show()</li>
 * <li>hide()</li>
 * </ol>
 */
public class ProgressDialog extends Dialog {

	/**
	 * These Nodes are used to get the corresponding GUI elements.
	 */
	@FXML
	ImageView imageViewDialogBack, imageViewDialogFront;
	@FXML
	Pane parent;

	/**
	 * The images of the progress indicator.
	 */
	private String imageBack = "Spinner_Background_Green_128.png";
	private String imageFront = "Spinner_Foreground_Green_128.png";

	/**
	 * The token of the background operation belonging to this dialog.
	 */
	private CancellationToken token;

	/**
	 * The rotation animation of the progress indicator.
	 */
	private RotateTransition rotateTransition;

	/**
	 * The constructor initializes the GUI elements and adjusts them
	 * for the use. The pane is set to the 'parent'-Node for later
	 * operations. The right button text is switched corresponding to the mode.
	 * The animation is stopped when the dialog is hidden and
	 * started again when it is shown.
	 * 
	 * @param pane
	 * @param header
	 * @param subheader
	 * @param mode
	 */
	public ProgressDialog(Pane pane, String header, String subheader, ButtonType mode) {
		super(header, subheader, mode, null, null);
		this.parent = pane;
		switch (getMode()) {
		case CLOSE:
			this.buttonRight.setText(StringUtils.getString("LAB_Cancel"));
			break;
		default:
			break;
		}
		initAnimation();
	}

	/*
	 * Get/Set methods.
	 */
	public CancellationToken getToken() {
		return this.token;
	}

	public void setToken(CancellationToken tokenIn) {
		this.token = tokenIn;
	}

	@Override
	public void setImage(String image) {
		// no images implemented
	}

	/**
	 * The images are loaded and the animation is started. Used by the constructor.
	 */
	public void initAnimation() {
		this.imageViewDialogBack.setImage(UiResources.loadImage(imageBack));
		this.imageViewDialogFront.setImage(UiResources.loadImage(imageFront));
		rotateAnimation(this.imageViewDialogFront);
	}

	/**
	 * Animates the front image of the progress indicator.
	 * 
	 * @param toRotate
	 *            The node that has to be rotated (animation).
	 */
	private void rotateAnimation(Node toRotate) {
		this.rotateTransition = new RotateTransition(Duration.millis(4000), toRotate);
		rotateTransition.setByAngle(360);
		rotateTransition.setCycleCount(Timeline.INDEFINITE);
		rotateTransition.setInterpolator(Interpolator.LINEAR);
		rotateTransition.play();
	}

	/**
	 * Method for showing the dialog and disabling the 'parent'.
	 */
	public void show() {
		this.rotateTransition.play();
		this.dialogRoot.setVisible(true);
		this.parent.setDisable(true);
	}

	/**
	 * Method to hide the content of the dialog and enable the 'parent' again.
	 */
	public void hide() {
		if (this.parent.getChildren().contains(this)) {
			this.parent.getChildren().remove(this);
		}
		this.rotateTransition.stop();
		this.dialogRoot.setVisible(false);
		this.parent.setDisable(false);
	}
}
