/*
 * Builds the favorites window as a VBox that loads its FXML layout into itself and lists every
 * favorite from the app context in a table, one FavoritesUiItem per row. Each column reads its
 * value through a matching property method on FavoritesUiItem. The icon columns render that value
 * as an image path, and the remaining columns render it as text. Row clicks drive the behavior: a
 * double-click opens the item, and a single right-click adds a context menu to the root scroll
 * pane, placed so it stays inside the pane. The table's backing list is shared with the items,
 * which call removeFavoritesItem to drop their own row.
 */
package com.zenrodor.java.ui.controller.favorites;

import com.zenrodor.java.ui.AppContext;
import com.zenrodor.java.ui.browser.item.BrowserItem;
import com.zenrodor.java.ui.controller.browser.CustomScrollPane;
import com.zenrodor.java.ui.controller.favorites.contextMenu.FavoritesItemContextMenu;
import com.zenrodor.java.ui.controller.overview.OverviewController;
import com.zenrodor.java.ui.util.platform.UiResources;

import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

/**
 * Main controller for the favorites window.
 * 
 */
public class FavoritesController extends VBox {

	/**
	 * Items reach the overview through getOverviewController to swap file browsers and anchor
	 * popups.
	 */
	private OverviewController overviewController;
	private AppContext zenrodorApp;
	/**
	 * Classpath resource loaded with this instance as controller.
	 */
	private String fxmlPath = "/views/favorites/favoritesMainWindow.fxml";

	@FXML
	CustomScrollPane rootScrollPane;

	@FXML
	TableView tableView;
	@FXML
	TableColumn provider, encrypted, type, name, size, created,
			lastAccessed, lastModified;

	/**
	 * The one context menu currently attached to the root scroll pane, or null before the first
	 * right-click; it is replaced on each right-click.
	 */
	private FavoritesItemContextMenu itemContextMenu;
	/**
	 * Backing list of the table, so removing an element here also removes its row.
	 */
	private ObservableList<FavoritesUiItem> itemList;

	public FavoritesController(OverviewController overviewController,
			AppContext zenrodorApp) {

		// set up fxml and pass current controller instance
		this.overviewController = overviewController;
		this.zenrodorApp = zenrodorApp;
		// The @FXML fields used below are filled in by this load, so it has to run before any
		// column or table access.
		UiResources.loadFxml(fxmlPath,
				this);

		// set up mac specific menu
		overviewController.getMacMenuHelper().setFavoritesView(true);

		// PropertyValueFactory("provider") looks up providerProperty() on each FavoritesUiItem, so
		// each name here must match a property method there.
		provider.setCellValueFactory(new PropertyValueFactory("provider"));
		encrypted.setCellValueFactory(new PropertyValueFactory("encrypted"));
		type.setCellValueFactory(new PropertyValueFactory("type"));
		name.setCellValueFactory(new PropertyValueFactory("name"));
		size.setCellValueFactory(new PropertyValueFactory("size"));
		created.setCellValueFactory(new PropertyValueFactory("created"));
		lastAccessed.setCellValueFactory(new PropertyValueFactory(
				"lastAccessed"));
		lastModified
				.setCellValueFactory(new PropertyValueFactory("lastModified"));

		// receive favorites from app context, map to ui items
		itemList = FXCollections.observableArrayList();
		// The favorites are copied into the table list once here, so later changes to the app
		// context's collection do not show up in the table.
		itemList.addAll(zenrodorApp.FAVORITES().stream()
				.map(item -> new FavoritesUiItem(this, item))
				.collect(Collectors.toList()));

		// populate table with data
		tableView.setItems(itemList);

		// set cell factories for every column
		Callback cellFactoryIcon = new Callback<TableColumn, TableCell>() {
			@Override
			public TableCell call(TableColumn param) {
				TableCell<BrowserItem, String> cell = new TableCell<BrowserItem, String>() {
					@Override
					public void updateItem(String item, boolean empty) {
						super.updateItem(item, empty);
						ImageView image = new ImageView(
								UiResources.loadImage(item));
						image.setFitHeight(16D);
						image.setFitWidth(16D);
						setGraphic(image);
						setAlignment(Pos.CENTER);
					}
				};
				return cell;
			}
		};
		// Like the icon factory but keeps the image's own size; it is used for the encrypted and
		// type columns.
		Callback cellFactoryImage = new Callback<TableColumn, TableCell>() {
			@Override
			public TableCell call(TableColumn param) {
				TableCell<BrowserItem, String> cell = new TableCell<BrowserItem, String>() {
					@Override
					public void updateItem(String item, boolean empty) {
						super.updateItem(item, empty);
						ImageView image = new ImageView(
								UiResources.loadImage(item));
						setGraphic(image);
						setAlignment(Pos.CENTER);
					}
				};
				return cell;
			}
		};
		// Plain text cells for the name, size and date columns.
		Callback cellFactoryStandard = new Callback<TableColumn, TableCell>() {
			@Override
			public TableCell call(TableColumn param) {
				TableCell<BrowserItem, Object> cell = new TableCell<BrowserItem, Object>() {
					@Override
					public void updateItem(Object item, boolean empty) {
						super.updateItem(item, empty);
						// Empty rows show no text, and a null value shows "", so rows left over
						// from removed items do not keep stale text.
						setText(empty ? null : getString());
						setGraphic(null);
					}

					private String getString() {
						return getItem() == null ? "" : getItem().toString();
					}
				};
				return cell;
			}
		};

		provider.setCellFactory(cellFactoryIcon);
		encrypted.setCellFactory(cellFactoryImage);
		type.setCellFactory(cellFactoryImage);
		name.setCellFactory(cellFactoryStandard);
		size.setCellFactory(cellFactoryStandard);
		created.setCellFactory(cellFactoryStandard);
		lastAccessed.setCellFactory(cellFactoryStandard);
		lastModified.setCellFactory(cellFactoryStandard);

		// set row factory for the table
		tableView.setRowFactory(new Callback<TableView<FavoritesUiItem>, TableRow<FavoritesUiItem>>() {
			@Override
			public TableRow<FavoritesUiItem> call(TableView<FavoritesUiItem> item) {
				final TableRow<FavoritesUiItem> row = new TableRow<FavoritesUiItem>();
				// Every click first removes any open context menu, so at most one menu is attached
				// at a time.
				row.setOnMouseClicked(event -> {

					// close existing item context menu
					removeFavoritesItemContextMenu(itemContextMenu);

					if (!row.isEmpty()) {
						// The clicked row's data is read from the table's selection model rather
						// than from the row itself.
						FavoritesUiItem rowData = (FavoritesUiItem) tableView
								.getSelectionModel().getSelectedItem();
						if (rowData != null) {
							// A double-click opens the item whatever button was used; a single
							// right-click shows the menu; a single left-click only selects.
							if (event.getClickCount() > 1) {
								rowData.open();
							} else {
								if (event.getButton() == MouseButton.SECONDARY) {
									showItemContextMenu(event, rowData);
								}
							}
						}
					} else {
						// Clicking a blank row below the data clears the selection.
						tableView.getSelectionModel().clearSelection();
					}
				});

				return row;
			}
		});
	}

