/*
 * Drives a detail file view: an FXML header row of six clickable AnchorPanes above a VBox of
 * BrowserDetailController rows inside a scroll pane. The constructor fills the header with labels
 * and sort handlers, then attaches width listeners so that each row column follows its header
 * cell. Row insertion, removal, property updates and clearing are deferred through
 * Platform2.runAsync, using the small task classes in this package. Width and icon-size changes
 * are applied to the rows at once. addItem blocks its calling thread until the header has a
 * laid-out width, and only then sizes the new row.
 */
package com.zenrodor.java.ui.controller.browser;

import com.zenrodor.java.mobilelocation.MobileLocation;
import com.zenrodor.java.support.Platform2;
import com.zenrodor.java.support.StringUtils;
import com.zenrodor.java.ui.ZenrodorApp;
import com.zenrodor.java.ui.AppContext;
import com.zenrodor.java.ui.browser.item.BrowserItem;
import com.zenrodor.java.ui.browser.item.ItemProperty;
import com.zenrodor.java.ui.controller.browser.browserItem.AbstractBrowserItem;
import com.zenrodor.java.ui.controller.browser.browserItem.BrowserDetailController;
import com.zenrodor.java.ui.controller.overview.OverviewController;
import com.zenrodor.java.ui.util.platform.UiResources;

import java.util.ArrayList;

import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * A {@link DetailBrowser} controls the DetailView
 */
public class DetailBrowser extends AbstractFileBrowser {
	/**
	 * Header cells injected from the FXML. Each one gets a sort handler in addHeader. The five
	 * cells other than encrypted also push their widths to the row columns through addListeners.
	 */
	@FXML
	AnchorPane encrypted, name, size, created, lastAccessed, lastModified;
	/**
	 * getContentPane returns this pane's own children list, and showIsEmpty adds its notice there,
	 * apart from the rows.
	 */
	@FXML
	CustomScrollPane scrollPane;
	/**
	 * Row container. The methods and tasks here cast every child to AbstractBrowserItem or
	 * BrowserDetailController, so only such rows may be added to it.
	 */
	@FXML
	VBox contentVBox;

	public AnchorPane getEncrypted() {
		return encrypted;
	}

	public DetailBrowser(AbstractFileBrowser otherBrowser,
			OverviewController overviewController,
			MobileLocation mobileLocation, AppContext appContext) {
		super(otherBrowser, overviewController, mobileLocation, appContext,
				"/views/fileBrowser/detailBrowser.fxml");
		addHeader();
		addListeners();
	}

	/**
	 * Collects, in display order, the rows whose data item reports itself selected. The list is
	 * empty when there are no rows or none is selected, and every child must be an
	 * AbstractBrowserItem.
	 */
	@Override
	public ArrayList<AbstractBrowserItem> getSelectedUiItems() {
		ArrayList<AbstractBrowserItem> items = new ArrayList<>();
		for (Node node : contentVBox.getChildren()) {
			AbstractBrowserItem browserItem = (AbstractBrowserItem) node;
			if (browserItem.getDataItem().isSelected()) {
				items.add(browserItem);
			}
		}

		return items;
	}

	@Override
	public CustomScrollPane getScrollPane() {
		return scrollPane;
	}

	/**
	 * Returns the scroll pane's own children, not the rows; getContentList gives the rows.
	 */
	@Override
	public ObservableList<Node> getContentPane() {
		return scrollPane.getChildren();
	}

	@Override
	public String getContentId() {
		return contentVBox.getId();
	}

	@Override
	public ObservableList<Node> getContentList() {
		return contentVBox.getChildren();
	}

	/**
	 * Reports the laid-out height of the row box, not the height of the scroll pane viewport.
	 */
	@Override
	public double getScrollHeight() {
		return contentVBox.getHeight();
	}

