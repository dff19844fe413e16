/*
 * Shows browser items as rows in a vertical list, under a header row of clickable column panes
 * (encrypted, name, size, created, last accessed, last modified). setAll rebuilds or reconciles
 * the rows: it builds new rows on the IO scheduler and inserts them on the main scheduler, then
 * reconciles against the given items again once the stream completes. Each row's column widths
 * follow the header panes. New rows are sized with resizeItem, and header width listeners resize
 * existing rows. addItem, removeItem, updateItemProperty and clear change the row list directly,
 * matching rows to data items with equals.
 */
package com.zenrodor.java.ui.session.browser.list;

import com.zenrodor.java.core.AppInfo;
import com.zenrodor.java.core.Localization;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.common.collection.Member;
import com.zenrodor.java.mobile.MobileLocation;
import com.zenrodor.java.ui.ZenrodorApp;
import com.zenrodor.java.ui.lambdas.BrowserItem;
import com.zenrodor.java.ui.lambdas.ItemListController;
import com.zenrodor.java.ui.lambdas.ItemChange;
import com.zenrodor.java.ui.lambdas.ListItem;
import com.zenrodor.java.ui.extensions.CustomScrollPane;
import com.zenrodor.java.ui.session.SessionContainer;
import com.zenrodor.java.ui.session.browser.AbstractBrowserController;
import com.zenrodor.java.ui.session.browser.AbstractBrowserItem;
import com.zenrodor.java.ui.util.dialogs.FxmlLoader;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class ListBrowserController extends AbstractBrowserController {

    private static final String fxmlPath = "/views/session/browser/list/listBrowser.fxml";

    @FXML
    AnchorPane encryptedHeader;

    @FXML
    AnchorPane nameHeader;

    @FXML
    AnchorPane sizeHeader;

    @FXML
    AnchorPane createdHeader;

    @FXML
    AnchorPane lastAccessedHeader;

    @FXML
    AnchorPane lastModifiedHeader;

    @FXML
    CustomScrollPane rootPane;

    @FXML
    VBox list;

    /**
     * Row height handed to rows; the default of 32 matches the initial encrypted header width of
     * 33 (32 + 1) set in initHeader.
     */
    private int itemSize = 32;

    public ListBrowserController(SessionContainer sessionContainer, MobileLocation mobileLocation) {
        super(sessionContainer, mobileLocation, fxmlPath);
        this.initHeader();
    }

    public ListBrowserController(SessionContainer sessionContainer, ItemListController itemListController) {
        super(sessionContainer, itemListController, fxmlPath);
        this.initHeader();
    }

    int getItemSize() {
        return this.itemSize;
    }

    /**
     * Selection is read from each row's data item, not from the row itself. Every child is cast,
     * so the list must hold only AbstractBrowserItem nodes.
     */
    @Override
    public ArrayList<AbstractBrowserItem> getSelectedUiItems() {
        return this.list.getChildren().stream() //
                .map(child -> (AbstractBrowserItem) child) //
                .filter(item -> item.getDataItem().isSelected()) //
                .collect(Collectors.toCollection(ArrayList<AbstractBrowserItem>::new));
    }

    @Override
    public CustomScrollPane getRootPane() {
        return this.rootPane;
    }

    @Override
    public ObservableList<Node> getContentPane() {
        return this.rootPane.getChildren();
    }

    @Override
    public String getContentId() {
        return this.list.getId();
    }

    @Override
    public ObservableList<Node> getItemList() {
        return this.list.getChildren();
    }

    @Override
    public double getScrollHeight() {
        return this.list.getHeight();
    }

    /**
     * Disposing any running build first keeps rows from an older call from being inserted
     * alongside this call's rows.
     */
    @Override
    public void setAll(List<ListItem> items, boolean update, boolean finishChanges) {
        if (this.currentSetAllProgress != null) {
            this.currentSetAllProgress.dispose();
        }

        // A full update drops every row after unsubscribing it, so all rows are rebuilt. Otherwise
        // diff removes rows whose data item is gone and refreshes the rest before new rows are
        // built.
        if (update) {
            for (Node node : this.list.getChildren()) {
                ((ListBrowserItem) node).unsubscribeFromEvents();
            }
            this.list.getChildren().clear();
        }
        else {
            this.diff(items);
        }

        // Rows are created and sized off the main thread, each paired with its position in items.
        // indexOf returns the first equal entry, so duplicate items share the same index.
        this.currentSetAllProgress = Observable.<Member<ListBrowserItem, Integer>>create(emitter -> {
            for (ListItem item : items) {
                ListBrowserItem listItem = new ListBrowserItem(this, (BrowserItem) item);
                this.resizeItem(listItem);
                emitter.onNext(new Member<>(listItem, items.indexOf(item)));
            }
            emitter.onComplete();
        }).subscribeOn(AppInfo.getIoScheduler()) //
                .observeOn(AppInfo.getMainScheduler()).subscribe(member -> {
                    // Runs on the main scheduler. A row is inserted only if its index is within
                    // the current child count: with 2 rows present, a member for index 5 is
                    // skipped (5 > 2), while index 2 is appended.
                    if (!this.list.getChildren().contains(member.getMember1()) && member.getMember2() <= this.list.getChildren().size()) {
                        this.list.getChildren().add(member.getMember2(), member.getMember1());
                    }
                }, t -> Logger.getInstance().error("grid-browser-controller set-all", t), () -> {
                    // The second diff reconciles rows added during the build against items,
                    // removing rows whose data item is absent and refreshing the others.
                    this.diff(items);
                    this.currentSetAllProgress = null;
                    this.getToolbarContent().refreshInfobar();
                    if (finishChanges) {
                        this.getToolbarContent().hideBrowsingProgress();
                    }
                });
    }

    private void diff(List<ListItem> items) {
        // a copy: removeItem takes rows out of the list while it is walked
        new ArrayList<>(this.list.getChildren()).stream() //
                .filter(child -> child instanceof ListBrowserItem) //
                .map(child -> (ListBrowserItem) child) //
                .forEach(item -> {
                    // Matching uses equals on data items. The row is then refreshed with the
                    // instance held in items, which may be a different but equal object.
                    if (!items.contains(item.getDataItem())) {
                        this.removeItem(item.getDataItem());
                    }
                    else {
                        item.refreshDataItem((BrowserItem) items.get(items.indexOf(item.getDataItem())));
                    }
                });
    }

    /**
     * The row is built and sized on the calling thread.
     */
    @Override
    public void addItem(BrowserItem item, int index) {
        ListBrowserItem listItem = new ListBrowserItem(this, item);
        this.resizeItem(listItem);
        // An index beyond the current row count, for example 7 with 3 rows, silently drops the
        // row.
        if (!this.list.getChildren().contains(listItem) && index <= this.list.getChildren().size()) {
            this.list.getChildren().add(index, listItem);
        }
    }

    @Override
    public void removeItem(BrowserItem item) {
        // Walking from the end keeps removal by index from shifting rows not yet visited. Every
        // equal row is removed, not just the first.
        for (int i = this.list.getChildren().size() - 1; i >= 0; i--) {
            ListBrowserItem listItem = (ListBrowserItem) this.list.getChildren().get(i);
            if (listItem.getDataItem().equals(item)) {
                listItem.unsubscribeFromEvents();
                this.list.getChildren().remove(i);
            }
        }
    }

    /**
     * Every row whose data item equals item is updated from the item's current flag.
     */
    @Override
    public void updateItemProperty(BrowserItem item, ItemChange property) {
        for (Node node : this.list.getChildren()) {
            ListBrowserItem listItem = (ListBrowserItem) node;
            if (listItem.getDataItem().equals(item)) {
                // ItemChange values without a case leave the row unchanged.
                switch (property) {
                    case SELECTED:
                        listItem.setSelected(item.isSelected());
                        break;

                    case CUT:
                        listItem.setCut(item.isCut());
                        break;

                    case ENABLED:
                        listItem.setDisable(!item.isEnabled());
                        break;
                }
            }
        }
    }

    @Override
    public void changeItemSize(double size) {
        // The fraction is truncated: a size of 40.7 becomes 40, and the encrypted header becomes
        // 41 wide.
        this.itemSize = (int) size;
        this.encryptedHeader.setMinWidth(this.itemSize + 1);
        this.encryptedHeader.setMaxWidth(this.itemSize + 1);
        // Only existing rows are resized here; rows built later read itemSize through getItemSize.
        for (Node node : this.list.getChildren()) {
            ((ListBrowserItem) node).changeItemSize(this.itemSize);
        }
    }

    @Override
    public void clear() {
        // Disposing the pending build keeps queued rows from being added back after the list is
        // emptied.
        if (this.currentSetAllProgress != null) {
            this.currentSetAllProgress.dispose();
        }

        for (Node node : this.list.getChildren()) {
            ((ListBrowserItem) node).unsubscribeFromEvents();
        }
        this.list.getChildren().clear();
    }

    @Override
    public void requestFocus() {
        this.rootPane.requestFocus();
    }

    /**
     * Gives a new row the current header widths. Later header width changes reach rows through the
     * listeners set up in initHeader.
     */
    private void resizeItem(ListBrowserItem item) {
        item.resizeName(this.nameHeader.getWidth());
        item.resizeSize(this.sizeHeader.getWidth());
        item.resizeCreated(this.createdHeader.getWidth());
        item.resizeLastAccessed(this.lastAccessedHeader.getWidth());
        item.resizeLastModified(this.lastModifiedHeader.getWidth());
    }

    private void initHeader() {
        // The UI scaling setting sizes the lock icon: with a factor of 1.5 the 16 pixel icon is
        // shown at 24 by 24.
        double scaleFactor = FxmlLoader.getScaleFactor(ZenrodorApp.APPLICATION_SETTINGS().getUiScaling());

        ImageView lockIcon = new ImageView(FxmlLoader.loadImage("drawable-hdpi/BadgeIconRect16x16.png"));
        lockIcon.setFitWidth(scaleFactor * 16.0);
        lockIcon.setFitHeight(scaleFactor * 16.0);

        // Fixed at 33 so the column matches the default row height of 32 plus one; changeItemSize
        // keeps it at itemSize + 1.
        this.encryptedHeader.setMinWidth(33.0);
        this.encryptedHeader.setMaxWidth(33.0);

        Label nameLabel = new Label(Localization.getString("LAB_Name"));
        Label sizeLabel = new Label(Localization.getString("LAB_Size"));
        Label createdLabel = new Label(Localization.getString("LAB_Created"));
        Label lastAccessedLabel = new Label(Localization.getString("DESC_LastAccessed"));
        Label lastModifiedLabel = new Label(Localization.getString("DESC_LastModified"));

        lockIcon.getStyleClass().add("listDetailHeaderView");
        nameLabel.getStyleClass().add("listDetailHeaderText");
        sizeLabel.getStyleClass().add("listDetailHeaderText");
        createdLabel.getStyleClass().add("listDetailHeaderText");
        lastAccessedLabel.getStyleClass().add("listDetailHeaderText");
        lastModifiedLabel.getStyleClass().add("listDetailHeaderText");

        // Each header click forwards to a sort handler.
        this.encryptedHeader.setOnMouseClicked(event -> this.sortByEncryptedPressed());
        this.nameHeader.setOnMouseClicked(event -> this.sortByNamePressed());
        this.sizeHeader.setOnMouseClicked(event -> this.sortBySizePressed());
        this.createdHeader.setOnMouseClicked(event -> this.sortByCreatedPressed());
        this.lastAccessedHeader.setOnMouseClicked(event -> this.sortByAccessedPressed());
        this.lastModifiedHeader.setOnMouseClicked(event -> this.sortByModifiedPressed());

        HBox background = new HBox();
        this.encryptedHeader.getChildren().add(background);
        background.getChildren().add(lockIcon);

        // Anchoring the box to all four sides makes it fill the header, so the centered icon stays
        // centered in the column.
        AnchorPane.setTopAnchor(background, 0d);
        AnchorPane.setBottomAnchor(background, 0d);
        AnchorPane.setRightAnchor(background, 0d);
        AnchorPane.setLeftAnchor(background, 0d);
        background.setAlignment(Pos.CENTER);

        this.nameHeader.getChildren().add(nameLabel);
        this.sizeHeader.getChildren().add(sizeLabel);
        this.createdHeader.getChildren().add(createdLabel);
        this.lastAccessedHeader.getChildren().add(lastAccessedLabel);
        this.lastModifiedHeader.getChildren().add(lastModifiedLabel);

        // Header width changes are pushed to every current row. newValue is cast to Double, so
        // each child must be a ListBrowserItem.
        this.nameHeader.widthProperty().addListener((observable, oldValue, newValue) -> {
            for (Node child : this.list.getChildren()) {
                ((ListBrowserItem) child).resizeName((Double) newValue);
            }
        });

        // Same propagation for the size column.
        this.sizeHeader.widthProperty().addListener((observable, oldValue, newValue) -> {
            for (Node child : this.list.getChildren()) {
                ((ListBrowserItem) child).resizeSize((Double) newValue);
            }
        });

        // Same propagation for the created column.
        this.createdHeader.widthProperty().addListener((observable, oldValue, newValue) -> {
            for (Node child : this.list.getChildren()) {
                ((ListBrowserItem) child).resizeCreated((Double) newValue);
            }
        });

        // Same propagation for the last accessed column.
        this.lastAccessedHeader.widthProperty().addListener((observable, oldValue, newValue) -> {
            for (Node child : this.list.getChildren()) {
                ((ListBrowserItem) child).resizeLastAccessed((Double) newValue);
            }
        });

        // Same propagation for the last modified column.
        this.lastModifiedHeader.widthProperty().addListener((observable, oldValue, newValue) -> {
            for (Node child : this.list.getChildren()) {
                ((ListBrowserItem) child).resizeLastModified((Double) newValue);
            }
        });
    }
}
