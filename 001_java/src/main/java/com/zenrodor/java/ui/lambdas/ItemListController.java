/*
 * Keeps the view model for one folder listing: it loads a folder's children from a MobileLocation,
 * keeps all of them in items, and builds displayedItems from those that pass the filter registry,
 * optionally with group headers. Navigation goes through loadFolder, which cancels any running
 * load and rebuilds the list when children arrive. Bus handlers patch the list in place as folder
 * children or single items change. Every change goes to the view-model bus tagged with this
 * controller's id, either as per-row ADDED/REMOVED events or as one ListReloadedEvent. All list
 * state is guarded by LOCK, which background rebuild threads and FilterRunnable also take.
 */
package com.zenrodor.java.ui.lambdas;
import com.zenrodor.java.ui.lambdas.FolderEntry;


import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.zenrodor.java.core.AppInfo;
import com.zenrodor.java.common.log.Log;
import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.fileencryption.AccessDeniedException;
import com.zenrodor.java.mobile.MobileLocation;
import com.zenrodor.java.mobile.MobileLocationItem;
import com.zenrodor.java.location.event.bus.ChangeEventFilter;
import com.zenrodor.java.location.event.bus.MobileLocationEventBus;
import com.zenrodor.java.location.event.bus.ParentEventFilter;
import com.zenrodor.java.location.event.bus.events.FolderChildrenEvent;
import com.zenrodor.java.location.event.bus.events.ItemReadyEvent;
import com.zenrodor.java.e.options.CacheSource;
import com.zenrodor.java.e.options.SortOrder;
import com.zenrodor.java.e.view.ViewType;
import com.zenrodor.java.ui.events.ValueChangedEvent;
import com.zenrodor.java.ui.core.events.ListReloadedEvent;
import com.zenrodor.java.ui.events.ParentEvent;
import com.zenrodor.java.ui.events.ErrorEvent;
import com.zenrodor.java.ui.events.ViewModelChangedEvent;
import com.zenrodor.java.ui.events.ViewModelChangedEventBus;
import com.zenrodor.java.ui.events.ViewModelChangedEventType;
import com.zenrodor.java.ui.model.SortableItem;
import com.zenrodor.java.ui.display.FileSorter;
import com.zenrodor.java.ui.display.SortHelper;
import com.zenrodor.java.ui.filter.CompositeFilter;
import com.zenrodor.java.ui.filter.FileTypeFilter;
import com.zenrodor.java.ui.filter.FileListFilter;
import com.zenrodor.java.ui.filter.NameFilter;
import com.zenrodor.java.ui.observable.Listener;
import com.zenrodor.java.ui.observable.ObservableItem;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.UUID;

import net.engio.mbassy.listener.Filter;
import net.engio.mbassy.listener.Handler;

/**
 * Implements Listener so that each displayed BrowserItem, once addItem binds it, reports its
 * changes back through onItemChanged.
 */
public class ItemListController implements Listener<ItemChange> {

	/**
	 * Guards items, displayedItems and headers. addItem, removeItem and clearItems do not lock
	 * themselves, so every caller must already hold this monitor.
	 */
	final Object LOCK = new Object();

	/**
	 * Random per instance and attached to every published event, so subscribers can tell which
	 * controller a list event belongs to.
	 */
	final String id = UUID.randomUUID().toString();

	private final MobileLocation mobileLocation;

	/**
	 * The current location
	 */
	MobileLocationItem currentFolder;

	/**
	 * Items of location
	 */
	List<MobileLocationItem> items;

	/**
	 * Items of model
	 */
	private List<ListItem> displayedItems;
	/**
	 * Maps a sort label to its header entry, so displayedItems never holds two headers for the
	 * same label; it is cleared together with displayedItems.
	 */
	private Map<String, FolderEntry> headers;

	/**
	 * Current filter configuration
	 */
	CompositeFilter registry;

	@Deprecated
	private BrowserItem legacySelection;

	// States

	/**
	 * Current operation context
	 */
	private OperationContext state;

	/**
	 * Folder transition stacks
	 */
	private Stack<MobileLocationItem> forwardStack;
	/**
	 * forwardStack and backStack hold folders, not listings, so moving back or forward always
	 * reloads the folder through loadFolder.
	 */
	private Stack<MobileLocationItem> backStack;

