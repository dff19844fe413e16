/*
 * Keeps the listing of one folder of a mobile location in two forms, both guarded by `lock`:
 * `files` holds the loaded children, and `items` is the grouped, filtered and sorted view built
 * from them. Navigation methods keep `history` as the path from the root to the current folder,
 * plus back and forward stacks, and each move calls loadDirectory, which starts a
 * RefreshChildrenTask and records it in a static map keyed by folder id. After attach() subscribes
 * this object to the location event bus, the handlers merge loaded children, update single items,
 * and on task completion re-enable items, roll back a failed load and publish a ParentEvent.
 * Filters, sort order and selection all work on `items`.
 */
package com.zenrodor.java.ui.browser.item;

import com.zenrodor.java.e.sync.RefreshChildrenTask;
import com.zenrodor.java.e.sync.TaskState;
import com.zenrodor.java.mobilelocation.MobileLocation;
import com.zenrodor.java.mobilelocation.MobileLocationItem;
import com.zenrodor.java.e.view.SortType;
import com.zenrodor.java.e.view.ViewType;
import com.zenrodor.java.location.sync.ItemStateEvent;
import com.zenrodor.java.location.sync.ParentItemsEvent;
import com.zenrodor.java.location.sync.TaskEvent;
import com.zenrodor.java.storage.events.ItemStateEventFilter;
import com.zenrodor.java.storage.events.MobileLocationEventBus;
import com.zenrodor.java.storage.events.ParentItemsEventFilter;
import com.zenrodor.java.storage.events.TaskTypeEventFilter;
import com.zenrodor.java.ui.countries.TreeIndex;
import com.zenrodor.java.ui.events.ExceptionEvent;
import com.zenrodor.java.ui.events.ParentEvent;
import com.zenrodor.java.ui.eventbus.ViewModelEventBus;
import com.zenrodor.java.ui.filter.FileTypeFilter;
import com.zenrodor.java.ui.filter.FilterChain;
import com.zenrodor.java.ui.filter.ItemFilter;
import com.zenrodor.java.ui.filter.SearchFilter;
import com.zenrodor.java.ui.grouping.GroupCollection;
import com.zenrodor.java.ui.grouping.SortableItem;
import com.zenrodor.java.ui.a.d.grouping.DateType;
import com.zenrodor.java.ui.a.d.grouping.FolderGroupBase;
import com.zenrodor.java.ui.a.d.grouping.GroupByDate;
import com.zenrodor.java.ui.a.d.grouping.GroupByEncryption;
import com.zenrodor.java.ui.a.d.grouping.GroupByName;
import com.zenrodor.java.ui.a.d.grouping.GroupBySize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.UUID;

import net.engio.mbassy.listener.Filter;
import net.engio.mbassy.listener.Handler;

public class DirectoryBrowser {
	/**
	 * Guards `items` and `files`, which the background sort thread, the event handlers and UI
	 * callers all touch; every reader and writer of those two collections takes it.
	 */
	final Object lock = new Object();
	
	private String id;
	public String getId() {
		return id;
	}

	/**
	 * Grouped view the UI reads; rebuilt by sort(), changed in place by applyFilter and the
	 * handlers, and replaced by changeLocation.
	 */
	GroupCollection<ItemChangeNotifier> items;
	/**
	 * Children of the current folder as loaded, including hidden and filtered-out ones; it is
	 * passed to loadFolder as the cache, and `items` is derived from it.
	 */
	List<MobileLocationItem> files;
	
	private BrowserItem focused;
	public BrowserItem getFocused() {
		return focused;
	}
	public void setFocused(BrowserItem focused) {
		this.focused = focused;
	}

	// the item a range selection (shift click) starts from, under the name the browser items use
	public BrowserItem getSelectionAnchor() {
		return getFocused();
	}
	public void setSelectionAnchor(BrowserItem selectionAnchor) {
		setFocused(selectionAnchor);
	}

	private ItemBatch listener;