	public void showItemContextMenu(MouseEvent event,
			FavoritesUiItem item) {
		setItemContextMenu(new FavoritesItemContextMenu(this, item));

		// get context menu instance
		FavoritesItemContextMenu itemContextMenu = getItemContextMenu();
		// Scene coordinates are converted to the scroll pane's local space, because the menu is
		// laid out as a child of that pane.
		Point2D point = rootScrollPane.sceneToLocal(event.getSceneX(), event.getSceneY());

		// show contextMenu right from mouse (if possible)
		if (rootScrollPane.getWidth() - point.getX() <= itemContextMenu
				.getCustomWidth()) {
			// dont leave borders
			itemContextMenu
					.setLayoutX(point.getX() - itemContextMenu.getCustomWidth());
		} else {
			itemContextMenu.setLayoutX(point.getX() + 1);
		}

		// The vertical check works the same way, flipping the menu above the cursor when it would
		// run past the bottom edge.
		if (rootScrollPane.getHeight() - point.getY() <= itemContextMenu
				.getCustomHeight()) {
			// dont leave borders
			itemContextMenu
					.setLayoutY(point.getY() - itemContextMenu.getCustomHeight());
		} else {
			itemContextMenu.setLayoutY(point.getY() + 1);
		}
	}

	public FavoritesItemContextMenu getItemContextMenu() {
		return itemContextMenu;
	}

	/**
	 * This also adds the menu to the pane's children, so callers remove the previous menu first,
	 * as the row click handler does.
	 */
	public void setItemContextMenu(FavoritesItemContextMenu itemContextMenu) {
		this.itemContextMenu = itemContextMenu;
		rootScrollPane.getChildren().add(itemContextMenu);
	}

	/**
	 * Returns false when the item is not in the table.
	 */
	public boolean removeFavoritesItem(FavoritesUiItem item) {
		return itemList.remove(item);
	}

	public void removeFavoritesItemContextMenu(
			FavoritesItemContextMenu contextMenu) {
		// Before the first right-click this is called with null; the contains check then leaves
		// the children unchanged.
		if (rootScrollPane.getChildren().contains(contextMenu)) {
			rootScrollPane.getChildren().remove(contextMenu);
		}
	}

	public OverviewController getOverviewController() {
		return overviewController;
	}

	public AppContext getZenrodorApp() {
		return zenrodorApp;
	}
}
