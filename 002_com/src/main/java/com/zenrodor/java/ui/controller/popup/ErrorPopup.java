/*
 * Shows an error-styled popup in the given parent as soon as it is constructed.
 */
package com.zenrodor.java.ui.controller.popup;

import javafx.scene.Node;

public class ErrorPopup extends BasePopup {
    private final String type = "error";

    public ErrorPopup(String header, String subheader, Node parentNode) {
        super(header, subheader, parentNode);
        this.init(this.type);
    }
}
