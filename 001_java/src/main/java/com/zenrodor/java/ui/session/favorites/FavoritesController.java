/*
 * Shows the user's favorite mobile locations in a table and handles opening, right-click menus and
 * removal for them. The constructor loads the FXML, wraps each entry from ZenrodorApp.FAVORITES()
 * in a FavoritesItem and installs icon and text cell factories, and the columns read their values
 * through the items' property methods. A row click handler opens an item on double click or places
 * a FavoritesItemContextMenu inside rootScrollPane on right click, and every click first removes
 * the menu shown before. FavoritesItem and the menu call back into getContainer,
 * removeFavoritesItem and removeFavoritesItemContextMenu, and refreshList rebuilds the shared
 * itemList from the favorites source.
 */
package com.zenrodor.java.ui.session.favorites;

import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.ui.ZenrodorApp;
import com.zenrodor.java.ui.lambdas.BrowserItem;
import com.zenrodor.java.ui.extensions.CustomScrollPane;
import com.zenrodor.java.ui.session.SessionContainer;
import com.zenrodor.java.ui.util.dialogs.FxmlLoader;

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

public class FavoritesController extends VBox {

	private static final String fxmlPath = "/views/session/favorites/favorites.fxml";

	@FXML
	CustomScrollPane rootScrollPane;

	@FXML
	TableView tableView;

	@FXML
	TableColumn provider;

	@FXML
	TableColumn encrypted;

	@FXML
	TableColumn type;

	@FXML
	TableColumn name;

	@FXML
	TableColumn size;

	@FXML
	TableColumn created;

	@FXML
	TableColumn lastAccessed;

	@FXML
	TableColumn lastModified;

	/**
	 * Session host that items use to switch to a location and to anchor popups.
	 */
	private SessionContainer container;
	/**
	 * The menu most recently shown; it stays set after the menu is detached, so a later removal
	 * finds it absent and does nothing.
	 */
	private FavoritesItemContextMenu itemContextMenu;

	/**
	 * Backing list of the table; removing or replacing entries here updates the rows.
	 */
	private ObservableList<FavoritesItem> itemList;

	public FavoritesController(SessionContainer container) {

		Logger.getInstance().info("favorites-controller constructor");

		// The @FXML fields are only filled by this load, so it must run before any column or pane
		// is used below.
		FxmlLoader.load(fxmlPath, this);
		this.container = container;

		// Each PropertyValueFactory calls the matching xxxProperty() method on FavoritesItem, e.g.
		// "provider" calls providerProperty(), which builds a fresh property from the wrapped
		// item.
		provider.setCellValueFactory(new PropertyValueFactory<FavoritesItem, String>("provider"));
		encrypted.setCellValueFactory(new PropertyValueFactory<FavoritesItem, String>("encrypted"));
		type.setCellValueFactory(new PropertyValueFactory<FavoritesItem, String>("type"));
		name.setCellValueFactory(new PropertyValueFactory<FavoritesItem, Object>("name"));
		size.setCellValueFactory(new PropertyValueFactory<FavoritesItem, Object>("size"));
		created.setCellValueFactory(new PropertyValueFactory<FavoritesItem, Object>("created"));
		lastAccessed.setCellValueFactory(new PropertyValueFactory<FavoritesItem, Object>("lastAccessed"));
		lastModified.setCellValueFactory(new PropertyValueFactory<FavoritesItem, Object>("lastModified"));

		itemList = FXCollections.observableArrayList();
		itemList.addAll(ZenrodorApp.FAVORITES().stream().map(item -> new FavoritesItem(this, item)).collect(Collectors.toList()));
		tableView.setItems(itemList);

		// Provider column: the cell value is an image path, shown as an icon scaled to 16 by 16
		// and centered.
		Callback<TableColumn, TableCell> providerCellFactory = new Callback<TableColumn, TableCell>() {
			@Override
			public TableCell call(TableColumn param) {
				TableCell<BrowserItem, String> cell = new TableCell<BrowserItem, String>() {

					@Override
					public void updateItem(String item, boolean empty) {
						super.updateItem(item, empty);
						ImageView imageview = new ImageView(FxmlLoader.getImage(item));
						imageview.setFitHeight(16);
						imageview.setFitWidth(16);
						this.setGraphic(imageview);
						this.setAlignment(Pos.CENTER);
					}
				};
				return cell;
			};
		};

		// The encrypted and type columns also turn the path into an icon but keep the image's own
		// size.
		Callback<TableColumn, TableCell> encryptedCellFactory = new Callback<TableColumn, TableCell>() {
			@Override
			public TableCell call(TableColumn param) {
				TableCell<BrowserItem, String> cell = new TableCell<BrowserItem, String>() {

					@Override
					public void updateItem(String item, boolean empty) {
						super.updateItem(item, empty);
						ImageView imageview = new ImageView(FxmlLoader.getImage(item));
						this.setGraphic(imageview);
						this.setAlignment(Pos.CENTER);
					}
				};
				return cell;
			};
		};

		Callback<TableColumn, TableCell> typeCellFactory = new Callback<TableColumn, TableCell>() {
			@Override
			public TableCell call(TableColumn param) {
				TableCell<BrowserItem, String> cell = new TableCell<BrowserItem, String>() {

					@Override
					public void updateItem(String item, boolean empty) {
						super.updateItem(item, empty);
						ImageView imageview = new ImageView(FxmlLoader.getImage(item));
						this.setGraphic(imageview);
						this.setAlignment(Pos.CENTER);
					}
				};
				return cell;
			};
		};

		// Text cell shared by the name, size and date columns: empty rows show no text, a null
		// value shows an empty string, and anything else shows its toString().
		Callback<TableColumn, TableCell> nameCellFactory = new Callback<TableColumn, TableCell>() {
			@Override
			public TableCell call(TableColumn param) {
				TableCell<BrowserItem, Object> cell = new TableCell<BrowserItem, Object>() {

					@Override
					public void updateItem(Object item, boolean empty) {
						super.updateItem(item, empty);
						this.setText(empty ? null : getString());
						this.setGraphic(null);
					}

					private String getString() {
						return getItem() == null ? "" : getItem().toString();
					}
				};
				return cell;
			};
		};

		provider.setCellFactory(providerCellFactory);
		encrypted.setCellFactory(encryptedCellFactory);
		type.setCellFactory(typeCellFactory);
		name.setCellFactory(nameCellFactory);
		size.setCellFactory(nameCellFactory);
		created.setCellFactory(nameCellFactory);
		lastAccessed.setCellFactory(nameCellFactory);
		lastModified.setCellFactory(nameCellFactory);

		tableView.setRowFactory(view -> {
			final TableRow<FavoritesItem> row = new TableRow<>();

			// The open menu is removed first, so any click on a row closes an earlier menu before
			// a new one may be shown.
			row.setOnMouseClicked(event -> {
				removeFavoritesItemContextMenu(itemContextMenu);

				// A click on the blank area below the last item clears the selection instead of
				// acting.
				if (row.isEmpty()) {
					tableView.getSelectionModel().clearSelection();
					return;
				}

				// The action targets the table's selected item, not the row's own item.
				FavoritesItem item = (FavoritesItem) tableView.getSelectionModel().getSelectedItem();
				if (item == null) {
					return;
				}
				// Click count is checked before the button, so a double click with either button
				// opens the item rather than showing the menu.
				if (event.getClickCount() > 1) {
					item.open();
				} else if (event.getButton() == MouseButton.SECONDARY) {
					showItemContextMenu(event, item);
				}
			});

			return row;
		});
	}

