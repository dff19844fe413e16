/*
 * Five-segment strength meter with a label, driven by a score from PasswordStrength.
 * setStrengthLevel scores the password, resets every segment and the label to their default style
 * classes, and then applies the class for the reached level to the label and to one to five
 * segments. It also sets the localized name of that level as the label text.
 */
package com.zenrodor.java.ui.extensions;

import com.zenrodor.java.core.Localization;
import com.zenrodor.java.ui.display.PasswordStrength;
import com.zenrodor.java.ui.util.dialogs.FxmlLoader;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;

public class PasswordStrengthIndicator extends GridPane {
    private static final String fxmlPath = "/views/extensions/passwordStrengthIndicator.fxml";

    @FXML
    Pane veryWeak;
    @FXML
    Pane weak;
    @FXML
    Pane good;
    @FXML
    Pane strong;
    @FXML
    Pane veryStrong;
    @FXML
    Label strengthLabel;

    public PasswordStrengthIndicator() {
        FxmlLoader.load(fxmlPath, this);
    }

    /**
     * Only scores of 0, 20, 40, 60, 80 and 100 change the display, and any other value leaves the
     * previous text and colours in place. For example, a score of 60 sets the LAB_Good text and
     * gives the first three segments the good class, while strong and veryStrong stay at
     * strengthDefault.
     */
    public void setStrengthLevel(String suggestedPassword) {
        int score = PasswordStrength.passwordStrength(suggestedPassword);
        this.strengthLabel.getStyleClass().add("fontSizeXXsmall");

        switch(score) {
            // Scores of 0 and 20 both count as very weak and colour only the first segment.
            case 0:
            case 20:
                this.strengthLabel.setText(Localization.getString("LAB_VeryWeak"));
                // Resetting comes before the level classes are added, so no classes from an
                // earlier call linger.
                this.resetStyleClasses();
                this.strengthLabel.getStyleClass().add("veryWeakFont");
                this.veryWeak.getStyleClass().add("veryWeak");
                break;
            case 40:
                this.strengthLabel.setText(Localization.getString("LAB_Weak"));
                this.resetStyleClasses();
                this.strengthLabel.getStyleClass().add("weakFont");
                this.veryWeak.getStyleClass().add("weak");
                this.weak.getStyleClass().add("weak");
                break;
            case 60:
                this.strengthLabel.setText(Localization.getString("LAB_Good"));
                this.resetStyleClasses();
                this.strengthLabel.getStyleClass().add("goodFont");
                this.veryWeak.getStyleClass().add("good");
                this.weak.getStyleClass().add("good");
                this.good.getStyleClass().add("good");
                break;
            case 80:
                this.strengthLabel.setText(Localization.getString("LAB_Strong"));
                this.resetStyleClasses();
                this.strengthLabel.getStyleClass().add("strongFont");
                this.veryWeak.getStyleClass().add("strong");
                this.weak.getStyleClass().add("strong");
                this.good.getStyleClass().add("strong");
                this.strong.getStyleClass().add("strong");
                break;
            case 100:
                this.strengthLabel.setText(Localization.getString("LAB_VeryStrong"));
                this.resetStyleClasses();
                this.strengthLabel.getStyleClass().add("veryStrongFont");
                this.veryWeak.getStyleClass().add("veryStrong");
                this.weak.getStyleClass().add("veryStrong");
                this.good.getStyleClass().add("veryStrong");
                this.strong.getStyleClass().add("veryStrong");
                this.veryStrong.getStyleClass().add("veryStrong");
                break;
        }
    }

    private void resetStyleClasses() {
        // Removing the list's own contents empties it, and each node then gets only its default
        // class.
        this.strengthLabel.getStyleClass().removeAll(this.strengthLabel.getStyleClass());
        this.strengthLabel.getStyleClass().add("strengthDefaultFont");
        this.veryWeak.getStyleClass().removeAll(this.veryWeak.getStyleClass());
        this.veryWeak.getStyleClass().add("strengthDefault");
        this.weak.getStyleClass().removeAll(this.weak.getStyleClass());
        this.weak.getStyleClass().add("strengthDefault");
        this.good.getStyleClass().removeAll(this.good.getStyleClass());
        this.good.getStyleClass().add("strengthDefault");
        this.strong.getStyleClass().removeAll(this.strong.getStyleClass());
        this.strong.getStyleClass().add("strengthDefault");
        this.veryStrong.getStyleClass().removeAll(this.veryStrong.getStyleClass());
        this.veryStrong.getStyleClass().add("strengthDefault");
        // The size class is added again because clearing the label's classes removed it.
        this.strengthLabel.getStyleClass().add("fontSizeXXsmall");
    }
}
