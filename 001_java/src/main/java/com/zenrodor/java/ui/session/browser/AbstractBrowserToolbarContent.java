/*
 * Builds and maintains the navigation part of a file browser toolbar: back and forward image
 * buttons, a scrollable breadcrumb trail for the current path, an infobar with item counts, and a
 * browsing progress bar. The constructor uses the FXML-injected nodes right after calling super,
 * so they must already be populated by then. Breadcrumbs are rebuilt from the view model's path
 * stack. Every entry but the last opens a dropdown whose child directories are loaded lazily on
 * the IO scheduler and applied on the main scheduler. When a load completes, the infobar is
 * refreshed if the loaded location is the current one, and the back and forward buttons are always
 * updated.
 */
package com.zenrodor.java.ui.session.browser;

import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.core.AppInfo;
import com.zenrodor.java.core.Localization;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.mobile.MobileLocationItem;
import com.zenrodor.java.e.options.CacheSource;
import com.zenrodor.java.e.options.SortOrder;
import com.zenrodor.java.ui.ZenrodorApp;
import com.zenrodor.java.ui.lambdas.ItemListController;
import com.zenrodor.java.ui.controller.overview.toolbar.AbstractToolbarContent;
import com.zenrodor.java.ui.util.dialogs.FxmlLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitMenuButton;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;

public abstract class AbstractBrowserToolbarContent extends AbstractToolbarContent {
	/**
	 * Image used as the back button; refreshForwardBackButtons enables or disables it and toggles
	 * its disabled style.
	 */
	@FXML
	ImageView back;

	/**
	 * Image used as the forward button, handled the same way as back.
	 */
	@FXML
	ImageView front;

	/**
	 * Infobar container; the constructor appends a spacer and the two count labels.
	 */
	@FXML
	HBox info;

	/**
	 * The progress indicator which is shown while browsing.
	 */
	@FXML
	ProgressBar browsingProgress;

	/**
	 * Row of breadcrumb buttons, cleared and refilled by refreshBreadcrumbs.
	 */
	@FXML
	HBox breadcrumbs;

	@FXML
	ScrollPane breadcrumbsScroll;

	protected AbstractBrowserController controller;

	private Label numberOfItems;

	private Label numberOfSelectedItems;

	/**
	 * Mirrors the breadcrumb row in path order so a loaded location can be matched back to its
	 * button through the button's user data.
	 */
	private List<ButtonBase> breadcrumbsList = new ArrayList<ButtonBase>();

	public AbstractBrowserToolbarContent(AbstractBrowserController controller, String navBarStyle) {
		super(navBarStyle);

		this.controller = controller;

		// Spacer label placed ahead of the count labels.
		this.info.getChildren().add(new Label("  "));

		// infobar
		this.numberOfItems = new Label();
		this.numberOfItems.getStyleClass().add("infobarFont");
		this.info.getChildren().add(this.numberOfItems);
		this.numberOfSelectedItems = new Label();
		this.numberOfSelectedItems.getStyleClass().add("infobarFont");
		this.info.getChildren().add(this.numberOfSelectedItems);
		// Runs only after both labels exist, because it writes to them.
		this.refreshInfobar();

		// Any width change, such as after a rebuild, scrolls to the far right so the last
		// breadcrumb, the current location, stays visible.
		this.breadcrumbs.widthProperty().addListener((observable, oldValue, newValue) -> {
			this.breadcrumbsScroll.setHvalue(this.breadcrumbsScroll.getHmax());
		});

		this.breadcrumbsScroll.setOnScroll(event -> {
			// Consumed so the wheel event does not also scroll an enclosing container.
			event.consume();

			if (event.getDeltaY() != 0) {
				double scrollableWidth = breadcrumbs.getWidth() - breadcrumbsScroll.getViewportBounds().getWidth();
				// When the trail fits the viewport nothing is scrolled, which also avoids dividing
				// by zero or by a negative width.
				if (scrollableWidth > 0) {
					double range = breadcrumbsScroll.getHmax() - breadcrumbsScroll.getHmin();
					// Maps vertical wheel movement onto the horizontal value. Example: with a
					// scrollable width of 200, a range of 0 to 1 and deltaY 40, the value grows by
					// 0.2 before being clamped.
					double newValue = breadcrumbsScroll.getHvalue() + event.getDeltaY() / scrollableWidth * range;
					breadcrumbsScroll.setHvalue(Math.max(breadcrumbsScroll.getHmin(), Math.min(breadcrumbsScroll.getHmax(), newValue)));
				}
			}
		});

		this.refreshBreadcrumbs();
	}