	/**
	 * Decides the group and position of each item added to `items`; applySortOrder replaces it.
	 */
	FolderGroupBase sorter = new GroupByName(false);
	public boolean isForwardHistoryEmpty() {
		return forwardHistory.isEmpty();
	}
	public boolean isBackHistoryEmpty() {
		return backHistory.isEmpty();
	}
	/**
	 * Path from the root to the current folder; its top is the current directory, so most methods
	 * assume it is never empty.
	 */
	private Stack<MobileLocationItem> history;
	/**
	 * Folders left by navigateBack; filled only while history is enabled.
	 */
	private Stack<MobileLocationItem> forwardHistory;
	/**
	 * Folders left by navigating forward, sideways or up; only pushed to while history is enabled.
	 */
	private Stack<MobileLocationItem> backHistory;
	
	/**
	 * Runs on a new thread each call and returns at once: it clears `items` and snapshots `files`
	 * under the lock, filters the snapshot outside it, then adds items one by one under the lock,
	 * so readers can see a partly rebuilt list. Hidden items and ones already present are skipped.
	 */
	private void sort() {
		Thread syncingThread = new Thread(new Runnable() {
			@Override
			public void run() {
				List<MobileLocationItem> snapshot;
				synchronized (lock) {
					items.clear();	
					snapshot = new ArrayList<MobileLocationItem>(files);
				}

				Iterable<MobileLocationItem> result = processors.filterAll(snapshot);
				for(MobileLocationItem i: result) {
					BrowserItem item = BrowserItem.fromMobileLocationItem(i);

					synchronized (lock) {
						if(!items.contains(item) && !i.isHidden()) {
							sorter.addItem(items, item);
						}	
					}
				}
			}
		});
		
		syncingThread.start();
	}
	
	/**
	 * The syncing flag is stored on the group collection, not on the browser.
	 */
	public boolean isSyncing() {
		synchronized (lock) {
			return items.isListActive();
		}		
	}
	public void setSyncing(boolean isSyncing) {
		synchronized (lock) {
			items.setActive(isSyncing);
		}		
	}
	
	/**
	 * Updates the shared SearchFilter in the chain, so later sort() and onChildrenChanged passes
	 * use the same query, then applies it to the current listing.
	 */
	public void filterByName(CharSequence query) {
		SearchFilter filter = (SearchFilter) processors.get(SearchFilter.class);
		filter.setQuery(query);
		applyFilter(filter);
	}
	/**
	 * Updates the shared FileTypeFilter in the chain, the same way filterByName updates the search
	 * filter.
	 */
	public void filterByType(ItemKind fileType) {
		FileTypeFilter filter = (FileTypeFilter) processors.get(FileTypeFilter.class);
		filter.setFileType(fileType);
		applyFilter(filter);
	}
	
	public void clearNameFilter() {
		filterByName("");
	}
	public void clearTypeFilter() {
		filterByType(ItemKind.NONE);
	}
	/**
	 * Incremental pass over every loaded file: an item stays or is added only if both the name and
	 * type filters accept it and it is not hidden; otherwise it is removed if shown. Items already
	 * present keep their position.
	 */
	private void applyFilter(ItemFilter filter) {
		ItemFilter other = filter instanceof SearchFilter ? processors.get(FileTypeFilter.class) : processors.get(SearchFilter.class);
		synchronized (lock) {
			for(MobileLocationItem i: files) {
				BrowserItem item = BrowserItem.fromMobileLocationItem(i);
				if(filter.accepts(i) && other.accepts(i) && !i.isHidden()) {
					if(!items.contains(item)) {
						sorter.addItem(items, item);
					}
				} else if(items.contains(item)) {
					items.remove(item);
				}
			}
		}
	}
	
