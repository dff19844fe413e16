/*
 * Walks a remote directory tree depth first and reports only files to the visitor, so the
 * collected list holds no directories. Directory contents are fetched from the remote source one
 * directory at a time, blocking until each listing arrives.
 */
package com.zenrodor.java.e.walk.walker;

import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.mobile.MobileLocation;
import com.zenrodor.java.mobile.MobileLocationItem;
import com.zenrodor.java.e.options.CacheSource;
import com.zenrodor.java.mobile.walk.visitor.Visitor;

import java.util.Arrays;
import java.util.List;
import java.util.Stack;

/**
 * Recursively walks through the storage provider project
 */
public class DirectoryWalker extends CollectingWalker {

    /**
     * Provides information how deep inside the directory tree the walker is atm
     */
    private MobileLocationItem currentDirectory;

    /**
     * Walks through directory locations
     *
     * @param mobileLocation
     */
    public DirectoryWalker(MobileLocation mobileLocation, MobileLocationItem rootItem, CancelToken cancelToken) throws Exception {
        // Arrays.asList gives a fixed-size list; walk only reads it, through addAll.
        this(mobileLocation, Arrays.asList(rootItem), cancelToken);
    }

    public DirectoryWalker(MobileLocation mobileLocation, List<MobileLocationItem> rootItems, CancelToken cancelToken) throws Exception {
        super(mobileLocation, rootItems, cancelToken);
    }

    public MobileLocationItem getCurrentDirectory() {
        return this.currentDirectory;
    }

    /**
     * Uses an explicit stack instead of recursion, so deep trees cannot overflow the call stack.
     * Last-pushed items pop first: roots [A, B] start with B, and a directory's children are
     * handled before its remaining siblings.
     */
    @Override
    public void walk(final Visitor iterator, CancelToken cancelToken) throws Exception {
        final Stack<MobileLocationItem> stack = new Stack<>();
        stack.addAll(this.rootItems);

        while (stack.size() > 0) {
            MobileLocationItem rootItem = stack.pop();
            if (rootItem.isDirectory()) {
                // Records the directory listed most recently, which getCurrentDirectory exposes
                // while the walk runs.
                this.currentDirectory = rootItem;

                // add children, if they exist
                List<MobileLocationItem> children = this.mobileLocation.listChildren(rootItem, CacheSource.REMOTE, this.mobileLocation.getListingOptions(), cancelToken).blockingSingle();
                for (MobileLocationItem child : children) {
                    stack.push(child);
                }
            } else {
                // if something is not a directory, provide the item to the visitor
                iterator.visit(rootItem);
            }
        }
    }
}