	@FXML
	public void onBackClicked() {
		this.controller.browseBack();
	}

	@FXML
	public void onForwardClicked() {
		this.controller.browseForward();
	}

	@FXML
	public void onRefreshClicked() {
		this.controller.refresh();
	}

	void showBrowsingProgress() {
		// show indeterminate progress bar
		this.browsingProgress.setVisible(true);
		// A progress of -1 puts the JavaFX progress bar into indeterminate mode.
		this.browsingProgress.setProgress(-1);
	}

	public void hideBrowsingProgress() {
		// hide progress bar
		this.browsingProgress.setVisible(false);
		this.browsingProgress.setProgress(0);
	}

	void refreshBreadcrumbs() {
		this.breadcrumbs.getChildren().clear();
		// Cleared together with the row so both lists stay aligned.
		this.breadcrumbsList.clear();

		final Stack<MobileLocationItem> path = this.controller.getBrowserViewModel().getPath();

		// Display-scaling factor applied to breadcrumb heights; for example, s of 1.5 gives a
		// height of 30.
		double s = FxmlLoader.toScaleFactor(ZenrodorApp.APPLICATION_SETTINGS().getDisplayScaling());

		for (Integer i = 0; i < path.size(); ++i) {
			ButtonBase currentBreadcrumb;

			// create breadcrumb
			if (i < path.size() - 1) {
				// Ancestor entries get a split button holding a disabled loading placeholder. The
				// placeholder carries no user data, which is how it is removed later.
				SplitMenuButton temp = new SplitMenuButton();
				MenuItem item;
				(item = new MenuItem(Localization.getString("BUSY_Loading"))).setDisable(true);
				item.getStyleClass().add("menuItemDisabled");
				temp.getItems().add(item);
				currentBreadcrumb = temp;
				currentBreadcrumb.getStyleClass().add("toolbarSplitButton");
				currentBreadcrumb.setPadding(new Insets(-4, 0, -5, 0));
				currentBreadcrumb.setPrefHeight(20 * s);
			} else {
				Button tempButton = new Button();
				tempButton.setPadding(new Insets(1, 0, 1, 0));
				currentBreadcrumb = tempButton;
				currentBreadcrumb.getStyleClass().add("toolbarLastElementButton");
				currentBreadcrumb.setPadding(new Insets(-2, 0, -2, 0));
				currentBreadcrumb.setPrefHeight(20 * s);
			}

			// style and init breadcrumb
			currentBreadcrumb.setText(path.get(i).getDisplayName());
			currentBreadcrumb.setUserData(path.get(i));
			// Off-screen Text used only to measure the label width, so the minimum width keeps the
			// name from being truncated.
			Text textElement = new Text(currentBreadcrumb.getText());

			// add 40 pixel because of the dropdown menu arrow
			if (currentBreadcrumb instanceof SplitMenuButton) {
				currentBreadcrumb.setMinWidth(textElement.getLayoutBounds().getWidth() + 40);
			} else {
				currentBreadcrumb.setMinWidth(textElement.getLayoutBounds().getWidth());
			}

			// Captured by the menu and click lambdas below.
			MobileLocationItem location = path.get(i);

			// load the children when the menu opens
			if (currentBreadcrumb instanceof SplitMenuButton) {
				((SplitMenuButton) currentBreadcrumb).showingProperty().addListener((observable, oldValue, newValue) -> {
					// Loads only on the hidden-to-showing transition, so each opening of the menu
					// issues exactly one new request.
					if (!oldValue && newValue) {
						this.loadBreadcrumbChildren(location);
					}
				});
			}

			// add breadcrumb
			this.breadcrumbs.getChildren().add(currentBreadcrumb);
			this.breadcrumbs.setPrefHeight(20 * s);

			// add click functionality
			currentBreadcrumb.setOnMouseClicked(event -> this.controller.browseTo(location));

			// save to list
			this.breadcrumbsList.add(currentBreadcrumb);
		}
	}

