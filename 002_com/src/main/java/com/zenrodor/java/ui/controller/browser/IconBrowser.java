package com.zenrodor.java.ui.controller.browser;

import com.zenrodor.java.support.Platform2;
import com.zenrodor.java.mobilelocation.MobileLocation;
import com.zenrodor.java.ui.AppContext;
import com.zenrodor.java.ui.browser.item.BrowserItem;
import com.zenrodor.java.ui.browser.item.ItemProperty;
import com.zenrodor.java.ui.controller.browser.browserItem.AbstractBrowserItem;
import com.zenrodor.java.ui.controller.browser.browserItem.BrowserIconsController;
import com.zenrodor.java.ui.controller.overview.OverviewController;

import java.util.ArrayList;

import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.FlowPane;

/**
 * Browser that displays the content of any item as icons in a flow pane.
 * The pane holds a variable number of Objects, that are of a chosen subtype of AbstractBrowserItem
 */
public class IconBrowser extends AbstractFileBrowser {


    @FXML
    CustomScrollPane rootScrollPane;

    @FXML
    FlowPane flow;

    private double iconSize = 1.0;


    public IconBrowser(AbstractFileBrowser parentBrowser, OverviewController overviewController, MobileLocation mobileLocation, AppContext appContext) {
        super(parentBrowser, overviewController, mobileLocation, appContext, "/views/fileBrowser/iconBrowser.fxml");
    }


    @Override
    public ArrayList<AbstractBrowserItem> getSelectedUiItems() {
        ArrayList<AbstractBrowserItem> uiItems = new ArrayList<>();

        for(Node child : flow.getChildren()) {
            AbstractBrowserItem iconItem = (AbstractBrowserItem) child;

            if(iconItem.getDataItem().isSelected()) {
                uiItems.add(iconItem);
            }
        }
        return uiItems;
    }

    /**
     * Returns a pointer to the content, an abstract class can access to make some changes. Although use this only, if absolutely necessary!
     */
    @Override
    public ScrollPane getScrollPane() {
        return this.rootScrollPane;
    }

    /**
     * In order to make some GUI changes, the abstractclass has to give every required viewitem an access to root
     */
    @Override
    public ObservableList<Node> getContentPane() {
        return this.rootScrollPane.getChildren();
    }

    /**
     * Should return the fx:id of the component that holds the content
     */
    @Override
    public String getContentId() {
        return this.flow.getId();
    }

    /**
     * Should return the "children/content list" of the item that displays the content. (Returns flow.getChildren())
     */
    @Override
    public ObservableList<Node> getContentList() {
        return this.flow.getChildren();
    }

    /**
     * Should return the height of the item that displays the content
     */
    @Override
    public double getScrollHeight() {
        return flow.getHeight();
    }

    /* Methods that affect items */

    /**
     * Adds a new item at the given index, if it still belongs to the current parent
     * @param currentParentId id of the parent currently displayed
     * @param item the BrowserItem to add
     * @param index position in the flowpane
     */
    @Override
    public void addItem(final String currentParentId, final BrowserItem item, final int index) {
        final BrowserIconsController controller = new BrowserIconsController(item, this, overviewController);
        controller.changeIconSize(iconSize);
        Platform2.runAsync(new Runnable() {
            @Override
            public void run() {
                if (item.getMobileLocationItem().getParentId().equals(currentParentId)) {
                    if (!flow.getChildren().contains(controller) && index <= flow.getChildren().size()) {
                        flow.getChildren().add(index, controller);
                    }
                }
            }
        });
    }

    /**
     * Removes item from flowpane
     * @param item the BrowserItem to remove
     */
    @Override
    public void removeItem(final BrowserItem item) {
        Platform2.runAsync(new Runnable() {
            @Override
            public void run() {
                int iconsCount = flow.getChildren().size();

                for (int i = iconsCount - 1; i >= 0; i--) {
                    BrowserIconsController iconsFile = (BrowserIconsController) flow.getChildren().get(i);
                    BrowserItem currentItem = iconsFile.getDataItem();
                    if (currentItem.equals(item)) {
                        flow.getChildren().remove(i);
                    }
                }
            }
        });
    }

    /**
     * This method can modify items in the browser
     * @param item the BrowserItem that should be changed
     * @param property the property that should be changed in the BrowserItem
     */
    @Override
    public void updateItemProperty(final BrowserItem item, final ItemProperty property) {
        Platform2.runAsync(new Runnable() {
            @Override
            public void run() {
                for (Node child : flow.getChildren()) {
                    if (child instanceof BrowserIconsController == false) {
                        continue;
                    }
                    BrowserIconsController icon = (BrowserIconsController) child;

                    if (icon.getDataItem().equals(item) == false) {
                        continue;
                    }

                    switch (property) {
                        case SELECTED:
                            icon.setSelected(item.isSelected());
                            break;
                        case ENABLED:
                            icon.setDisable(!item.isEnabled());
                            break;
                        case CUT:
                            icon.setCut(item.isCut());
                            break;
                    }
                }
            }
        });
    }

    /**
     * Modifies the icon size
     * @param f the size of the icons
     */
    public void changeIconSize(final double f) {
        this.iconSize = f;
        Platform2.runAsync(new Runnable() {
            @Override
            public void run() {
                for (Node child : flow.getChildren()) {
                    BrowserIconsController icon = (BrowserIconsController) child;
                    icon.changeIconSize(f);
                }
            }
        });
    }


    @Override
    public void onExit() {
    }
    @Override
    public void clear() {
        Platform2.runAsync(new Runnable() {
            @Override
            public void run() {
                flow.getChildren().clear();
            }
        });
    }
}
