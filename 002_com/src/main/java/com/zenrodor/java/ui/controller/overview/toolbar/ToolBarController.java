package com.zenrodor.java.ui.controller.overview.toolbar;

import com.zenrodor.java.storage.events.MobileLocationEventBus;
import com.zenrodor.java.ui.eventbus.ViewModelEventBus;
import com.zenrodor.java.ui.controller.overview.UserMenu;
import com.zenrodor.java.ui.util.platform.UiResources;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;

/**
 * generates base of the toolbar
 *
 */
public class ToolBarController extends GridPane {
    @FXML
    BorderPane content;

    @FXML
    ColumnConstraints leftToolbar;

    @FXML
    GridPane toolBarRoot;

    private String fxmlpath = "/views/overview/toolBarContent/toolbarBase.fxml";

    private UserMenu menu;


    /**
     * The toolbar of 001's session window: it has no user menu, its sidebar sets the width of the
     * left part through setSidebarMargin.
     */
    public ToolBarController() {
        UiResources.loadView(this.fxmlpath, this);
    }

    public ToolBarController(UserMenu menu) {
        this.menu = menu;

        UiResources.loadView(this.fxmlpath, this);

        this.toolBarRoot.widthProperty().addListener(new ChangeListener<Number>() {
            public void changed(ObservableValue<? extends Number> observable, Number oldVal, Number newVal) {
                //change dimension of left toolbar according to size of users page
                if (menu.isCollapsed()) {
                    if ((double) newVal <= 800) {
                        setLeftToolbarWidth(0d);
                    } else {
                        setLeftToolbarWidth(57d);
                    }
                } else {
                    if ((double) newVal <= 800) {
                        setLeftToolbarWidth(0d);
                    } else {
                        setLeftToolbarWidth(250d);
                    }
                }
            }
        });
    }

    /**
     * Changes the toolbar content. Is used for swapping between
     * iconBrowserToolbarContent and detailBrowserToolbarContent
     *
     * @param toolbarContent new toolbar content; the previous one is unsubscribed from the event buses
     */
    public void setToolbarContent(Node toolbarContent) {
        if (this.content.getCenter() != null) {
            MobileLocationEventBus.getBus().unsubscribe(this.content.getCenter());
            ViewModelEventBus.getBus().unsubscribe(this.content.getCenter());
        }
        this.content.setCenter(toolbarContent);
    }

    /**
     * sets left side of toolbar to width
     *
     * @param width width of left toolbar
     */
    public void setSidebarMargin(double width) {
        setLeftToolbarWidth(width);
    }

    public void setLeftToolbarWidth(Double width) {
        this.leftToolbar.setMinWidth(width);
        this.leftToolbar.setMaxWidth(width);
    }

    public void requestFocus() {
    }
}
