/*
 * Orders a mixed list of browser items and folder entries, and finds insert positions in a list
 * sorted that way. Two browser items are ordered by the sort order's ItemComparator. When a folder
 * entry is involved, the entry's stored key is compared with the key that FileSorter derives for
 * the item. On equal keys the entry sorts ahead of the item.
 */
package com.zenrodor.java.ui.display;

import com.zenrodor.java.e.options.SortOrder;
import com.zenrodor.java.persist.sort.ItemComparator;
import com.zenrodor.java.ui.lambdas.BrowserItem;
import com.zenrodor.java.ui.lambdas.FolderEntry;
import com.zenrodor.java.ui.lambdas.ListItem;

import java.util.Comparator;
import java.util.List;

public class SortHelper 
{	
	public static Comparator<ListItem> comparatorFor(final SortOrder order)
	{
		return new Comparator<ListItem>()
		{
			// Fetched once for each comparator instance, so every compare call uses the same
			// comparator and sign.
			private ItemComparator comparator = order.getComparator();
			
			@Override
			public final int compare(ListItem lhs, ListItem rhs)
			{
				if (lhs instanceof BrowserItem && rhs instanceof BrowserItem)
					return comparator.compareItems(((BrowserItem) lhs).getMobileLocationItem(), ((BrowserItem) rhs).getMobileLocationItem());
				
				int result = 0;
				Comparable lhsKey;
				Comparable rhsKey;
				
				if (lhs instanceof FolderEntry && rhs instanceof BrowserItem)
				{
					lhsKey = ((FolderEntry) lhs).getSortKey();
					rhsKey = FileSorter.sortKey(order, (BrowserItem) rhs);
				}
				else if (lhs instanceof BrowserItem && rhs instanceof FolderEntry)
				{
					lhsKey = FileSorter.sortKey(order, (BrowserItem) lhs);
					rhsKey = ((FolderEntry) rhs).getSortKey();
				}
				else
				{
					// Any pair that is neither two items nor an entry and an item is cast as two
					// folder entries. Any other ListItem type here throws ClassCastException.
					lhsKey = ((FolderEntry) lhs).getSortKey();
					rhsKey = ((FolderEntry) rhs).getSortKey();
				}
				
				// Keys of different runtime types, such as a Date against a String label, are not
				// compared, and result stays 0. The sign multiplies the key comparison and so sets
				// the direction between groups.
				if (lhsKey.getClass().isInstance(rhsKey))
				{
					result = comparator.getSign() * FileSorter.compareKeys(lhsKey, rhsKey);
				}
				// On a tie the browser item goes after the folder entry, so an entry comes before
				// the items whose key equals its own.
				if (result == 0)
				{
					if (lhs instanceof BrowserItem)
					{
						result = 1;
				    }
					else if (rhs instanceof BrowserItem)
					{
						result = -1;
				    }
				}
				
				return result;
			}
		};
	}
	
	/**
	 * Searches the specified list using a binary search to find the position of a key, according to a given comparator.
	 * Returns the insert position if the key is not found.
	 * 
	 * @param list the list to be searched
	 * @param key the key to be searched for
	 * @param c the comparator for sort order
	 * @return index of the key in the list, or the insert position
	 */
    public static <T> int binarySearch(List<? extends T> list, T key, Comparator<? super T> c)
    {
     	int low = 0;
        int high = list.size() - 1;
     	while (low <= high) 
    	{
    		// The unsigned shift halves the sum without it overflowing into a negative index.
    		int mid = (low + high) >>> 1;
    	    T midVal = list.get(mid);
    	    int cmp = c.compare(midVal, key);
    		if (cmp < 0)
    		{
    		    low = mid + 1;
    		}
    		else if (cmp > 0)
    	    {
    			high = mid - 1;
    	    }
    		else
    		{
    			return mid;
    		}
    	}
     	// Unlike Collections.binarySearch, this returns the plain insert position rather than a
     	// negative value. Searching for B in [A, C] moves low to 1, then high to 0, and returns 1.
     	// An empty list returns 0. With duplicates, any matching index may be returned.
     	return low;  
    }
}
