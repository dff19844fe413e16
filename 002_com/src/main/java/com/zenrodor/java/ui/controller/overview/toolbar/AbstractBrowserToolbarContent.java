package com.zenrodor.java.ui.controller.overview.toolbar;

import com.zenrodor.java.support.Platform2;
import com.zenrodor.java.support.StringUtils;
import com.zenrodor.java.mobilelocation.MobileLocationItem;
import com.zenrodor.java.storage.events.MobileLocationEventBus;
import com.zenrodor.java.storage.events.ParentItemsEventFilter;
import com.zenrodor.java.location.sync.ParentItemsEvent;
import com.zenrodor.java.ui.AppContext;
import com.zenrodor.java.ui.ZenrodorApp;
import com.zenrodor.java.ui.controller.browser.AbstractFileBrowser;
import com.zenrodor.java.ui.controller.browser.BrowserChangedListener;
import com.zenrodor.java.ui.controller.overview.OverviewController;
import com.zenrodor.java.ui.util.platform.UiResources;
import com.zenrodor.java.ui.browser.item.DirectoryBrowser;
import com.zenrodor.java.ui.eventbus.ViewModelEventBus;
import com.zenrodor.java.ui.events.BaseEvent;
import com.zenrodor.java.ui.events.ParentEvent;
import com.zenrodor.java.ui.events.ParentIdEventFilter;

import java.util.ArrayList;
import java.util.Stack;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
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
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.text.Text;

import net.engio.mbassy.listener.Filter;
import net.engio.mbassy.listener.Handler;

/**
 * shared methods for browser toolbar implementations<br>
 */
public abstract class AbstractBrowserToolbarContent extends AbstractToolbarContent implements BrowserChangedListener {

	/**
	 * button to go to backward navigation
	 */
	@FXML
	ImageView back;

	/**
	 * button to go to forward navigation
	 */
	@FXML
	ImageView front;

	/**
	 * HBox to contain the breadcrumbs
	 */
	@FXML
	HBox breadcrumbs;

	/**
	 * hbox of the status bar
	 */

	@FXML
	HBox info;

	/**
	 * button to refresh the browser
	 */
	@FXML
	ImageView refresh;

	/**
	 * shows displaymodetoggle
	 */
	@FXML
	ImageView changeView;

	/**
	 * progressbar in the toolbar, that indicates browsing progress
	 */
	@FXML
	ProgressBar browsingProgress;

	@FXML
	ScrollPane breadcrumbsScroll;

	// ###################################################################
	// ##
	// ## Variables Declaration
	// ##
	// ###################################################################

	/**
	 * instance of the file browser overview controller
	 */
	protected OverviewController overviewController;

	/**
	 * ground pane of the overview
	 */
	protected Pane overviewGroundPane;

	/**
	 * parent pane of the overview
	 */
	protected Pane overviewPane;

	/**
	 * label to display the number of items in the current browser
	 */
	protected Label numberOfItems = new Label();

	/**
	 * label to display number of selected items
	 */
	protected Label numberOfSelectedItems = new Label();

	/**
	 * the parent App reference
	 */
	protected AppContext zenrodorApp;

	/**
	 * List of Breadcrumb Buttons of the toolbar.
	 */
	protected ArrayList<ButtonBase> breadcrumbsList = new ArrayList<ButtonBase>();

	/**
	 * Objects for synchronized functions
	 */
	final Object BTNLOCK = new Object();
	final Object LISTLOCK = new Object();
	final Object CRUMBLOCK = new Object();

	// ###################################################################
	// ##
	// ## Constructors
	// ##
	// ###################################################################