	/**
	 * Position is counted over the flattened group tree held by the index, so the result can be a
	 * group entry or an item.
	 */
	public ItemMarker getItem(int index) {
		synchronized (lock) {
			return (ItemMarker) this.index.itemAt(items, index);
		}		
	}
	public ItemMarker findByName(String name) {
		synchronized (lock) {
			return (ItemMarker) this.index.findNodeByName(items, name);
		}		
	}
	public ItemMarker findById(String id) {
		synchronized (lock) {
			return (ItemMarker) this.index.findByValue(items, id);
		}
	}
	/**
	 * A MobileLocationItem is looked up in the raw `files`, so it is found even when hidden or
	 * filtered out; anything else is looked up in the visible `items`.
	 */
	public boolean contains(Object item) {
		synchronized (lock) {
			if(item instanceof MobileLocationItem) {
				return files.contains(item);
			}
			return items.contains(item);
		}		
	}
	/**
	 * Looks only in the group the index picks for the item, matching by id and skipping parent
	 * items; null or a non-BrowserItem gives false.
	 */
	public boolean containsItemLike(Object item) {
		synchronized (lock) {
			if(item == null || !(item instanceof BrowserItem)) return false;
			
			ItemChangeNotifier group = index.findItem(items, (BrowserItem) item);
			if(group == null) return false;

			for(BrowserItem i : group) {
				if(i.getId().equals(((BrowserItem) item).getId()) && !i.isParentItem()) {
					return true;
				}
			}

			return false;
		}
	}
	
	/**
	 * Matches the name exactly or with ".bc" added, e.g. an item named "report" matches
	 * "report.bc"; only the group the index picks for that name is searched.
	 */
	public boolean containsName(String name) {
		synchronized (lock) {
			if(name == null) return false;

			ItemChangeNotifier group = index.findGroupByName(items, name);
			if(group == null) return false;

			for(BrowserItem item : group) {
				if(item.getName().equals(name) || (item.getName() + ".bc").equals(name)) return true;
			}

			return false;	
		}
	}
	
	public boolean isEmpty() {
		synchronized (lock) {
			return items.isEmpty();
		}		
	}
	
	private MobileLocation mobileLocation;
	public MobileLocation getMobileLocation() {
		return mobileLocation;
	}
	/**
	 * Selection and cut flags are cleared on the old `items` before it is replaced by a collection
	 * keyed by the new location id; the history then restarts at the new root and that root is
	 * loaded.
	 */
	public void changeLocation(MobileLocation location) {
		history.clear();
		
		setListener(null);
		clearSelection();
		clearCut();
		clearNameFilter();
		clearTypeFilter();
		mobileLocation = location;
		items = new GroupCollection<ItemChangeNotifier>(mobileLocation.getId());
		
		history.push(mobileLocation.getRootFolder());
		loadDirectory(mobileLocation.getRootFolder(), files);
	}
	
	FilterChain processors;
	private boolean historyEnabled = true;
	private TreeIndex<BrowserItem, ItemChangeNotifier> index;
	
	/**
	 * Static, so it is shared by every browser: loading a folder id in one browser cancels a
	 * running load of the same id started by another. Access is synchronized on the map itself.
	 */
	private static final Map<String, RefreshChildrenTask> tasks = new HashMap<String, RefreshChildrenTask>();	
	
	public void setHistoryEnabled(boolean historyEnabled) {
		this.historyEnabled = historyEnabled;
	}
	public ItemBatch getListener() {
		return listener;
	}
	public void setListener(ItemBatch listener) {
		this.listener = listener;
	}
	