	/**
	 * Current model state
	 */
	FilterOptions settings;

	/**
	 * disposable and cancellationToken belong to the running load; loadFolder replaces both, and
	 * only a completed load resets them to null.
	 */
	Disposable disposable;

	CancelToken cancellationToken;

	/**
	 * Starts at the location's root with empty lists, default filters and default options; nothing
	 * is loaded until a navigation call or refresh.
	 */
	public ItemListController(MobileLocation mobileLocation) {
		this.mobileLocation = mobileLocation;
		this.currentFolder = mobileLocation.getRootItem();
		this.items = new ArrayList<>();
		this.displayedItems = new ArrayList<>();
		this.headers = new HashMap<>();
		this.registry = CompositeFilter.createDefault();
		this.forwardStack = new Stack<>();
		this.backStack = new Stack<>();
		this.settings = FilterOptions.create();
	}

	/**
	 * The default file-type filter was built before these settings existed, so its type is
	 * overwritten with the settings' item type to keep the two in step.
	 */
	public ItemListController(MobileLocation mobileLocation, FilterOptions settings) {
		this(mobileLocation);

		this.settings = settings;

		// Reinitialize configurator
		((FileTypeFilter) registry.get(FileTypeFilter.class)).setType(settings.getItemType());
	}

	/**
	 * Shares the other controller's items list, settings object and state by reference rather than
	 * copying them; displayedItems starts empty until the next reload or load.
	 */
	public ItemListController(ItemListController other) {
		this(other.getMobileLocation(), other.settings);

		currentFolder = other.currentFolder;
		items = other.items;
		state = other.getState();
	}

	public String getId() {
		return id;
	}

	public MobileLocation getMobileLocation() {
		return mobileLocation;
	}

	public MobileLocationItem getCurrentFolder() {
		return currentFolder;
	}

	public MobileLocationItem getParentFolder() {
		return mobileLocation.getParentItem(currentFolder);
	}

	/**
	 * @return The ordered path to the current folder
	 */
	public Stack<MobileLocationItem> getFolderPath() {
		// Pushes the ancestors from the last list entry to the first, then the current folder, so
		// the current folder ends up on top of the stack.
		List<MobileLocationItem> path = mobileLocation.getAncestors(currentFolder);
		Stack<MobileLocationItem> stack = new Stack<>();

		for (int i = path.size() - 1; i >= 0; i--)
			stack.push(path.get(i));

		stack.push(currentFolder);

		return stack;
	}

	@Deprecated
	public List<ListItem> getItems() {
		// Returns a new list, so later changes to displayedItems do not show through; the copy is
		// taken without holding LOCK.
		return new ArrayList<>(displayedItems);
	}

	public boolean isForwardEmpty() {
		return forwardStack.isEmpty();
	}

	public boolean isBackEmpty() {
		return backStack.isEmpty();
	}

	public OperationContext getState() {
		return state;
	}

	public void setState(OperationContext state) {
		this.state = state;
	}

	public FilterOptions getSettings() {
		return settings;
	}

	/**
	 * Stores the order in both the settings and the location, then re-sorts the items already held
	 * instead of fetching the folder again.
	 */
	public void applySortOrder(SortOrder order) {
		settings.setSortOrder(order);
		mobileLocation.setSortingType(order);
		reloadInBackground();
	}

	/**
	 * Only records the view type; the list is not rebuilt.
	 */
	public void setViewType(ViewType type) {
		settings.setViewType(type);
		mobileLocation.setViewType(type);
	}

	public void setSelectableType(SelectableType type) {
		settings.setSelectableType(type);
	}

	/**
	 * Sets the type filter without rebuilding, unlike changeViewMode, so it only affects entries
	 * added later.
	 */
	public void setViewMode(ItemType type) {
		settings.setItemType(type);
		((FileTypeFilter) registry.get(FileTypeFilter.class)).setType(type);
	}

	/**
	 * FilterRunnable applies only this filter to items, but addItem also checks the whole
	 * registry, so the file-type filter still holds.
	 */
	public void applySearch(CharSequence input) {

		// Apply query and reload or clear
		NameFilter nameFilter = (NameFilter) registry.get(NameFilter.class);
		nameFilter.setQuery(input);
		applyInBackground(nameFilter);
	}

