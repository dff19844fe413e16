/*
 * Busy indicator that, as soon as it is built, spins its front image one full turn every 4000 ms
 * at constant speed, forever.
 */
package com.zenrodor.java.ui.extensions;

import com.zenrodor.java.ui.util.dialogs.FxmlLoader;

import javafx.animation.Animation;
import javafx.animation.Interpolator;
import javafx.animation.RotateTransition;
import javafx.fxml.FXML;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.util.Duration;

public class ZenrodorSpinner extends AnchorPane {

    private static final String fxmlPath = "/views/extensions/zenrodorSpinner.fxml";

    @FXML ImageView processFront;

    public ZenrodorSpinner() {
        FxmlLoader.load(fxmlPath, this);

        this.animateRotation();
    }

    private void animateRotation() {
        RotateTransition rt = new RotateTransition(Duration.millis(4000), this.processFront);
        rt.setByAngle(360);
        // INDEFINITE cycles with LINEAR interpolation repeat without pausing or easing, so the
        // rotation looks continuous.
        rt.setCycleCount(Animation.INDEFINITE);
        rt.setInterpolator(Interpolator.LINEAR);
        rt.play();
    }
}