	private ItemKind filterType = ItemKind.NONE;
	public ItemKind getFilterType() {
		return filterType;
	}
	/**
	 * Stores the type and applies it to the listing at once.
	 */
	public void setFilterType(ItemKind filterType) {
		this.filterType = filterType;
		filterByType(filterType);
	}
	private SelectionMode groupBy = SelectionMode.NONE;
	public SelectionMode getGroupBy() {
		return groupBy;
	}
	/**
	 * Only stores the value; the listing is not regrouped.
	 */
	public void setGroupBy(SelectionMode groupBy) {
		this.groupBy = groupBy;
	}
	private SortType sortOrder = SortType.AZ;
	public SortType getSortOrder() {
		return sortOrder;
	}
	/**
	 * Saves the order on the location and rebuilds the listing on a background thread.
	 */
	public void setSortOrder(SortType sortOrder) {
		this.sortOrder = sortOrder;
		mobileLocation.setSortingType(sortOrder);
		applySortOrder(sortOrder);
	}
	/**
	 * Each "new", "big" or A–Z choice passes false and its opposite passes true to the matching
	 * grouper; any other SortType value falls through to encryption grouping with both flags
	 * false.
	 */
	private void applySortOrder(SortType sortOrder) {
		switch(sortOrder) {
			case AZ:
				this.sorter = new GroupByName(false);
				break;
			case ZA:
				this.sorter = new GroupByName(true);
				break;
			case CREATED_NEW:
				this.sorter = new GroupByDate(false, DateType.CREATED );				
				break;
			case CREATED_OLD:
				this.sorter = new GroupByDate(true, DateType.CREATED );				
				break;
			case MODIFIED_NEW:
				this.sorter = new GroupByDate(false, DateType.MODIFIED);				
				break;
			case MODIFIED_OLD:
				this.sorter = new GroupByDate(true, DateType.MODIFIED);				
				break;
			case ACCESSED_NEW:
				this.sorter = new GroupByDate(false, DateType.ACCESSED);				
				break;
			case ACCESSED_OLD:
				this.sorter = new GroupByDate(true, DateType.ACCESSED);				
				break;
			case SIZE_BIG:
				this.sorter = new GroupBySize(false);				
				break;
			case SIZE_SMALL:
				this.sorter = new GroupBySize(true);				
				break;
			case ENCRYPTED:
				this.sorter = new GroupByEncryption(false, true);			
				break;
			case UNENCRYPTED:
				this.sorter = new GroupByEncryption(true, true);
				break;
		    default:
		        this.sorter = new GroupByEncryption(false, false);	 
		}
		// The sorter is set before sort() starts its thread, so the rebuild uses the new order.
		sort();
	}
	private ViewType viewMode = ViewType.LIST;
	public ViewType getViewMode() {
		return viewMode;
	}
	public void setViewMode(ViewType viewMode) {
		this.viewMode = viewMode;
		mobileLocation.setViewType(viewMode);
	}
	
