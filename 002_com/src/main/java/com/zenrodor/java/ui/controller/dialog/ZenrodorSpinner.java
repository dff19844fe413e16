package com.zenrodor.java.ui.controller.dialog;

import com.zenrodor.java.ui.util.platform.UiResources;

import javafx.animation.Interpolator;
import javafx.animation.RotateTransition;
import javafx.animation.Timeline;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.util.Duration;

/**
 * The spinner class provides a simple rotating progress indicator for any use.
 */
public class ZenrodorSpinner extends AnchorPane {

	/**
	 * The GUI elements of this class.
	 */
	@FXML
	ImageView processBack, processFront;

	/**
	 * The fxml source file.
	 */
	private String fxmlpath = "/views/util/process.fxml";

	/**
	 * The used images.
	 */
	private String imageBack = "Spinner_Background_Green_128.png";
	private String imageFront = "Spinner_Foreground_Green_128.png";

	/**
	 * The constructor creates an new object. After all the GUI elements are
	 * loaded, the images are initialized.
	 */
	public ZenrodorSpinner() {
		// Loads the GUI elements and sets them as the root of this class.
		UiResources.loadFxml(fxmlpath, this);

		// image processing
		initAnimation();
	}

	/**
	 * This method is used to initialize the spinner with its inner
	 * ImageViews.
	 */
	public void initAnimation() {
		processBack.setImage(UiResources.loadImage(imageBack));
		processFront.setImage(UiResources.loadImage(imageFront));
		rotateAnimation(processFront);
	}

	/**
	 * This method is used to animate the loading-circle. Any in-class-used-element
	 * can be selected as a parameter. In this case, only the foreground (front) is
	 * animated.
	 * 
	 * @param toRotate The node (element) to rotate.
	 */
	private void rotateAnimation(Node toRotate) {
		final RotateTransition rotateTransition = new RotateTransition(Duration.millis(4000), toRotate);
		rotateTransition.setByAngle(360);
		rotateTransition.setCycleCount(Timeline.INDEFINITE);
		rotateTransition.setInterpolator(Interpolator.LINEAR);
		rotateTransition.play();
	}

	/**
	 * Sets the width/height of the spinner images.
	 * 
	 * @param size The width/height of the spinner.
	 */
	public void setImageSize(double size){
		processBack.setFitHeight(size);
		processBack.setFitWidth(size);
		processFront.setFitHeight(size);
		processFront.setFitWidth(size);
	}
}