	SessionContainer getContainer() {
		return container;
	}

	/**
	 * Called by FavoritesItem.remove after the location is unflagged; returns false if the item
	 * was not in the list.
	 */
	boolean removeFavoritesItem(FavoritesItem item) {
		return itemList.remove(item);
	}

	void removeFavoritesItemContextMenu(FavoritesItemContextMenu itemContextMenu) {
		if (rootScrollPane.getChildren().contains(itemContextMenu)) {
			rootScrollPane.getChildren().remove(itemContextMenu);
		}
	}

	public void refreshList() {
		Logger.getInstance().info("favorites-controller refresh-list");
		itemList.clear();
		itemList.addAll(ZenrodorApp.FAVORITES().stream().map(item -> new FavoritesItem(this, item)).collect(Collectors.toList()));
	}

	/**
	 * Adds a new menu to rootScrollPane and places it next to the pointer, flipping it left or up
	 * when it would overflow. Example: pane width 400, click at x 350, menu width 120: 400 - 350 =
	 * 50 is at most 120, so layoutX becomes 230; a click at x 100 gives layoutX 101.
	 */
	private void showItemContextMenu(MouseEvent event, FavoritesItem item) {
		setItemContextMenu(new FavoritesItemContextMenu(this, item));
		FavoritesItemContextMenu contextMenu = getItemContextMenu();
		// Layout positions are in rootScrollPane's coordinates, so the scene position of the click
		// is converted first.
		Point2D point = rootScrollPane.sceneToLocal(event.getSceneX(), event.getSceneY());

		if (rootScrollPane.getWidth() - point.getX() <= contextMenu.getCustomWidth()) {
			contextMenu.setLayoutX(point.getX() - contextMenu.getCustomWidth());
		} else {
			contextMenu.setLayoutX(point.getX() + 1);
		}

		if (rootScrollPane.getHeight() - point.getY() <= contextMenu.getCustomHeight()) {
			contextMenu.setLayoutY(point.getY() - contextMenu.getCustomHeight());
		} else {
			contextMenu.setLayoutY(point.getY() + 1);
		}
	}

	private FavoritesItemContextMenu getItemContextMenu() {
		return itemContextMenu;
	}

	private void setItemContextMenu(FavoritesItemContextMenu itemContextMenu) {
		this.itemContextMenu = itemContextMenu;
		rootScrollPane.getChildren().add(itemContextMenu);
	}
}