	/**
	 * Nothing is loaded here; history holds only the root until attach() or refresh(). The sort
	 * order and view mode are read from the location, but the sorter keeps its name-ascending
	 * default until setSortOrder is called.
	 */
	public DirectoryBrowser(MobileLocation mobileLocation) {
		id = UUID.randomUUID().toString();
	
		items = new GroupCollection<ItemChangeNotifier>(id);
		index = new TreeIndex<BrowserItem, ItemChangeNotifier>();
		files = new ArrayList<MobileLocationItem>();
		history = new Stack<MobileLocationItem>();
		processors = new FilterChain();
		forwardHistory = new Stack<MobileLocationItem>();
		backHistory = new Stack<MobileLocationItem>();
		
		this.mobileLocation = mobileLocation;
		this.sortOrder = mobileLocation.getSortingType();
		this.viewMode = mobileLocation.getViewType();
		this.history.push(mobileLocation.getRootFolder());
	}
	public DirectoryBrowser(MobileLocation mobileLocation, SelectionMode groupBy) {
		this(mobileLocation);
		this.groupBy = groupBy;
	}
	/**
	 * setSortOrder writes the order back to the location and starts a rebuild; the view mode is
	 * set directly, so the location's view type is left as is.
	 */
	public DirectoryBrowser(MobileLocation mobileLocation, ItemKind fileType, SelectionMode groupBy, SortType sortOrder, ViewType viewMode) {
		this(mobileLocation, groupBy);
		this.filterType = fileType;
		this.setSortOrder(sortOrder);
		this.viewMode = viewMode;
	}
	/**
	 * Copies settings and the listener and appends the other browser's history entries after the
	 * root pushed by this(...); it loads nothing itself.
	 */
	public DirectoryBrowser(DirectoryBrowser browser) {
		this(browser.getMobileLocation(), browser.getFilterType(), browser.getGroupBy(), browser.getSortOrder(), browser.getViewMode());
		this.listener = browser.getListener();
		this.history.addAll(browser.history);
	}
	/**
	 * Subscribing before refresh() lets the handlers receive the events of the load it starts.
	 */
	public void attach() {
		MobileLocationEventBus.getBus().subscribe(this);
		refresh();
	}
	public void detach() {
		MobileLocationEventBus.getBus().unsubscribe(this);
	}	
	public void clearSelection() {
		synchronized (lock) {
			for(ItemChangeNotifier g : items) {
				for(BrowserItem c : g) {
					c.setSelected(false);
				}
			}	
		}
	}
	public void clearCut() {
		synchronized (lock) {
			for(ItemChangeNotifier g : items) {
				for(BrowserItem c : g) {
					c.setCut(false);
				}
			}
		}
	}
	public void selectDirectories() {
		synchronized (lock) {
			for(ItemChangeNotifier g : items) {
				for(Object i : g) {
					BrowserItem c = (BrowserItem) i;
					if(c.isDirectory()) {
						c.setSelected(true);
					}
				}
			}
		}
	}
	public void selectFiles() {
		synchronized (lock) {
			for(ItemChangeNotifier g : items) {
				for(Object i : g) {
					BrowserItem c = (BrowserItem) i;
					if(!c.isDirectory()) {
						c.setSelected(true);
					}
				}
			}
		}
	}
	public void selectAll() {
		synchronized (lock) {
			for(ItemChangeNotifier g : items) {
				for(Object i : g) {
					BrowserItem c = (BrowserItem) i;
					c.setSelected(true);
				}
			}
		}
	}

	public void deselectDirectories() {
		synchronized (lock) {
			for(ItemChangeNotifier g : items) {				
				for(Object i : g) {
					BrowserItem c = (BrowserItem) i;
					if(c.isDirectory()) {
						c.setSelected(false);
					}
				}
			}
		}
	}
	public void deselectFiles() {
		synchronized (lock) {
			for(ItemChangeNotifier g : items) {
				for(Object i : g) {
					BrowserItem c = (BrowserItem) i;
					if(!c.isDirectory()) {
						c.setSelected(false);
					}
				}
			}
		}
	}
	
	public ArrayList<BrowserItem> getSelectedDirectories() {
		ArrayList<BrowserItem> result = new ArrayList<BrowserItem>();
		synchronized (lock) {
			for(ItemChangeNotifier g : items) {
				for(Object i : g) {
					BrowserItem c = (BrowserItem) i;
					if(c.isDirectory() && c.isSelected()) {
						result.add(c);
					}
				}
			}
		}
		
		return result;
	}
	
	public ArrayList<BrowserItem> getSelectedFiles() {
		ArrayList<BrowserItem> result = new ArrayList<BrowserItem>();
		synchronized (lock) {
			for(ItemChangeNotifier g : items) {
				for(Object i : g) {
					BrowserItem c = (BrowserItem) i;
					if(!c.isDirectory() && c.isSelected()) {
						result.add(c);
					}
				}
			}
		}
		
		return result;
	}
	
	public List<BrowserItem> getSelectedItems() {
		List<BrowserItem> result = new ArrayList<BrowserItem>();
		synchronized (lock) {
			for(ItemChangeNotifier g : items) {
				for(Object i : g) {
					BrowserItem c = (BrowserItem) i;
					if(c.isSelected()) {
						result.add(c);
					}
				}
			}
		}
		
		return result;
	}

	public void deselectAll() {
		synchronized (lock) {
			for(ItemChangeNotifier g : items) {
				for(Object i : g) {
					BrowserItem c = (BrowserItem) i;
					c.setSelected(false);
				}
			}
		}
	}