	/**
	 * Adds a new {@link BrowserItem} instance to the {@link DetailBrowser}
	 * 
	 * @param item
	 *            The {@link BrowserItem} instance.
	 */
	@Override
	public void addItem(String currentRootLocation, BrowserItem item, int index) {
		// The row is built and sized on the calling thread; only its insertion into the live VBox
		// is deferred.
		BrowserDetailController detailController = new BrowserDetailController(
				item, this, overviewController);

		// Header widths stay zero until layout has run. Waiting here makes the five resize calls
		// below get real widths instead of zero.
		waitForFxmlLoad();

		detailController.resizeName(name.getWidth());
		detailController.resizeSize(size.getWidth());
		detailController.resizeCreated(created.getWidth());
		detailController.resizeLastAccessed(lastAccessed.getWidth());
		detailController.resizeLastModified(lastModified.getWidth());

		// Deferred insert. The parent-id check drops the row if the displayed root changed before
		// the task ran, and the contains check prevents a duplicate. An index past the current
		// size adds nothing: with 3 rows, index 3 appends and index 4 is ignored.
		Platform2.runAsync(() -> {
			if (item.getMobileLocationItem().getParentId()
					.equals(currentRootLocation)
					&& !contentVBox.getChildren().contains(detailController)) {
				if (index <= contentVBox.getChildren().size()) {
					contentVBox.getChildren().add(index, detailController);
				}
			}
		});
	}

	/**
	 * Removes a {@link BrowserItem} instance from the {@link DetailBrowser}
	 * 
	 * @param item
	 *            The {@link BrowserItem} instance.
	 */
	@Override
	public void removeItem(BrowserItem item) {
		// Removal runs later, so the row may still be shown when this method returns.
		Platform2.runAsync(new RemoveItemTask(this, item));
	}

	/**
	 * Updates the {@link BrowserItem} property in the {@link DetailBrowser}
	 * 
	 * @param item
	 *            The {@link BrowserItem} instance.
	 * @param property
	 *            The {@link ItemProperty} instance.
	 */
	@Override
	public void updateItemProperty(BrowserItem item, ItemProperty property) {
		Platform2.runAsync(new UpdatePropertyTask(this, item, property));
	}

	/**
	 * If Folder is Empty this text will be shown
	 */
	public void showIsEmpty() {
		// A new notice is built only when the current emptyPane is not in the content pane, so
		// repeated calls add at most one notice.
		if (!getContentPane().contains(emptyPane)) {

			emptyPane = new AnchorPane();

			Label label = new Label(StringUtils.getString("LAB_FolderIsEmpty"));
			label.setAlignment(Pos.CENTER);
			// Binding the label width to the row box, together with centre alignment, keeps the
			// text centred as the view resizes.
			label.prefWidthProperty().bind(contentVBox.widthProperty());
			label.setLayoutY(30);

			emptyPane.getChildren().add(label);
			getContentPane().add(emptyPane);
		}

	}