	private void clearSearch() {
		((NameFilter) registry.get(NameFilter.class)).setQuery("");
	}

	public void changeViewMode(ItemType type) {
		FileTypeFilter fileTypeFilter = (FileTypeFilter) registry.get(FileTypeFilter.class);
		fileTypeFilter.setType(type);
		applyInBackground(fileTypeFilter);
	}

	private void clearViewMode() {
		((FileTypeFilter) registry.get(FileTypeFilter.class)).setType(ItemType.NONE);
	}

	/**
	 * Starts one thread per call; concurrent rebuilds serialize on LOCK, and the one that gets the
	 * lock last decides the final list.
	 */
	private void applyInBackground(FileListFilter filter) {
		new Thread(FilterRunnable.create(this, filter)).start();
	}

	private void reloadInBackground() {
		new Thread(() -> {
			synchronized (LOCK) {
				// Copies the items first because clearAll empties the same list that is about to
				// be refilled.
				List<MobileLocationItem> previous = new ArrayList<>(items);
				clearAll();

				// Re-sort the location items with the current sort order
				for (MobileLocationItem item : previous)
					items.add(SortHelper.binarySearch(items, item, settings.getSortOrder().getComparator()), item);

				// Entries are added unsorted and without per-row events because items is already
				// in order; one ListReloadedEvent then replaces them all.
				for (MobileLocationItem item : registry.apply(items))
					addItem(item, false, false);

				ListReloadedEvent event = new ListReloadedEvent(id, true);
				ViewModelChangedEventBus.getBus().publish(event);
			}
		}).start();
	}

	/**
	 * Until this is called the two handlers below receive nothing; unregisterBus stops them.
	 */
	public void registerBus() {
		MobileLocationEventBus.getBus().subscribe(this);
	}

	public void unregisterBus() {
		MobileLocationEventBus.getBus().unsubscribe(this);
	}

	@Handler(filters = { @Filter(ParentEventFilter.class) })
	public void onFolderChanged(FolderChildrenEvent event) {
		synchronized (LOCK) {

			// Only handle changes inside the current folder
			if (currentFolder != null && currentFolder.getId().equals(event.getParentId())) {
				// An event with neither new items nor removed ids changes nothing.
				if (event.getItems().isEmpty() && event.getIds().isEmpty()) {
					return;
				}

				for (String id : event.getIds()) {
					// Walks backwards so that removing by index does not skip entries; every item
					// carrying the id is removed, display row first, while it can still be read
					// from items.
					for (int i = items.size() - 1; i >= 0; i--) {
						if (items.get(i).getId().equals(id)) {
							removeItem(items.get(i), true);
							items.remove(i);
						}
					}
				}

				for (MobileLocationItem item : event.getItems()) {
					// An item that is already held is removed from both lists first, so the sorted
					// reinsert below leaves no duplicate.
					if (items.remove(item)) {
						removeItem(item, true);
					}

					items.add(SortHelper.binarySearch(items, item, settings.getSortOrder().getComparator()), item);
				}

				// Only the event's items are added, sorted into place with events fired; items
				// rejected by the registry stay in items but are not shown.
				for (MobileLocationItem item : registry.apply(event.getItems()))
					addItem(item, true, true);
			}
		}
	}

	@Handler(filters = { @Filter(ChangeEventFilter.class) })
	public void onItemChanged(ItemReadyEvent event) {
		synchronized (LOCK) {

			// Only handle changes inside the current folder
			if (currentFolder != null && currentFolder.getId().equals(event.getItem().getParentId())) {

				// Item exists
				BrowserItem item = BrowserItem.of(event.getItem());

				// Matching relies on BrowserItem equality; the displayed instance is then found by
				// id, so updates reach the object the UI holds.
				if (displayedItems.contains(item)) {
					BrowserItem originalItem = (BrowserItem) findItemById(item.getId());

					// A done event triggers the TASK notification and drops placeholder rows that
					// have no running operations; a ready event only updates the row in place.
					if (event.isDone()) {

						// Process tasks here
						originalItem.notifyListeners(ItemChange.TASK);

						// Remove placeholders on done
						if (event.getItem().isPlaceholder() && !item.hasRunningOperations())
							removeItem(event.getItem(), true);

					} else if (event.isReady()) {
						originalItem.update(event.getItem());
					}
				} else {

					// Show a new item
					if (registry.matches(event.getItem())) {

						// Check for tasks on new items
						if (item.hasRunningOperations())
							addItem(event.getItem(), true, true);
					}
				}
			}
		}
	}

