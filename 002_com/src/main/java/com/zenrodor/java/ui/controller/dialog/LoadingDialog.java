package com.zenrodor.java.ui.controller.dialog;

import com.zenrodor.java.ui.util.enums.ButtonType;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.ProgressBar;

/**
 * Creates a dialog with a loading bar. The dialog works like a small pop-up box. The dialog is fxml-readable. The following methods are offered:
 * <ul>
 * <li>setHeader()</li>
 * <li>setSubheader()</li>
 * <li>setMode(ButtonType mode)</li>
 * <li>getImage()</li>
 * <li>setImage(String image)</li>
 * <li>selectMode()</li>
 * <li>addContentList(List<Node> contentlist)</li>
 * <li>buttonPressedRight()</li>
 * <li>buttonPressedLeft().</li>
 * </ul>
 * Default is an OK and Cancel button. The following modes are offered:
 * <ul>
 * <li>OK_CANCEL</li>
 * <li>CLOSE</li>
 * <li>NONE</li>
 * <li>OK</li>
 * <li>YES_NO</li>
 * </ul>
 */
public class LoadingDialog extends Dialog {

    private String defaultBarStyle = "loading-bar";
    private ProgressBar bar;

    /**
     * Calls the parents constructor.
     *
     * @param header
     * @param subheader
     * @param mode
     */
    public LoadingDialog(String header, String subheader, ButtonType mode) {
        super(header, subheader, mode, null, null);
        this.bar = new ProgressBar();
        this.initLoading();
    }

    /**
     * Method to init the loading bar.
     */
    private void initLoading() {
        this.bar.setProgress(0);
        this.bar.setPrefWidth(10000);
        this.bar.getStyleClass().add(this.defaultBarStyle);
        List<Node> list = new ArrayList<>();
        list.add(this.bar);
        this.addContentList(list);
    }

    /**
     * Method to return the progress value.
     *
     * @return The progress as a double value from 0 to 1.
     */
    public double getLoading() {
        return this.bar.getProgress();
    }

    /**
     * Method to set the progress value.
     *
     * @param newProgress
     *         Set the new progress value from 0 to 1.
     */
    public void setLoading(double newProgress) {
        this.bar.setProgress(newProgress);
    }
}