	/**
	 * Creates a new browser toolbar content implementation
	 * 
	 * @param browser
	 *            the abstract file browser instance
	 * @param overviewController
	 *            the file browsers overview controller
	 * @param overviewGroundPane
	 *            the ground pane of the overview
	 * @param overviewPane
	 *            the parent pane of the overview
	 * @param zenrodorApp
	 *            zenrodor app instance
	 * @param fxmlResourcePath
	 *            the specific toolbar content implementations fxml file resource path
	 */
	public AbstractBrowserToolbarContent(final AbstractFileBrowser browser, final OverviewController overviewController, final Pane overviewGroundPane, final Pane overviewPane, final AppContext zenrodorApp, final String fxmlResourcePath) {
		super(fxmlResourcePath);

		// parameters
		this.zenrodorApp = zenrodorApp;
		this.overviewGroundPane = overviewGroundPane;
		this.overviewPane = overviewPane;
		this.overviewController = overviewController;

		// init
		this.back.setImage(UiResources.getImage("drawable-hdpi/appbar.arrow.left.png"));
		this.front.setImage(UiResources.getImage("drawable-hdpi/appbar.arrow.right.png"));
		this.refresh.setImage(UiResources.getImage("drawable-hdpi/appbar.refresh.png"));

		// add classes for hbox info
		this.info.getChildren().add(new Label("  "));
		this.info.getChildren().add(this.numberOfItems);
		this.numberOfItems.getStyleClass().add("infobarFont");
		this.numberOfSelectedItems.getStyleClass().add("infobarFont");
		this.info.getChildren().add(this.numberOfSelectedItems);

		// register callbacks
		browser.setBrowserChangedListener(this);

		// register for event bus
		ViewModelEventBus.getBus().subscribe(this);
		MobileLocationEventBus.getBus().subscribe(this);

		// update info bar
		Platform2.runAsync(() -> {
			this.showInfobar(browser, this.numberOfItems, this.numberOfSelectedItems);
		});

		// set listener for browser change
		browser.getCurrentMobileLocationItemProperty().addListener((value, oldItem, newItem) -> {
			this.createBreadcrumbs(browser);
			this.showInfobar(browser, this.numberOfItems, this.numberOfSelectedItems);
		});

		// check initial progress, then add listener
		if (browser.getBrowsingProgressProperty().get()) {
			this.showBrowsingProgress(this.browsingProgress);
		}
		else {
			this.hideBrowsingProgress(this.browsingProgress);
		}
		browser.getBrowsingProgressProperty().addListener((value, oldValue, newValue) -> {
			if (newValue) {
				this.showBrowsingProgress(this.browsingProgress);
			}
			else {
				this.hideBrowsingProgress(this.browsingProgress);
			}
		});

		/*
		 * Every time the HBox with the breadcrumbs is changing width, scroll the outer
		 * scrollPane to its end.
		 */
		this.breadcrumbs.widthProperty().addListener(new ChangeListener<Number>() {

			@Override
			public void changed(ObservableValue<? extends Number> observableValue, Number oldValue, Number newValue) {
				AbstractBrowserToolbarContent.this.breadcrumbsScroll.setHvalue(AbstractBrowserToolbarContent.this.breadcrumbsScroll.getHmax());
			}
		});

		/*
		 * scroll the breadcrumbs horizontally with the y-axis scroll delta
		 */
		this.breadcrumbsScroll.setOnScroll(new EventHandler<ScrollEvent>() {

			@Override
			public void handle(final ScrollEvent event) {
				event.consume();
				if (event.getDeltaY() != 0) {
					ScrollPane scroll = AbstractBrowserToolbarContent.this.breadcrumbsScroll;
					double scrollableWidth = AbstractBrowserToolbarContent.this.breadcrumbs.getWidth() - scroll.getViewportBounds().getWidth();
					if (scrollableWidth > 0) {
						double newValue = scroll.getHvalue() + event.getDeltaY() / scrollableWidth * (scroll.getHmax() - scroll.getHmin());
						scroll.setHvalue(Math.max(scroll.getHmin(), Math.min(scroll.getHmax(), newValue)));
					}
				}
			}
		});

		this.createBreadcrumbs(browser);
	}

	// ###################################################################
	// ##
	// ## Mouse Events
	// ##
	// ###################################################################

	/**
	 * backward navigation button clicked
	 */
	public void onBackClicked() {
		this.overviewController.getFileBrowser().back();
	}

	/**
	 * forward navigation button clicked
	 */
	public void onForwardClicked() {
		this.overviewController.getFileBrowser().forward();
	}

	/**
	 * refresh button clicked
	 */
	public void onRefreshClicked() {
		this.overviewController.getFileBrowser().refreshPressed();
	}

	// ###################################################################
	// ##
	// ## Callback Methods
	// ##
	// ###################################################################

	@Override
	public void onBrowserChanged() {
		this.showInfobar(this.overviewController.getFileBrowser(), this.numberOfItems, this.numberOfSelectedItems);
	}

	/**
	 * Makes the progress bar visible and sets its progress to indeterminate.
	 * 
	 * @param bar
	 *            The progress bar to make visible.
	 */
	public void showBrowsingProgress(ProgressBar bar) {
		bar.setVisible(true);
		bar.setProgress(-1.0);
	}