	private void loadBreadcrumbChildren(MobileLocationItem item) {
		// Always bypasses the cache with REFRESH and sorts A to Z. The cancel token is not kept
		// here, so nothing in this class cancels the request.
		this.controller.getBrowserViewModel().getMobileLocation().listChildren(item, CacheSource.REFRESH, SortOrder.AZ, new CancelToken())
				.subscribeOn(AppInfo.getIoScheduler()).observeOn(AppInfo.getMainScheduler()).subscribe(items -> {
					Logger.get().info("abstract-browser-toolbar-content create-menu-items | onNext");
					// Each emitted list replaces the menu contents.
					this.onBreadcrumbChildrenLoaded(item, items);
				}, e -> {
					// Errors are only logged; the menu keeps whatever it showed before.
					Logger.get().error("abstract-browser-toolbar-content create-menu-items | onError", e);
				}, () -> {
					// refresh info bar if the loaded location is the current one
					if (this.controller.getBrowserViewModel().getCurrentLocation().getId().equals(item.getId())) {
						this.refreshInfobar();
					}
					this.refreshForwardBackButtons();
				});
	}

	/**
	 * Applies children only if the location is still on the current path, matched by id, because
	 * the path may have changed while loading. If several buttons match, the last split button
	 * wins.
	 */
	private void onBreadcrumbChildrenLoaded(MobileLocationItem location, List<MobileLocationItem> mobileItems) {
		for (MobileLocationItem tempItem : this.controller.getBrowserViewModel().getPath()) {
			if (tempItem.getId().equals(location.getId())) {
				SplitMenuButton button = null;
				for (ButtonBase tempNode : this.breadcrumbsList) {
					if (tempNode.getUserData() != null && ((MobileLocationItem) tempNode.getUserData()).getId().equals(location.getId())) {
						if (tempNode instanceof SplitMenuButton) {
							button = (SplitMenuButton) tempNode;
						}
					}
				}

				if (button != null) {
					// Walks backwards so that removing entries does not shift the indices still to
					// be visited.
					for (int i = button.getItems().size() - 1; i >= 0; --i) {
						if (button.getItems().get(i).getUserData() == null) {
							MenuItem temp = button.getItems().get(i);
							button.getItems().remove(temp);
						}
					}

					ArrayList<MenuItem> items = new ArrayList<MenuItem>();

					// A null list leaves the menu empty.
					if (mobileItems != null) {
						// Only directories are offered, and entries that are already on the path
						// are shown in bold.
						mobileItems.stream().filter(item -> item.isDirectory()).forEach(item -> {
							MenuItem menuItem = new MenuItem(item.getDisplayName());

							if (this.controller.getBrowserViewModel().getPath().contains(item)) {
								menuItem.getStyleClass().add("font-bold");
							}

							menuItem.setUserData(item);
							menuItem.setOnAction(event -> this.controller.browseTo(item));
							items.add(menuItem);
						});
					}

					button.getItems().clear();
					button.getItems().addAll(items);
				}
			}
		}
	}

	public void refreshInfobar() {
		// Only an exact count of 1 uses the singular label, so zero reads as "0 Items".
		int c = this.controller.getBrowserViewModel().size();
		int cSelected = this.controller.getBrowserViewModel().getSelectedItems().size();
		if (c == 1) {
			this.numberOfItems.setText(c + " " + Localization.getString("LAB_Item"));
		} else {
			this.numberOfItems.setText(c + " " + Localization.getString("LAB_Items"));
		}

		if (cSelected == 1) {
			this.numberOfSelectedItems.setText(cSelected + " " + Localization.getString("LAB_Item") + " "
					+ Localization.getString("LAB_Selected_LOWCASE"));
		} else {
			this.numberOfSelectedItems.setText(cSelected + " " + Localization.getString("LAB_Items") + " "
					+ Localization.getString("LAB_Selected_LOWCASE"));
		}
	}

	/**
	 * Disables each navigation image whose history is empty. The style class is added only when
	 * absent and removed only when present, so repeated calls never stack duplicates.
	 */
	void refreshForwardBackButtons() {
		final ItemListController browserViewModel = this.controller.getBrowserViewModel();

		if (browserViewModel.isBackHistoryEmpty()) {
			this.back.setDisable(true);
			if (!this.back.getStyleClass().contains("navigationButtonDisabled")) {
				this.back.getStyleClass().add("navigationButtonDisabled");
			}
		} else {
			this.back.setDisable(false);
			if (this.back.getStyleClass().contains("navigationButtonDisabled")) {
				this.back.getStyleClass().remove("navigationButtonDisabled");
			}
		}

		if (browserViewModel.isForwardHistoryEmpty()) {
			this.front.setDisable(true);
			if (!this.front.getStyleClass().contains("navigationButtonDisabled")) {
				this.front.getStyleClass().add("navigationButtonDisabled");
			}
		} else {
			this.front.setDisable(false);
			if (this.front.getStyleClass().contains("navigationButtonDisabled")) {
				this.front.getStyleClass().remove("navigationButtonDisabled");
			}
		}

	}
}