	/**
	 * Adds a Header Row with Name, size, last accessed, last modified
	 */
	public void addHeader() {

		ImageView imageView = new ImageView(UiResources.getImage(
				"drawable-hdpi/BadgeIconRect16x16.png"));
		
		// Scales the 16-pixel badge by the app's rem factor; for example, a rem of 1.5 gives 24 by
		// 24.
		imageView.setFitWidth(16 * ZenrodorApp.getRem());
		imageView.setFitHeight(16 * ZenrodorApp.getRem());
		
		// Equal min and max widths pin the encrypted column to one more than the icon size, the
		// same rule changeIconSize applies later.
		encrypted.setMinWidth(overviewController.getIconSize() + 1);
		encrypted.setMaxWidth(overviewController.getIconSize() + 1);

		Label nameLabel = new Label(StringUtils.getString("LAB_Name"));
		Label sizeLabel = new Label(StringUtils.getString("LAB_Size"));
		Label createdlabel = new Label(StringUtils.getString("LAB_Created"));
		Label accessedlabel = new Label(
				StringUtils.getString("DESC_LastAccessed"));
		Label modifiedlabel = new Label(
				StringUtils.getString("DESC_LastModified"));

		imageView.getStyleClass().add("listDetailHeaderView");

		nameLabel.getStyleClass().add("listDetailHeaderText");
		sizeLabel.getStyleClass().add("listDetailHeaderText");
		createdlabel.getStyleClass().add("listDetailHeaderText");
		accessedlabel.getStyleClass().add("listDetailHeaderText");
		modifiedlabel.getStyleClass().add("listDetailHeaderText");
		
		// A click on each header cell calls the matching sortBy...Pressed method inherited from
		// the base browser.
		encrypted.setOnMouseClicked(new SortByEncryptedHandler(this));
		name.setOnMouseClicked(new SortByNameHandler(this));
		size.setOnMouseClicked(new SortBySizeHandler(this));
		created.setOnMouseClicked(new SortByCreatedHandler(this));        
		lastAccessed.setOnMouseClicked(new SortByAccessedHandler(this));
		lastModified.setOnMouseClicked(new SortByModifiedHandler(this));

		// The HBox is anchored to all four edges and centred, so the badge stays in the middle of
		// the encrypted cell at any width.
		HBox hBox = new HBox();
		encrypted.getChildren().add(hBox);
		hBox.getChildren().add(imageView);
		AnchorPane.setTopAnchor(hBox, 0d);
		AnchorPane.setBottomAnchor(hBox, 0d);
		AnchorPane.setRightAnchor(hBox, 0d);
		AnchorPane.setLeftAnchor(hBox, 0d);
		
		hBox.setAlignment(Pos.CENTER);

		name.getChildren().add(nameLabel);
		size.getChildren().add(sizeLabel);
		created.getChildren().add(createdlabel);
		lastAccessed.getChildren().add(accessedlabel);
		lastModified.getChildren().add(modifiedlabel);

	}

	/**
	 * Adds the Listeners for the Header in order to align the elements of the
	 * following rows with the header.
	 */
	public void addListeners() {
		// There are only five width listeners; rows get the encrypted column width through
		// changeIconSize instead.
		ChangeListener<Number> resizeNameListener = new ResizeNameListener(this);
		name.widthProperty().addListener(resizeNameListener);

		ChangeListener<Number> resizeSizeListener = new ResizeSizeListener(this);
		size.widthProperty().addListener(resizeSizeListener);

		ChangeListener<Number> resizeCreatedListener = new ResizeCreatedListener(this);
		created.widthProperty().addListener(resizeCreatedListener);

		ChangeListener<Number> resizeAccessedListener = new ResizeLastAccessedListener(this);
		lastAccessed.widthProperty().addListener(resizeAccessedListener);

		ChangeListener<Number> resizeModifiedListener = new ResizeLastModifiedListener(this);
		lastModified.widthProperty().addListener(resizeModifiedListener);
	}

	/**
	 * Stores the new icon size on the overview controller and pins the encrypted header to size +
	 * 1 (32 gives 33). It then resizes every row's icon directly on the calling thread, so every
	 * child must be a BrowserDetailController.
	 */
	public void changeIconSize(double size) {
		overviewController.setIconSize(size);
		encrypted.setMinWidth(size + 1);
		encrypted.setMaxWidth(size + 1);

		for (Node node : contentVBox.getChildren()) {
			BrowserDetailController browserItem = (BrowserDetailController) node;
			browserItem.changeIconSize(size);
		}
	}

	@Override
	public void onExit() {
	}

	@Override
	public void clear() {
		// Clearing is deferred like the other row changes, so the rows may still be present when
		// this method returns.
		Platform2.runAsync(new ClearTask(this));
	}

	/**
	 * Polls every 20 ms until the last header cell has a positive width, meaning layout has run.
	 * An interrupt is printed and the loop carries on. It must not be called on the thread that
	 * performs layout, because the width could then never change.
	 */
	public void waitForFxmlLoad() {
		while (lastModified.getWidth() <= 0) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void requestFocus() {

		scrollPane.requestFocus();
	}
}