	/**
	 * Synchronized on this object, apart from `lock`. Items disabled while the load ran are
	 * re-enabled first, whatever the outcome.
	 */
	@Handler(filters = {@Filter(TaskTypeEventFilter.class)})
	public synchronized void onTaskFinished(TaskEvent event) {
		enableItems();

		RefreshChildrenTask task = (RefreshChildrenTask) event.getTask();
		
		// On failure any task still registered for that folder is cancelled; if the failed folder
		// is the current one, the browser moves to the previous entry of a copied history and
		// reports the error.
		if(task.getError() != null && task.getState() == TaskState.FAILED_WITH_ERROR) {
			synchronized (tasks) {
				if(tasks.containsKey(task.getFolderItem().getId())) {
					RefreshChildrenTask ongoingTask = tasks.get(task.getFolderItem().getId());
					ongoingTask.cancel();
				}
			}

			// loading the current folder failed: step back to the previous one and report the error
			MobileLocationItem parent = this.getHistoryCopy().peek();
			if(parent.getId().equals(task.getFolderItem().getId())) {
				Stack<MobileLocationItem> h = this.getHistoryCopy();
				h.pop();
				
				// The first pop drops the entry pushed when entering the failed folder; navigateTo
				// then pushes the failed folder onto the back stack, and the second pop removes
				// it, so the failed folder is left out of back history.
				if(historyEnabled && !this.backHistory.isEmpty()) {
					this.backHistory.pop();
				}
				
				if(!h.empty()) {					
					this.navigateTo(h.peek());
					ExceptionEvent exceptionEvent = new ExceptionEvent(this.id, task.getFolderItem().getId(), task.getError());						
					ViewModelEventBus.getBus().publish(exceptionEvent);
					if(historyEnabled) {
						this.backHistory.pop();
					}
				}
			}
		}
		
		// Failed tasks are finished too, so each finished task is unregistered here and a
		// ParentEvent carrying this browser's id and the folder id is published.
		if(task.isFinished()) {
			synchronized (tasks) {
				if(tasks.containsKey(task.getFolderItem().getId())) {
					tasks.remove(task.getFolderItem().getId());
				}
			}

			ParentEvent parentEvent = new ParentEvent(this.id, task.getFolderItem().getId());
			ViewModelEventBus.getBus().publish(parentEvent);
		}
	}
	
	@Handler(filters = {@Filter(ParentItemsEventFilter.class)})
	public synchronized void onChildrenChanged(final ParentItemsEvent event) {
		if(!this.history.peek().getId().equals(event.getParentId())) return;
		
		for(String toRemove : event.getItemIds()) {
			for (int i = files.size() - 1; i >= 0; i--) {
				if(files.get(i).getId().equals(toRemove)) {
					synchronized (lock) {
						files.remove(i);
					}
				}
			}
			// findById takes the lock itself, so it is called between the locked removals.
			ItemMarker marker = findById(toRemove);
			if(marker != null) {
				synchronized (lock) {
					items.remove(marker);
				}
			}
		}

		for(MobileLocationItem toAdd : event.getItems()) {
			for (int i = 0; i < files.size(); i++) {
				if(files.get(i).getId().equals(toAdd.getId())) {
					synchronized (lock) {
						files.remove(i);
					}
				}
			}
			ItemMarker marker = findById(toAdd.getId());
			if(marker != null) {
				synchronized (lock) {
					items.remove(marker);
				}
			}
		}	
		
		synchronized (lock) {
			files.addAll(event.getItems());
		}
		Iterable<MobileLocationItem> result = processors.filterAll(event.getItems());

		for(MobileLocationItem i : result) {
			BrowserItem item = BrowserItem.fromMobileLocationItem(i);

			synchronized (lock) {
				if(!items.contains(item) && !i.isHidden()) {
					sorter.addItem(items, item);
				}		
			}
		}
	}

