/*
 * Holds the groups of a grouped view as an ObservableList of ItemGroups, where a header row per
 * group counts only while the list is active, because hasHeader mirrors isActivated. clear,
 * contains and remove lock a private LOCK that is separate from the inherited list lock. They keep
 * group positions consistent when members or whole groups are removed.
 */
package com.zenrodor.java.ui.model;

import com.zenrodor.java.ui.observable.ObservableList;

public class GroupedList<E extends ItemGroup> extends ObservableList<E>
{
    final private Object LOCK;

    public GroupedList(String id)
    {
        super(id);
        LOCK = new Object();
    }

    public boolean hasHeader()
    {
        return this.isActivated();
    }

    public void setActive(boolean active)
    {
        if (active)
        {
            activate();
        }
        else
        {
            deactivate();
        }
    }

    public void clear()
    {
        synchronized(LOCK)
        {
            // Each group's members are cleared first, publishing their removals at that group's
            // position; then the group rows are removed with offset 1 while active.
            for (ItemGroup group : this)
            {
                group.clear();
            }
            super.clear(isActivated() ? 1 : 0);
        }
    }

    public boolean contains(Object o)
    {
        synchronized(LOCK)
        {
            if (o == null)
            {
                return false;
            }

            if (o instanceof ItemGroup)
            {
                for (ItemGroup group : this)
                {
                    if (((ItemGroup)o).getKey2().equals(group.getKey2()))
                    {
                        return true;
                    }
                }
                return false;
            }

            // KeyedItem is tested before SortableItem, so a KeyedItem argument matches only group
            // keys and is never searched among group members.
            if (o instanceof KeyedItem)
            {
                for (ItemGroup group : this)
                {
                    if (group.getKey2().equals(o))
                    {
                        return true;
                    }
                }
                return false;
            }

            if (o instanceof SortableItem)
            {
                for (ItemGroup group: this)
                {
                    if (group.containsItem((SortableItem)o))
                    {
                        return true;
                    }
                }
                return false;
            }

            return false;
        }
    }

    public boolean remove(Object o)
    {
        synchronized(LOCK)
        {
            if (o == null)
            {
                return false;
            }

            if (o instanceof SortableItem)
            {
                for (int index = 0; index < this.size(); ++index)
                {
                    if (this.getItem(index).removeItem((SortableItem)o))
                    {
                        // Removing one member moves every later group's first row up by one.
                        for (int index1 = index+1; index1 < this.size(); ++index1)
                        {
                            ((ItemGroup)getItem(index1)).setPosition(((ItemGroup)getItem(index1)).getPosition()-1);
                        }

                        // A group left empty is removed through the ItemGroup branch.
                        if (((ItemGroup)this.getItem(index)).size() == 0)
                        {
                            remove(this.getItem(index));
                        }

                        return true;
                    }
                }
                return false;
            }
            else if (o instanceof ItemGroup)
            {
                ItemGroup group = (ItemGroup)o;
                int index = indexOf(group);
                // With a header, offset becomes the header's flat index; passing offset minus
                // index makes the published index equal to that, e.g. position 5 publishes 4.
                int offset = group.getPosition();

                if (this.hasHeader())
                {
                    offset--;
                }

                if (super.removeItem(group, offset - index))
                {
                    // Later groups move up by the removed member count, plus one for the header
                    // when shown; this runs before the group is cleared, since clearing drops its
                    // size to zero.
                    for (int index1 = index; index1 < size(); ++index1)
                    {
                        ItemGroup group1 = (ItemGroup)getItem(index1);
                        group1.setPosition(group1.getPosition() - group.size());

                        // Additionally move position to account for header item
                        if (this.hasHeader())
                        {
                            group1.setPosition(group1.getPosition() - 1);
                        }
                    }

                    ((ItemGroup)o).clear();

                    return true;
                }
                return false;
            }

            return false;
        }
    }

    @Override
    public String toString()
    {
        // Joins each group's own string form with commas inside brackets.
        if (this.size() == 0)
        {
            return "[ ]";
        }
        String ret = "[ ";
        for (int i = 0; i < this.size() - 1; ++i)
        {
            ret = ret + this.getItem(i).toString() + " , ";
        }
        ret = ret + this.getItem(this.size() - 1) + " ]";
        return ret;
    }
    }