	/**
	 * Called without LOCK; the index is -1 when the item is no longer displayed.
	 */
	@Override
	public void onItemChanged(ObservableItem item, ItemChange change) {

		// Process events for browser items only
		if (item instanceof BrowserItem) {

			// Wrap in change event
			ValueChangedEvent changeEvent = new ValueChangedEvent<>(getId(), (BrowserItem) item, change, displayedItems.indexOf(item));

			// Publish
			ViewModelChangedEventBus.getBus().publish(changeEvent);
		}
	}

	/**
	 * Calls invalidate on every browser item; headers are skipped.
	 */
	public void deselectHeaders() {
		synchronized (LOCK) {
			Stream.of(displayedItems).filter(item -> item instanceof BrowserItem).forEach(item -> ((BrowserItem) item).invalidate());
		}
	}

	/**
	 * Returns the nearest header above the item, or null if no header precedes it or the item is
	 * not shown. Example: for [H1, a, H2, c], c at index 3 steps to index 2 and returns H2's name.
	 */
	public String getHeaderName(BrowserItem item) {
		synchronized (LOCK) {

			if (displayedItems.contains(item)) {
				int index = displayedItems.indexOf(item);

				// Stops at index 0 without checking it, so the test below also covers the first
				// row.
				while (index > 0)
					if (displayedItems.get(--index) instanceof FolderEntry)
						break;
				
				// Stopped on a header
				if(displayedItems.get(index) instanceof FolderEntry)
					return ((FolderEntry) displayedItems.get(index)).getName();
			}

			return null;
		}
	}

	/**
	 * Caller must hold LOCK. An item is shown only if it passes the registry, is not already
	 * displayed and is not hidden; with sort false it is appended at the end.
	 */
	final void addItem(MobileLocationItem item, boolean sort, boolean fire) {
		BrowserItem browserItem = BrowserItem.of(item);

		// Use common item evaluation path
		if (registry.matches(item) && !displayedItems.contains(browserItem) && !item.isHidden()) {

			// Begin at the end of the list
			int position = displayedItems.size();

			// Try to use sortedinsert, else add at end of DiplayedItems
			if (sort)
				position = SortHelper.binarySearch(displayedItems, browserItem, SortHelper.comparatorFor(settings.getSortOrder()));

			// Insert a group header if needed
			if (settings.isShowHidden()) {
				// The header label comes from the current sort order; a new label gets a header
				// inserted just before the item, and an existing label adds nothing.
				String key = FileSorter.sortLabel(settings.getSortOrder(), browserItem);

				if (!headers.containsKey(key)) {
					Comparable sortKey = FileSorter.sortKey(settings.getSortOrder(), browserItem);
					FolderEntry header = new FolderEntry(sortKey, key);
					headers.put(key, header);
					displayedItems.add(position, header);

					if (fire) {

						// Wrap in change event
						ViewModelChangedEvent event = new ViewModelChangedEvent<>(ViewModelChangedEventType.ADDED, id, header.getKey(), position);

						// Publish
						ViewModelChangedEventBus.getBus().publish(event);
					}

					// Moves the item past its new header. Example: size 3 with a new label puts
					// the header at 3 and the item at 4, and both get ADDED events.
					position++;
				}
			}

			// Bind listener to propagate changes in selected browser item
			browserItem.addListener(this);

			// Add the browser item
			displayedItems.add(position, browserItem);

			if (fire) {

				// Wrap in change event
				ViewModelChangedEvent event = new ViewModelChangedEvent<>(ViewModelChangedEventType.ADDED, id, browserItem.getKey(), position);

				// Publish
				ViewModelChangedEventBus.getBus().publish(event);
			}
		}
	}

