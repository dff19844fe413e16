/*
 * Walks a remote tree depth first like DirectoryWalker, but reports every item, directories
 * included, before its children are listed, which gives a full snapshot of the tree. Unlike
 * LocalFileWalker it does not apply ignoredNames. Each directory listing is requested from the
 * remote source and blocks until it arrives.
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
 * Iterates through all items in the storage provider in a recursive manner.
 */
public class FileSnapshot extends CollectingWalker {

    /**
     * Provides information how deep inside the directory tree the walker is atm
     */
    private MobileLocationItem currentDirectory;

    /**
     * Iterates through a storage provider completely
     *
     * @param mobileLocation storage provider which implementation should be walked through.
     * @param rootItem       where to start the walk.
     */
    public FileSnapshot(MobileLocation mobileLocation, MobileLocationItem rootItem, CancelToken cancelToken) throws Exception {
        this(mobileLocation, Arrays.asList(rootItem), cancelToken);
    }

    /**
     * Iterates through all items in a provider, including nested folders and trees
     *
     * @param mobileLocation  storage provider which implementation should be walked through.
     * @param folderActions   root items to start the walk.
     */
    public FileSnapshot(MobileLocation mobileLocation, List<MobileLocationItem> folderActions, CancelToken cancelToken) throws Exception {
        super(mobileLocation, folderActions, cancelToken);
    }

    public MobileLocationItem getCurrentDirectory() {
        return this.currentDirectory;
    }

    /**
     * Pre-order on a stack: a directory is visited, then its children are pushed and the last
     * child pushed is handled next. For roots [A, B], where A is a directory holding x and y, the
     * visit order is B, A, y, x.
     */
    @Override
    public void walk(final Visitor visitor, CancelToken cancelToken) throws Exception {
        final Stack<MobileLocationItem> stack = new Stack<>();
        stack.addAll(this.getRootItems());

        while (stack.size() > 0) {
            MobileLocationItem rootItem = stack.pop();
            visitor.visit(rootItem);

            if (rootItem.isDirectory()) {
                // Updated only for directories, so while files are being visited it still names
                // the directory listed last.
                this.currentDirectory = rootItem;

                // add children, if they exist
                List<MobileLocationItem> children = this.mobileLocation.listChildren(rootItem, CacheSource.REMOTE, this.mobileLocation.getListingOptions(), cancelToken).blockingSingle();
                for (MobileLocationItem child : children) {
                    stack.push(child);
                }
            }
        }
    }
}