	@Handler(filters = {@Filter(ItemStateEventFilter.class)})
	public void onItemChanged(final ItemStateEvent event) {
		if(!this.history.peek().getId().equals(event.getItem().getParentId())) return;
		BrowserItem item = BrowserItem.fromMobileLocationItem(event.getItem());				

		synchronized (lock) {
			if(items.contains(item)) {
				BrowserItem browserItem = (BrowserItem) findById(item.getId());
				if(event.isFailed()) {
					browserItem.setEnabled(!item.hasChildren());
					browserItem.notifyListeners(ItemProperty.TASK);
				} else if(event.isDone()) {				
					browserItem.setMobileLocationItem(event.getItem());
				}				
			}
		}
	}
	
	public MobileLocationItem getCurrentDirectory() {
		return history.peek();
	}	
	
	/**
	 * Callers can pop the copy without changing navigation, as onTaskFinished does.
	 */
	public Stack<MobileLocationItem> getHistoryCopy() {
		Stack<MobileLocationItem> copy = new Stack<MobileLocationItem>();
		copy.addAll(history);
		return copy;
	}
	/**
	 * Returns the history entry whose id equals the item's parent id, or null when the item has no
	 * parent id or its parent is not on the current path.
	 */
	private MobileLocationItem findParentInHistory(MobileLocationItem item) {
		if(item.getParentId() != null) {
			for(MobileLocationItem h : history) {
				if (item.getParentId().equals(h.getId())) {
					return h;
				}
			}
		}
	    return null;
	} 
	public List<SortableItem> getItemList() {
		return index.flatten(items);
	}
	
	/**
	 * Used when the target's parent is already on the path: history is popped down to that parent
	 * and the target pushed. Example: history [root, A, B, C] and target D under A gives [root, A,
	 * D].
	 */
	private boolean navigateBackTo(MobileLocationItem to) {
		if(!to.isDirectory()) {
			return false;
		}
		
		MobileLocationItem parent = findParentInHistory(to);
		if(parent != null) {
			disableItems();
			
			if(historyEnabled) {
				backHistory.push(getHistoryCopy().peek());
			}
			
			while(!history.peek().getId().equals(parent.getId())) {
				history.pop();
	        }
			
			history.push(to);
			loadDirectory(to, files);
			return true;
		}
	
		return false;
	} 	
	
	/**
	 * A running task for the same folder id is cancelled and replaced, so each folder id has at
	 * most one registered task; onTaskFinished unregisters it.
	 */
	public RefreshChildrenTask loadDirectory(MobileLocationItem parent, List<MobileLocationItem> cache) {
		synchronized (tasks) {
			if(tasks.containsKey(parent.getId())) {
				RefreshChildrenTask task = tasks.get(parent.getId());
				task.cancel();
				tasks.remove(parent.getId());
			}
			
			RefreshChildrenTask task = mobileLocation.loadFolder(parent, cache);			
			tasks.put(parent.getId(), task);
			
			return task;	
		}	
	}
	public int size() {
		synchronized (lock) {
			return index.totalSize(items);	
		}		
	}
	/**
	 * Items stay disabled while a load runs; onTaskFinished turns them back on.
	 */
	private void disableItems() {
		synchronized (lock) {
			for(ItemChangeNotifier g : items) {
				for(BrowserItem c : g) {
					c.setEnabled(false);
				}
			}
		}
	}
	private void enableItems() {
		synchronized (lock) {
			for(ItemChangeNotifier g : items) {
				for(BrowserItem c : g) {
					c.setEnabled(true);
				}
			}
		}
	}
	public void updateItems() {
		synchronized (lock) {
			for(ItemChangeNotifier g : items) {
				for(BrowserItem c : g) {
					c.resetAnimationState();
				}
			}
		}
	}
	