	/**
	 * Caller must hold LOCK. The row is looked up by id, and nothing happens if it is not
	 * displayed.
	 */
	private void removeItem(MobileLocationItem item, boolean fire) {

		// Find item
		BrowserItem browserItem = (BrowserItem) findItemById(item.getId());

		if (browserItem != null) {
			int index = displayedItems.indexOf(browserItem);

			if (displayedItems.remove(browserItem)) {

				// Remove the header if its group is now empty
				if (settings.isShowHidden()) {
					// After the removal, index points at the entry that followed the item. When
					// the entry before it is a header and the next is a header or the end, the
					// group is empty and its header goes. Example: removing b from [H1, a, H2, b]
					// also drops H2 at index 2.
					if (index - 1 >= 0 && displayedItems.get(index - 1) instanceof FolderEntry) {
						if (index == displayedItems.size() || displayedItems.get(index) instanceof FolderEntry) {
							FolderEntry folderEntry = (FolderEntry) displayedItems.remove(index - 1);
							headers.remove(folderEntry.getName());

							if (fire) {
								ViewModelChangedEvent folderEntryEvent = new ViewModelChangedEvent<>(ViewModelChangedEventType.REMOVED, id, folderEntry.getKey(), index - 1);
								ViewModelChangedEventBus.getBus().publish(folderEntryEvent);
							}

							index--;
						}
					}
				}

				// Disconnect and fire
				browserItem.removeListener(this);

				if (fire) {
					// Reports the item's index as it stands once any header before it is gone, after the header's event.
					ViewModelChangedEvent browserItemEvent = new ViewModelChangedEvent<>(ViewModelChangedEventType.REMOVED, id, browserItem.getKey(), index);
					ViewModelChangedEventBus.getBus().publish(browserItemEvent);
				}
			}
		}
	}

	public int size() {
		synchronized (LOCK) {
			return displayedItems.size();
		}
	}

	public int indexOf(ListItem item) {
		synchronized (LOCK) {
			return displayedItems.indexOf(item);
		}
	}

	public ListItem getItem(int index) {
		synchronized (LOCK) {
			return displayedItems.get(index);
		}
	}

	/**
	 * Compares each entry's sort key with the id and returns the first match, or null.
	 */
	public ListItem findItemById(String id) {
		synchronized (LOCK) {
			for (ListItem item : displayedItems) {
				if (((SortableItem) item).getSortKey().equals(id))
					return item;
			}
		}

		return null;
	}

	/**
	 * Checks header names and item names in list order, so a header with the same name is returned
	 * before the item.
	 */
	public ListItem findItemByName(String filename) {
		synchronized (LOCK) {
			for (ListItem item : displayedItems) {
				if (item instanceof FolderEntry && ((FolderEntry) item).getName().equals(filename)) {
					return item;
				}

				if (item instanceof BrowserItem && ((BrowserItem) item).getName().equals(filename)) {
					return item;
				}
			}
		}

		return null;
	}

	/**
	 * A MobileLocationItem is looked up among all folder items, filtered out or not; anything else
	 * among the displayed entries.
	 */
	public boolean contains(Object o) {
		synchronized (LOCK) {
			if (o instanceof MobileLocationItem)
				return items.contains(o);
			return displayedItems.contains(o);
		}
	}

	/**
	 * Matches by id rather than by equality, so a different instance of the same item counts as
	 * contained.
	 */
	public boolean containsBrowserItem(Object o) {
		synchronized (LOCK) {
			if (o == null || !(o instanceof BrowserItem))
				return false;

			for (ListItem item : displayedItems) {
				if (item instanceof BrowserItem) {
					if (((BrowserItem) item).getId().equals(((BrowserItem) o).getId()))
						return true;
				}
			}
		}

		return false;
	}

	/**
	 * findItemByName takes LOCK again, which is allowed because Java monitors are reentrant.
	 */
	public boolean containsName(String name) {
		synchronized (LOCK) {
			return name != null && findItemByName(name) != null;
		}
	}

	/**
	 * Caller must hold LOCK. Removing the listener stops cleared rows from publishing change
	 * events; items is left untouched.
	 */
	final void clearItems() {

		// Detach this controller from all browser items
		Stream.of(displayedItems).filter(item -> item instanceof BrowserItem).forEach(item -> ((BrowserItem) item).removeListener(this));

		headers.clear();
		displayedItems.clear();
	}

	/**
	 * Empties both the displayed rows and the full item list.
	 */
	public void clearAll() {
		synchronized (LOCK) {
			clearItems();

			// Clear basic model contents
			items.clear();
		}
	}