	/**
	 * Hides the Bar.
	 * 
	 * @param bar
	 *            The progress bar to hide.
	 */
	public void hideBrowsingProgress(ProgressBar bar) {
		bar.setVisible(false);
		bar.setProgress(0.0);
	}

	// ###################################################################
	// ##
	// ## Breadcrumb Creation
	// ##
	// ###################################################################

	/**
	 * Creates Breadcrumbs starting from current MobileLocationItem
	 * 
	 * @param browser
	 *            The browser the breadcrumbs are to be loaded for
	 */
	public void createBreadcrumbs(final AbstractFileBrowser browser) {
		Task<Object> task = new Task<Object>() {

			@Override
			protected Object call() throws Exception {
				/*
				 * Reset: die Liste der Breadcrumb-Buttons wird geloescht
				 */
				synchronized (AbstractBrowserToolbarContent.this.CRUMBLOCK) {

				/*
				 * hier wird die History des Browsers zwischengespeichert
				 */
				final Stack<MobileLocationItem> stack = browser.getBrowserViewModel().getHistoryCopy();

				/*
				 * Created MenuButtons Content wird entfernt
				 */
				Platform2.runAsync(new Runnable() {

					@Override
					public void run() {
						AbstractBrowserToolbarContent.this.breadcrumbs.getChildren().clear();
						synchronized (AbstractBrowserToolbarContent.this.LISTLOCK) {
							AbstractBrowserToolbarContent.this.breadcrumbsList.clear();
						}
					}
				});

				/*
				 * hier werden die Breadcrumb-Buttons gebaut
				 */
				for (Integer index = 0; index < stack.size(); index++) {
					ButtonBase base;
					if (index < (stack.size() - 1)) {
						base = new SplitMenuButton();
						final MenuItem item = new MenuItem(StringUtils.getString("BUSY_Loading"));
						item.setDisable(true);
						item.getStyleClass().add("menuItemDisabled");
						((SplitMenuButton) base).getItems().add(item);
						base.getStyleClass().add("toolbarSplitButton");
						base.setPadding(new Insets(-4.0, 0, -5.0, 0));
						base.setPrefHeight(20 * ZenrodorApp.getRem());
					}
					else {
						base = new Button();
						base.setPadding(new Insets(1.0, 0, 1.0, 0));
						base.getStyleClass().add("toolbarLastElementButton");
						base.setPadding(new Insets(-2.0, 0, -2.0, 0));
						base.setPrefHeight(20 * ZenrodorApp.getRem());
					}
					base.setText(stack.get(index).getDisplayName());
					base.setUserData(stack.get(index));

					Text text = new Text(base.getText());
					if (base instanceof SplitMenuButton) {
						base.setMinWidth(text.getLayoutBounds().getWidth() + 40.0);
					}
					else {
						base.setMinWidth(text.getLayoutBounds().getWidth());
					}

					// effectively final copies for the lambda and inner classes
					final ButtonBase base_ = base;
					final Integer index_ = index;
					final MobileLocationItem crumbItem = stack.get(index);

					// load the child items when the split menu is opened
					if (base instanceof SplitMenuButton) {
						((SplitMenuButton) base).showingProperty().addListener((value, oldValue, newValue) -> {
							if (!oldValue && newValue) {
								AbstractBrowserToolbarContent.this.createMenuItems(browser, stack.get(index_), base_);
							}
						});
					}

					Platform2.runAsync(new Runnable() {

						@Override
						public void run() {
							AbstractBrowserToolbarContent.this.breadcrumbs.getChildren().add(base_);
							AbstractBrowserToolbarContent.this.breadcrumbs.setPrefHeight(20 * ZenrodorApp.getRem());
							base_.setOnMouseClicked(new EventHandler<MouseEvent>() {

								@Override
								public void handle(MouseEvent event) {
									browser.load(crumbItem);
								}
							});
							// add the SplitMenu, or Button to the breadcrumbs list
							synchronized (AbstractBrowserToolbarContent.this.LISTLOCK) {
								AbstractBrowserToolbarContent.this.breadcrumbsList.add(base_);
							}
						}
					});
				}
				}
				return null;
			}

		};
		new Thread(task).start();
	}

	/*
	 * Events
	 */

