/*
 * Hosts the session sidebar loaded from FXML, routes clicks on its items to the SessionContainer,
 * and toggles the menu between a wide and a narrow layout with staggered animations. A click on
 * the hide item starts hideMenu, which collapses or reveals each CollapsableMenu child, animates
 * the widths and then swaps the hide button image. animationCount is shared with the children: it
 * is set to the number of expected animations and drops through decreaseAnimationCount, and a new
 * toggle is ignored until it is back at zero.
 */
package com.zenrodor.java.ui.session.sidebar;

import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.ui.session.SessionContainer;
import com.zenrodor.java.ui.util.dialogs.FxmlLoader;
import com.zenrodor.java.ui.util.ui.CollapsableMenu;

import java.util.concurrent.atomic.AtomicInteger;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

public class SidebarController extends VBox {

    private static final String fxmlPath = "/views/session/sidebar/sidebar.fxml";

    private SessionContainer container;

    @FXML
    ScrollPane menuScrollPane;

    @FXML
    VBox menuRoot;

    @FXML
    AnchorPane hideButton;

    private boolean collapsed = false;
    private AtomicInteger animationCount = new AtomicInteger(0);
    private int menuItemDelay;

    private SidebarItem currentSelected;

    public SidebarController(SessionContainer container) {
        Logger.getLogger().info("sidebar-controller constructor");
        FxmlLoader.load(fxmlPath, this);
        this.container = container;
    }

    public SidebarItem getCurrentSelected() {
        return currentSelected;
    }

    /**
     * Unselects the previous item before selecting the new one; the argument must be non-null
     * because setSelected is called on it.
     */
    public void setCurrentSelected(SidebarItem currentSelected) {
        if (this.currentSelected != null) {
            this.currentSelected.setUnselected();
        }
        this.currentSelected = currentSelected;
        this.currentSelected.setSelected();
    }

    /**
     * HIDE and REFERRAL leave the selection unchanged; every other item becomes selected, and a
     * StorageSidebarItem is routed by its location whatever its type.
     */
    public void onElementClicked(SidebarItem sidebarItem) {
        if (sidebarItem.getType() == SidebarItem.Type.HIDE) {
            hideMenu();
        } else if (sidebarItem.getType() == SidebarItem.Type.REFERRAL) {
            container.switchToReferral();
        } else {
            setCurrentSelected(sidebarItem);
            if (sidebarItem instanceof StorageSidebarItem) {
                container.switchToMobileLocation(((StorageSidebarItem)sidebarItem).getMobileLocation());
            } else if (sidebarItem.getType() == SidebarItem.Type.ADD_STORAGE) {
                container.switchToAddStorage();
            } else if (sidebarItem.getType() == SidebarItem.Type.FAVORITES) {
                container.switchToFavorites();
            } else if (sidebarItem.getType() == SidebarItem.Type.RECENTS) {
                container.switchToRecents();
            } else if (sidebarItem.getType() == SidebarItem.Type.SETTINGS) {
                container.switchToSettings();
            }
        }
    }

    boolean isCollapsed() {
        return collapsed;
    }

    void decreaseAnimationCount() {
        animationCount.decrementAndGet();
    }

    /**
     * Counts one per top-level child, one more per SidebarItem inside each non-item child, plus
     * the hide button; one plain item and a group holding three items give 1 + (1 + 3) + 1 = 6.
     */
    private int getAnimationCount() {
        int size = 0;

        for (Node node: menuRoot.getChildren()) {
            if (!(node instanceof SidebarItem)) {
                SidebarGroup group = (SidebarGroup)node;
                for (Node n: group.getChildren()) {
                    if (n instanceof SidebarItem)
                        size += 1;
                }
            }
            size += 1;
        }
        size += 1; //hide button

        return size;
    }

    private void hideMenu() {
        // A non-zero count means animations from the previous toggle are still running, so the
        // click is dropped.
        if (animationCount.get() == 0) {
            animationCount.set(getAnimationCount());
            // Each reveal delay is captured when showMenuDelayed builds its KeyFrame, so children
            // appear in order; two groups of three items give delays of 30 and 150, ending at 270.
            menuItemDelay = 30;

            for (Node node : menuRoot.getChildren()) {
                if (node instanceof CollapsableMenu) {
                    if (collapsed) {
                        showMenuDelayed(node);
                    } else {
                        ((CollapsableMenu) node).collapseElement();
                    }
                }
                if (node instanceof SidebarGroup) {
                    SidebarGroup group = (SidebarGroup) node;
                    menuItemDelay += 30 * group.getElementsSize();
                }
                menuItemDelay += 30;
            }

            if (collapsed) {
                ((SidebarItem)hideButton.getChildren().get(0)).showElement();
            } else {
                ((SidebarItem)hideButton.getChildren().get(0)).collapseElement();
            }

            // scale runs before the flag flips, while its KeyFrame reads collapsed only when it
            // fires, after the flip.
            scale(500);
            collapsed = !collapsed;

            // Called after the flip, so a menu that is now expanded waits for the last staggered
            // reveal plus 100 ms.
            delayHideButton();
        }
    }

    private void showMenuDelayed(Node node) {
        Timeline timeline = new Timeline();
        KeyFrame keyFrame = new KeyFrame(Duration.millis(menuItemDelay));
        timeline.getKeyFrames().add(keyFrame);
        timeline.play();
        timeline.setOnFinished((ActionEvent event) -> ((CollapsableMenu) node).showElement());
    }

    private void delayHideButton() {
        Timeline timeline = new Timeline();
        KeyFrame keyFrame;
        if (!collapsed) {
            keyFrame = new KeyFrame(Duration.millis(
                    menuItemDelay+100));
        } else {
            keyFrame = new KeyFrame(Duration.millis(250));
        }
        timeline.getKeyFrames().add(keyFrame);
        timeline.play();
        timeline.setOnFinished((ActionEvent event) -> changeHideImage());
    }

    private void changeHideImage() {
        ((SidebarItem)hideButton.getChildren().get(0)).changeHideButton();
    }

    /**
     * With a 4 ms step and 500 ms, it runs 125 cycles of 1.6, moving 200 px in total: from 50 to
     * 250 when expanding, or from 250 to 50 when collapsing.
     */
    private void scale(double ms) {
        int counter = 4;
        if (collapsed) {
            menuRoot.setPrefWidth(50);
            menuScrollPane.setPrefWidth(50);
        } else {
            menuRoot.setPrefWidth(250);
            menuScrollPane.setPrefWidth(250);
        }
        Timeline timeline = new Timeline();
        timeline.setCycleCount((int) ms/counter);
        KeyFrame keyFrame = new KeyFrame(Duration.millis(counter), (ActionEvent event) -> {
            if(!collapsed) {
                menuRoot.setPrefWidth(menuRoot.getPrefWidth() + 1.6);
                menuScrollPane.setPrefWidth(menuScrollPane.getPrefWidth() + 1.6);
            } else {
                menuRoot.setPrefWidth(menuRoot.getPrefWidth() - 1.6);
                menuScrollPane.setPrefWidth(menuScrollPane.getPrefWidth() - 1.6);
            }
        }, new KeyValue[0]);
        timeline.getKeyFrames().add(keyFrame);
        timeline.play();
    }
}
