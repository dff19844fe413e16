/*
 * Shows a right-click menu for one favorites entry, loaded from an FXML view and filled with the
 * entry's display name and two icons. Clicking open or remove acts on the wrapped item, then asks
 * the owning controller to take this menu away. The sizing getters give the caller the menu's
 * height and width.
 */
package com.zenrodor.java.ui.controller.favorites.contextMenu;

import com.zenrodor.java.ui.ZenrodorApp;
import com.zenrodor.java.ui.controller.favorites.FavoritesController;
import com.zenrodor.java.ui.controller.favorites.FavoritesUiItem;
import com.zenrodor.java.ui.util.platform.UiResources;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;

/** 
 * @Description  Favorites item right-click context menu
 */
public class FavoritesItemContextMenu extends AnchorPane {

	@FXML VBox menu;
	@FXML Label fileName;
	@FXML ImageView openView;
	@FXML ImageView removeView;
	
	private String fxmlpath = "/views/favorites/contextMenu/favoritesItemContextMenu.fxml";
	private FavoritesController controller;
	private FavoritesUiItem item;

	/**
	 * @Description  Loads the FXML view and sets the item's name and icons
	 */
	public FavoritesItemContextMenu(FavoritesController controller, FavoritesUiItem item) {

		// Has to run before the reads below, since menu, fileName and the two image views are
		// @FXML fields bound from this view.
		UiResources.loadFxml(fxmlpath, this);
		
		this.item = item;
		this.controller = controller;

		fileName.setText(item.getItem().getDisplayName());
		openView.setImage(UiResources.loadImage("appbar.page.text.png"));
		removeView.setImage(UiResources.loadImage("appbar.star.delete.png"));
		openView.setFitWidth(20);
		removeView.setFitWidth(20);
	}

	public VBox getMenu() {
		return menu;
	}
	
	/**
	 * @Description  Returns the menu's height, with extra row spacing for larger rem sizes
	 */
	public double getCustomHeight() {
		double plus = 0;
		
		// Only rem values of 1.8, 2.2 and 2.6 add extra height per row; any other value, 1 and 1.6
		// included, leaves plus at 0.
		if(ZenrodorApp.getRem() == 1) {
			plus = 0;
		} else if(ZenrodorApp.getRem() == 1.6) {
			plus = 0;
		} else if(ZenrodorApp.getRem() == 1.8) {
			plus = 5;
		} else if(ZenrodorApp.getRem() == 2.2) {
			plus = 10;
		} else if(ZenrodorApp.getRem() == 2.6) {
			plus = 15;
		}		
		
		// Each child row counts 24 plus the extra, and 3 is added once; for example, three rows at
		// rem 2.2 give 3 * (24 + 10) + 3 = 105.
		return menu.getChildren().size() * (24+plus) + 3;
	}
	public double getCustomWidth() {
		// Takes one rem off the VBox's max width; for example, a max width of 200 at rem 1.6 gives
		// 198.4.
		return menu.getMaxWidth() - 1 * ZenrodorApp.getRem();
	}

	public void onOpenClicked(MouseEvent event) {
		item.open();
		removeItemContextMenu();
		// Consuming the event keeps the click from reaching parent handlers once the menu has been
		// removed.
		event.consume();
	}

	public void onRemoveClicked(MouseEvent event) {
		item.remove();
		removeItemContextMenu();
		event.consume();
	}

	/**
	 * @Description  Asks the controller to remove this context menu
	 */
	public void removeItemContextMenu() {
		controller.removeFavoritesItemContextMenu(this);
	}
}