	/**
	 * Triggered once the MobileLocation fetched new MobileLocationItems
	 * 
	 * @param event
	 *            The corresponding Event.
	 */
	@Handler(filters = { @Filter(ParentItemsEventFilter.class) })
	public synchronized void onChildrenChanged(final ParentItemsEvent event) {

		// Durchsuche alle Items, ob eines der Items die Parent-ID des Events hat
		for (final MobileLocationItem item : this.overviewController.getFileBrowser().getBrowserViewModel().getHistoryCopy()) {
			if (item.getId().equals(event.getParentId())) {

				/*
				 * Durchsuche alle Buttons nach der ButtonID des Parent-Items. Finde einen
				 * Button mit dieser ID wird direkt eine SplitMenuButton referenziert. Diese
				 * enthält die MenuItems des Parent-Buttons
				 */
				SplitMenuButton button = null;
				synchronized (this.LISTLOCK) {
					for (final ButtonBase crumb : this.breadcrumbsList) {
						if (crumb.getUserData() != null && ((MobileLocationItem) crumb.getUserData()).getId().equals(event.getParentId())) {
							if (crumb instanceof SplitMenuButton) {
								button = (SplitMenuButton) crumb;
							}
						}
					}
				}

				/*
				 * Wenn ein Button gefunden wurde
				 */
				if (button != null) {
					final SplitMenuButton splitButton = button;
					synchronized (this.BTNLOCK) {
						/*
						 * Iteriere ueber alle MenuItems dieses Buttons
						 */
						for (int j = splitButton.getItems().size() - 1; j >= 0; j--) {
							/*
							 * wenn das MenuItem keine userData (read MobileLocationItem) besitzt, wird
							 * dieses es aus den MenuItems des SplitMenuButtons gelöscht. Dies kommt
							 * insbesondere beim Loading-Button vor!
							 */
							if (splitButton.getItems().get(j).getUserData() == null) {
								final MenuItem loadingItem = splitButton.getItems().get(j);
								Platform2.runAsync(() -> {
									synchronized (AbstractBrowserToolbarContent.this.BTNLOCK) {
										splitButton.getItems().remove(loadingItem);
									}
								});
							}
						}
					}

					/*
					 * event.getItemIds() enthaelt die IDs der zu loeschenden
					 * mobilelocationitem/MenuItems
					 */
					for (final String item2 : event.getItemIds()) {
						synchronized (AbstractBrowserToolbarContent.this.BTNLOCK) {
							/*
							 * Es wird von hinten nach vorne ueber die MenuItems des Buttons iteriert.
							 */
							for (int j = splitButton.getItems().size() - 1; j >= 0; j--) {
								/*
								 * Wenn die ItemId eines Items in der MenuItems-List eines Buttons gleich der
								 * Id eines User-Data-Items des MenuItems ist, wird dieses MenuItem gelöscht
								 */
								if (splitButton.getItems().get(j).getUserData() instanceof MobileLocationItem && item2.equals(((MobileLocationItem) splitButton.getItems().get(j).getUserData()).getId())) {
									final MenuItem removedItem = splitButton.getItems().get(j);
									Platform2.runAsync(() -> {
										synchronized (AbstractBrowserToolbarContent.this.BTNLOCK) {
											splitButton.getItems().remove(removedItem);
										}
									});
								}
							}
						}

					}

					/*
					 * Für alle zuzufügenden Folder werden jeweils MenuItems erstellt und im
					 * UserData-Part des MenuItems das jeweilige MobileLocationItem des Folders
					 * eingefuegt.
					 */
					for (final MobileLocationItem mli : event.getItems()) {
						if (mli.isDirectory()) {
							final MobileLocationItem childItem = mli;
							final MenuItem menuItem;
							menuItem = new MenuItem(childItem.getDisplayName());
							if (this.overviewController.getFileBrowser().getBrowserViewModel().getHistoryCopy().contains(childItem)) {
								menuItem.getStyleClass().add("font-bold");
							}
							menuItem.setUserData(childItem);
							menuItem.setOnAction(new EventHandler<ActionEvent>() {

								@Override
								public void handle(final ActionEvent actionEvent) {
									AbstractBrowserToolbarContent.this.overviewController.getFileBrowser().load(childItem);
								}
							});

							Platform2.runAsync(new Runnable() {

								@Override
								public void run() {
									synchronized (AbstractBrowserToolbarContent.this.BTNLOCK) {
										if (!AbstractBrowserToolbarContent.this.isChildItem(splitButton, childItem)) {
											splitButton.getItems().add(menuItem);
										}
									}
								}
							});
						}
					}
				}
			}
		}
	}

