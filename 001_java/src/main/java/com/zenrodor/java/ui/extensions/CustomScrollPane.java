/*
 * ScrollPane whose getChildren is public instead of protected, so code outside the class can reach
 * its child nodes.
 */
package com.zenrodor.java.ui.extensions;

import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;

public class CustomScrollPane extends ScrollPane {

    @Override
    public ObservableList<Node> getChildren() {
        return super.getChildren();
    }

}