	/**
	 * Marks every directory row as selected.
	 */
	public void selectFolders() {
		synchronized (LOCK) {
			Stream.of(displayedItems).filter(item -> item instanceof BrowserItem && ((BrowserItem) item).isDirectory()).forEach(item -> ((BrowserItem) item).setSelected(true));
		}
	}

	/**
	 * Marks every non-directory browser item as selected.
	 */
	public void selectFiles() {
		synchronized (LOCK) {
			Stream.of(displayedItems).filter(item -> item instanceof BrowserItem && !((BrowserItem) item).isDirectory()).forEach(SelectFileConsumer.getInstance());
		}
	}

	/**
	 * Sets selected to true on every browser item, leaving headers out.
	 */
	public void selectAll() {
		synchronized (LOCK) {
			Stream.of(displayedItems).filter(IsBrowserItemPredicate.lambdaFactory$()).forEach(SelectBrowserItemConsumer.getInstance());
		}
	}

	/**
	 * Clears the selection of every directory row.
	 */
	public void deselectFolders() {
		synchronized (LOCK) {
			Stream.of(displayedItems).filter(FolderPredicate.lambdaFactory$()).forEach(DeselectFolderConsumer.getInstance());
		}
	}

	/**
	 * Clears the selection of every non-directory row.
	 */
	public void deselectFiles() {
		synchronized (LOCK) {
			Stream.of(displayedItems).filter(FilePredicate.lambdaFactory$()).forEach(item -> ((BrowserItem) item).setSelected(false));
		}
	}

	/**
	 * @return Every selected browser item, folders and files alike
	 */
	public List<BrowserItem> getSelectedItems() {
		synchronized (LOCK) {
			return Stream.of(displayedItems).filter(item -> item instanceof BrowserItem && ((BrowserItem) item).isSelected()).map(item -> (BrowserItem) item).collect(Collectors.toList());
		}
	}

	/**
	 * Returns only the selected entries that are directories.
	 */
	public List<BrowserItem> getSelectedFolders() {
		synchronized (LOCK) {
			return Stream.of(displayedItems).filter(item -> item instanceof BrowserItem && ((BrowserItem) item).isDirectory() && ((BrowserItem) item).isSelected()).map(item -> (BrowserItem) item).collect(Collectors.toList());
		}
	}

	/**
	 * Returns only the selected entries that are not directories.
	 */
	public List<BrowserItem> getSelectedFiles() {
		synchronized (LOCK) {
			return Stream.of(displayedItems).filter(item -> item instanceof BrowserItem && !((BrowserItem) item).isDirectory() && ((BrowserItem) item).isSelected()).map(item -> (BrowserItem) item).collect(Collectors.toList());
		}
	}

	public void clearSelection() {
		synchronized (LOCK) {
			Stream.of(displayedItems).filter(item -> item instanceof BrowserItem).forEach(item -> ((BrowserItem) item).setSelected(false));
		}
	}

	/**
	 * Clears the cut flag on every browser item; the selection is unchanged.
	 */
	public void clearCutFlags() {
		synchronized (LOCK) {
			Stream.of(displayedItems).filter(item -> item instanceof BrowserItem).forEach(item -> ((BrowserItem) item).setCut(false));
		}
	}