	/**
	 * Checks if the given item is a Child Item of the given Parent
	 * 
	 * @param splitMenu
	 *            The splitMenuButton which is to be checked
	 * @param childItem
	 *            The item which is to be checked if it's a child
	 * @return True if it is a child, false if otherwise.
	 */
	final boolean isChildItem(final SplitMenuButton splitMenu, final MobileLocationItem childItem) {
		synchronized (this.BTNLOCK) {
			for (MenuItem item : splitMenu.getItems()) {
				if (item.getUserData() != null && ((MobileLocationItem) item.getUserData()).getId().equals(childItem.getId())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Creates menu items for the given SplitMenuButton.
	 * 
	 * @param browser
	 *            The corresponding browser.
	 * @param item
	 *            The corresponding item.
	 * @param base
	 *            The buttonbase.
	 */
	final void createMenuItems(final AbstractFileBrowser browser, final MobileLocationItem item, final ButtonBase base) {
		final ArrayList<MobileLocationItem> list = new ArrayList<MobileLocationItem>();

		MobileLocationItem mItem;
		for (final MenuItem i : ((SplitMenuButton) base).getItems()) {
			if ((mItem = (MobileLocationItem) i.getUserData()) != null) {
				list.add(mItem);
			}
		}
		browser.getCurrentMobileLocation().loadChildren(item, list);
	}

	/**
	 * displays the infobar
	 * 
	 * @param browser
	 *            the abstract file browser instance
	 * @param bNumberOfItems
	 *            Label for number of items
	 * @param bNumberOfSelectedItems
	 *            Label for number of selected items
	 */
	public void showInfobar(final AbstractFileBrowser browser, final Label bNumberOfItems, final Label bNumberOfSelectedItems) {
		// count items
		final int numberOfItems = browser.getBrowserViewModel().size();
		final int numberOfSelectedItems = browser.getBrowserViewModel().getSelectedItems().size();

		// show infobar
		Platform2.runAsync(() -> {
			if (numberOfItems == 1) {
				bNumberOfItems.setText(numberOfItems + " " + StringUtils.getString("LAB_Item"));
			}
			else {
				bNumberOfItems.setText(numberOfItems + " " + StringUtils.getString("LAB_Items"));
			}

			if (numberOfSelectedItems == 1) {
				bNumberOfSelectedItems.setText(numberOfSelectedItems + " " + StringUtils.getString("LAB_Item") + " " + StringUtils.getString("LAB_Selected_LOWCASE"));
			}
			else {
				bNumberOfSelectedItems.setText(numberOfSelectedItems + " " + StringUtils.getString("LAB_Items") + " " + StringUtils.getString("LAB_Selected_LOWCASE"));
			}
		});
	}

	/**
	 * handle the refresh finished event to update the infobar and the navigation
	 * buttons
	 * 
	 * @param evt
	 *            the occurred event
	 */
	@Handler(filters = @Filter(ParentIdEventFilter.class))
	public void onRefreshFinished(final BaseEvent evt) {
		// parent of the refreshed items
		final String providerId = ((ParentEvent) evt).getParentId();
		if (this.overviewController.getFileBrowser().getCurrentMobileLocationItem().getId().equals(providerId)) {
			this.showInfobar(this.overviewController.getFileBrowser(), this.numberOfItems, this.numberOfSelectedItems);
		}
		// Check if history is empty and disable button accordingly
		DirectoryBrowser browser = this.overviewController.getFileBrowser().getBrowserViewModel();

		// back button
		if (browser.isBackHistoryEmpty()) {
			this.back.setDisable(true);
			if (!this.back.getStyleClass().contains("navigationButtonDisabled")) {
				this.back.getStyleClass().add("navigationButtonDisabled");
			}
		}
		else {
			this.back.setDisable(false);
			if (this.back.getStyleClass().contains("navigationButtonDisabled")) {
				this.back.getStyleClass().remove("navigationButtonDisabled");
			}
		}

		// front button
		if (browser.isForwardHistoryEmpty()) {
			this.front.setDisable(true);
			if (!this.front.getStyleClass().contains("navigationButtonDisabled")) {
				this.front.getStyleClass().add("navigationButtonDisabled");
			}
		}
		else {
			this.front.setDisable(false);
			if (this.front.getStyleClass().contains("navigationButtonDisabled")) {
				this.front.getStyleClass().remove("navigationButtonDisabled");
			}
		}
	}
}