	/**
	 * Three cases: a child in the current listing is pushed onto history; an item whose parent is
	 * not on the path gets a history rebuilt from its ancestors; otherwise navigateBackTo trims
	 * the path.
	 */
	public boolean navigateTo(MobileLocationItem item) {
		if(!item.isDirectory()) {
			return false;
		}			
		
		if(files.contains(item) ) {
			disableItems();
			
			if(historyEnabled) {
				backHistory.push(getHistoryCopy().peek());
			}
			
			history.push(item);
			loadDirectory(item, files);
			return true;
		}
		
		MobileLocationItem parent = findParentInHistory(item);			
		if(parent == null) {
			disableItems();
			List<MobileLocationItem> parents = mobileLocation.getAncestors(item);
			
			if(historyEnabled) {
				backHistory.push(getHistoryCopy().peek());
			}
			
			history = new Stack<MobileLocationItem>();
			// Ancestors are pushed from the last index down, so the last element ends at the
			// bottom; e.g. [B, A, root] gives [root, A, B, item].
			for(int i = parents.size() - 1; i >= 0; i--) {
				history.push(parents.get(i));
			}
			
			history.push(item);
			loadDirectory(item, files);
			return true;
		} else {
			return navigateBackTo(item);
		}
	}
	
	/**
	 * Needs at least two history entries: with only the root, the pop empties the stack and peek
	 * throws EmptyStackException. The parent is usually reached through navigateBackTo, which
	 * pushes it again.
	 */
	public void navigateUp() {
		history.pop();
		navigateTo(history.peek());
	}
	
	/**
	 * The current folder moves to the forward stack and the path to the popped folder is rebuilt
	 * from its ancestors, as in navigateTo.
	 */
	public void navigateBack() {
		if(historyEnabled && backHistory.size() > 0) {
			disableItems();
			forwardHistory.push(getHistoryCopy().peek());
			
			MobileLocationItem toPop = backHistory.pop();
			List<MobileLocationItem> parents = mobileLocation.getAncestors(toPop);
			
			history = new Stack<MobileLocationItem>();
			
			for(int i = parents.size() - 1; i >= 0; i--) {
				history.push(parents.get(i));
	        }
			
			history.push(toPop);
			loadDirectory(toPop, files);
		}
	}
	
	/**
	 * Mirror of navigateBack: the current folder goes onto the back stack and the path to the
	 * popped forward entry is rebuilt.
	 */
	public void navigateForward() {
		if(historyEnabled && forwardHistory.size() > 0) {
			disableItems();
			backHistory.push(getHistoryCopy().peek());
			
			MobileLocationItem toPop = forwardHistory.pop();
			List<MobileLocationItem> parents = mobileLocation.getAncestors(toPop);
			
			history = new Stack<MobileLocationItem>();
			
			for(int i = parents.size() - 1; i >= 0; i--) {
				history.push(parents.get(i));
	        }
			
			history.push(toPop);
			loadDirectory(toPop, files);
		}
	}
	
	private void clearItems() {
		synchronized (lock) {
			items.clear();
			files.clear();
		}
	}
	/**
	 * Reloads without clearing, so loaded children are merged in by onChildrenChanged.
	 */
	public void refresh() {
		reload(false);
	}
	/**
	 * With clear set, `items` and `files` are emptied before the current folder is loaded again.
	 */
	public void reload(boolean clear) {
		if(clear) {
			clearItems();
		}
		
		loadDirectory(history.peek(), files);
	}
	/**
	 * BrowserItems are located as items; any other marker is cast to FileGroupKey and located as a
	 * group entry.
	 */
	public int indexOf(ItemMarker item) {
		synchronized (lock) {
			if(item instanceof BrowserItem) {
				return index.indexOfItem(items, (BrowserItem) item);
			}

			return index.indexOfKey(items, (FileGroupKey) item);
		}		
	}
	/**
	 * Returns null when the item is in no group.
	 */
	public String getGroupName(BrowserItem item) {
		synchronized (lock) {
			ItemChangeNotifier group = index.findItem(items, item);
			if(group != null) {
				return group.getGroup().getName();
			}

			return null;	
		}		
	}
}