	/**
	 * Loads the given folder
	 */
	private void loadFolder(MobileLocationItem folder) {

		// Cancel a running load
		if (cancellationToken != null) {
			// Cancelling and disposing first keeps a slower earlier load from overwriting the list
			// of the folder loaded now.
			cancellationToken.cancel();
		}

		// Ignore old event subscriptions
		if (disposable != null) {
			disposable.dispose();
		}

		// Search is not necessary anymore
		clearSearch();

		// Update target
		currentFolder = folder;

		// currentFolder is already the new folder here, so an access error still leaves navigation
		// pointing at it.
		if (!currentFolder.hasAccess()) {

			// Construct and fire
			ErrorEvent event = new ErrorEvent(id, currentFolder.getId(), new AccessDeniedException());
			ViewModelChangedEventBus.getBus().publish(event);

			return;
		}

		// Background
		cancellationToken = new CancelToken();
		// Always bypasses the cache with REFRESH. Every emission replaces the whole list under
		// LOCK, so repeated emissions are handled.
		disposable = mobileLocation.listChildren(folder, CacheSource.REFRESH, settings.getSortOrder(), cancellationToken).subscribeOn(AppInfo.getIoScheduler()).observeOn(AppInfo.getMainScheduler()).subscribe(children -> {
			synchronized (LOCK) {
				Log.getLogger().info("browser-view-model navigate | onNext");
				clearAll();

				if (children != null) {
					List<MobileLocationItem> filtered = registry.apply(children);
					// All children are kept for later filtering, while only the filtered ones are
					// displayed.
					items.addAll(children);

					for (MobileLocationItem item : filtered)
						addItem(item, false, false);
				}

				// The false flag tells this load apart from the reloads started by filtering and
				// sorting.
				ListReloadedEvent event = new ListReloadedEvent(id, false);
				ViewModelChangedEventBus.getBus().publish(event);
			}
		}, e -> {
			Log.getLogger().error("browser-view-model navigate | onError", e);
			ErrorEvent event = new ErrorEvent(id, currentFolder.getId(), e);
			ViewModelChangedEventBus.getBus().publish(event);
		}, () -> {
			Log.getLogger().info("browser-view-model navigate | onComplete");
			// An error leaves the token and subscription set, so the next load still cancels and
			// disposes them.
			cancellationToken = null;
			disposable = null;
			ParentEvent event = new ParentEvent(id, currentFolder.getId());
			ViewModelChangedEventBus.getBus().publish(event);
		});
	}

	public void refresh() {
		loadFolder(currentFolder);
	}

	/**
	 * Does nothing at the root, where there is no parent; the forward stack is dropped because a
	 * new branch starts.
	 */
	public void navigateUp() {
		MobileLocationItem parent = getParentFolder();
		if (parent == null)
			return;

		// Clear forward stack
		forwardStack.clear();

		// Add current folder to stack
		backStack.push(currentFolder);

		// Load parent
		loadFolder(parent);
	}

	/**
	 * Ignores files. Example: at A, navigateInto(B) gives back [A]; goBack loads A with forward
	 * [B]; goForward loads B with back [A].
	 */
	public void navigateInto(MobileLocationItem item) {
		if (!item.isDirectory())
			return;

		// Clear forward stack
		forwardStack.clear();

		// Add current folder to stack
		if (currentFolder != null)
			backStack.push(currentFolder);

		// Load new folder content
		loadFolder(item);
	}

	/**
	 * goBack and goForward move the current folder onto the opposite stack before loading, so the
	 * two calls undo each other.
	 */
	public void goBack() {
		if (backStack.size() > 0) {
			forwardStack.push(currentFolder);
			loadFolder(backStack.pop());
		}
	}

	public void goForward() {
		if (forwardStack.size() > 0) {
			backStack.push(currentFolder);
			loadFolder(forwardStack.pop());
		}
	}

	// The names the browser controllers use for the members above.

	/**
	 * Starts listening to the location's events (see registerBus).
	 */
	public void initialize() {
		registerBus();
	}

	/**
	 * Opens the given folder (see navigateInto).
	 */
	public void setLocation(MobileLocationItem item) {
		navigateInto(item);
	}

	/**
	 * The folder shown (see getCurrentFolder).
	 */
	public MobileLocationItem getCurrentLocation() {
		return getCurrentFolder();
	}

	/**
	 * The folder shown (see getCurrentFolder).
	 */
	public MobileLocationItem getCurrentItem() {
		return getCurrentFolder();
	}

	/**
	 * The location's top folder: the bottom of the path to the current folder.
	 */
	public MobileLocationItem getHomeLocation() {
		return getFolderPath().firstElement();
	}

	/**
	 * The path from the top folder to the current one (see getFolderPath).
	 */
	public Stack<MobileLocationItem> getPath() {
		return getFolderPath();
	}

	/**
	 * Sorts the list by the given order (see applySortOrder).
	 */
	public void setSortOrder(SortOrder order) {
		applySortOrder(order);
	}

	/**
	 * The list's options, whose getSortOrder is the order in force (see getSettings).
	 */
	public FilterOptions getSortState() {
		return getSettings();
	}

	public boolean isBackHistoryEmpty() {
		return isBackEmpty();
	}

	public boolean isForwardHistoryEmpty() {
		return isForwardEmpty();
	}
}
