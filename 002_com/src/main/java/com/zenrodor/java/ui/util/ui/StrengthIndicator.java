/*
 * Five-segment password strength bar with a text label, built from FXML. setStrengthLevel scores
 * the password via Formatting.passwordStrength and, for each score from 0 to 100 in steps of 20,
 * resets every segment and the label to default styles and then colours the leading segments with
 * the class for that level. The number of filled segments grows with the score, so the bar fills
 * from the very weak end. Style classes are the only state, and resetStyleClasses keeps successive
 * calls from piling classes up.
 */
package com.zenrodor.java.ui.util.ui;

import com.zenrodor.java.support.StringUtils;
import com.zenrodor.java.ui.countries.Formatting;
import com.zenrodor.java.ui.util.platform.UiResources;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;

public class StrengthIndicator extends GridPane {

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

    private String fxmlpath = "/views/util/strengthIndicator.fxml";

    public StrengthIndicator() {

        UiResources.loadFxml(fxmlpath, this);

    }

    /**
     * Scores are expected as multiples of 20, with 0 and 20 both very weak with one segment; e.g.
     * 60 gives veryWeak, weak and good the "good" class and the LAB_Good label. Any other value
     * leaves the previous styling in place apart from the size class added next.
     */
    public void setStrengthLevel(String password) {

        int strength = Formatting.passwordStrength(password);

        // Added ahead of the switch; for a matched score resetStyleClasses clears it and adds it
        // again.
        strengthLabel.getStyleClass().add("fontSizeXXsmall");

        switch (strength) {
            case 0:
                strengthLabel.setText(StringUtils.getString("LAB_VeryWeak"));
                resetStyleClasses();
                strengthLabel.getStyleClass().add("veryWeakFont");
                veryWeak.getStyleClass().add("veryWeak");
                break;
            case 20:
                strengthLabel.setText(StringUtils.getString("LAB_VeryWeak"));
                resetStyleClasses();
                strengthLabel.getStyleClass().add("veryWeakFont");
                veryWeak.getStyleClass().add("veryWeak");
                break;
            case 40:
                strengthLabel.setText(StringUtils.getString("LAB_Weak"));
                resetStyleClasses();
                strengthLabel.getStyleClass().add("weakFont");
                veryWeak.getStyleClass().add("weak");
                weak.getStyleClass().add("weak");
                break;
            case 60:
                strengthLabel.setText(StringUtils.getString("LAB_Good"));
                resetStyleClasses();
                strengthLabel.getStyleClass().add("goodFont");
                veryWeak.getStyleClass().add("good");
                weak.getStyleClass().add("good");
                good.getStyleClass().add("good");
                break;
            case 80:
                strengthLabel.setText(StringUtils.getString("LAB_Strong"));
                resetStyleClasses();
                strengthLabel.getStyleClass().add("strongFont");
                veryWeak.getStyleClass().add("strong");
                weak.getStyleClass().add("strong");
                good.getStyleClass().add("strong");
                strong.getStyleClass().add("strong");
                break;
            case 100:
                strengthLabel.setText(StringUtils.getString("LAB_VeryStrong"));
                resetStyleClasses();
                strengthLabel.getStyleClass().add("veryStrongFont");
                veryWeak.getStyleClass().add("veryStrong");
                weak.getStyleClass().add("veryStrong");
                good.getStyleClass().add("veryStrong");
                strong.getStyleClass().add("veryStrong");
                veryStrong.getStyleClass().add("veryStrong");
                break;
        }
    }

    /**
     * Empties each node's class list by removing its own contents, then gives segments
     * "strengthDefault" and the label "strengthDefaultFont" plus the size class, so a level's
     * colours can be layered on top.
     */
    public void resetStyleClasses() {
        strengthLabel.getStyleClass().removeAll(strengthLabel.getStyleClass());
        strengthLabel.getStyleClass().add("strengthDefaultFont");

        veryWeak.getStyleClass().removeAll(veryWeak.getStyleClass());
        veryWeak.getStyleClass().add("strengthDefault");

        weak.getStyleClass().removeAll(weak.getStyleClass());
        weak.getStyleClass().add("strengthDefault");

        good.getStyleClass().removeAll(good.getStyleClass());
        good.getStyleClass().add("strengthDefault");

        strong.getStyleClass().removeAll(strong.getStyleClass());
        strong.getStyleClass().add("strengthDefault");

        veryStrong.getStyleClass().removeAll(veryStrong.getStyleClass());
        veryStrong.getStyleClass().add("strengthDefault");
        strengthLabel.getStyleClass().add("fontSizeXXsmall");
    }
}
