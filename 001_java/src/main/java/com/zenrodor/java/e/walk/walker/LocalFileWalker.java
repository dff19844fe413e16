/*
 * Walks a folder on the device's own file system depth first and reports every item to the
 * visitor, directories included. Children are read with LocalFile.listFiles and wrapped as new
 * MobileLocationItems. Each child inherits its storage id and encryption flag from its parent and
 * takes the parent's id as its parent id. Names in ignoredNames are skipped, together with
 * everything below them.
 */
package com.zenrodor.java.e.walk.walker;

import com.zenrodor.java.file.LocalFile;
import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.mobile.MobileLocation;
import com.zenrodor.java.mobile.MobileLocationItem;
import com.zenrodor.java.mobile.walk.visitor.Visitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Stack;

/**
 * Walks through a local directory
 */
public class LocalFileWalker extends CollectingWalker {

    /**
     * Walks through a single root item from device storage
     *
     * @param mobileLocation
     * @param rootItem
     */
    public LocalFileWalker(MobileLocation mobileLocation, MobileLocationItem rootItem, CancelToken cancelToken) throws Exception {
        // Copies into an ArrayList so the root list is resizable, unlike the plain Arrays.asList
        // used by the other walkers.
        this(mobileLocation, new ArrayList<>(Arrays.asList(rootItem)), cancelToken);
    }

    /**
     * Walks through directory locations
     *
     * @param mobileLocation
     * @param rootItems
     */
    public LocalFileWalker(MobileLocation mobileLocation, List<MobileLocationItem> rootItems, CancelToken cancelToken) throws Exception {
        super(mobileLocation, rootItems, cancelToken);
    }

    /**
     * Builds without a cancel token, so the visitor never checks for cancellation.
     */
    protected LocalFileWalker(MobileLocation mobileLocation, List<MobileLocationItem> folderActions) throws Exception {
        super(mobileLocation, folderActions);
    }

    /**
     * This method does not read the token itself; only the visitor in CollectingWalker checks it.
     */
    @Override
    public void walk(Visitor visitor, CancelToken cancelToken) {
        Stack<MobileLocationItem> stack = new Stack<>();
        stack.addAll(this.rootItems);

        // pop until the stack is empty
        while (stack.size() > 0) {
            MobileLocationItem rootAction = stack.pop();

            // occasionally directories include .DS_Store files on OS X.
            // skip those
            if (ignoredNames.contains(rootAction.getDisplayName())) {
                // Skipping before visit and before listing also leaves out everything under an
                // ignored directory.
                continue;
            }

            visitor.visit(rootAction);

            // the action represents a directory on the device filesystem.
            // we need to walk through it further
            if (rootAction.isDirectory()) {
                LocalFile directory = LocalFile.fromPath(rootAction.getFileSystemPath());
                LocalFile[] filesAndFolders = directory.listFiles();

                // A null listing is treated as no children.
                if (filesAndFolders != null) {
                    for (LocalFile entry : filesAndFolders) {
                        MobileLocationItem action = new MobileLocationItem(this.mobileLocation,
                                rootAction.getStorageId(),
                                rootAction.getId(),
                                entry.getName(),
                                entry.length(),
                                rootAction.isEncrypted(),
                                entry.isDirectory());
                        // Each child gets the entry's URI as its path, so when it is popped it can
                        // be listed in turn.
                        action.setFileSystemPath(entry.getUri());
                        stack.push(action);
                    }
                }
            }
        }
    }
}
