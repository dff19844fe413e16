package com.zenrodor.java.ui.controller.browser;

import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.support.Platform2;

import java.io.File;
import java.util.ArrayList;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;

import net.contentobjects.jnotify.JNotify;
import net.contentobjects.jnotify.JNotifyException;
import net.contentobjects.jnotify.JNotifyListener;

/**
 * Controller for File-System-Watcher
 * Objects of this class point on a filesystem directory, to watch if a file is dragged there.
 * If a file is dragged in the directory, the path of the created file is passed to the registered listener.
 */
public class FileSystemWatcher implements JNotifyListener {

    private String fileToWatchFor;
    private StringProperty draggedFilePath = new SimpleStringProperty();

    private StringProperty createdFileProperty = new SimpleStringProperty();

    private ArrayList watchList;



    public FileSystemWatcher() {
        watchList = new ArrayList<Integer>();
        Logger.getVolumeWatcher().info("file-system-watcher constructor | app internals directory: "
                + Platform2.getDataDirectory());
    }

    /**
     * Adds a watch on a directory
     *
     * @param path path of the directory to watch for
     * @param mask bitwise mask of event types to catch
     * @param watchSubtree whether to watch sub-directories as well
     */
    public void addWatcher(String path, int mask, boolean watchSubtree) {
        try {
            // Add a watch and receive the watch ID
            int watchId = JNotify.addWatch(path, mask, watchSubtree, this);
            Logger.getVolumeWatcher().info("file-system-watcher add-watcher | added %s watch on path %s",
                    watchSubtree ? "recursive" : "non recursive", path);
            watchList.add(watchId);
        } catch (JNotifyException e) {
            Logger.getVolumeWatcher().errorWithThrowable("file-system-watcher add-watcher", e);
        }
    }


    /**
     * Use this method if you are looking for a "newly created file" in a particular directory, that's of a specific name.
     * Once the file is created in the directory, its path is passed to the given listener.
     *
     * @param path path of the directory to watch for
     * @param fileNameWithoutExtension name the created file has to contain
     * @param mask bitwise mask of event types to catch
     * @param subTree whether to watch sub-directories as well
     * @param listener listener that receives the path of the created file
     */
    public void watchForDraggedFile(String path, String fileNameWithoutExtension, int mask, boolean subTree, ChangeListener listener) {
        try {
            // Add a watch and receive the watch ID
            int watchId = JNotify.addWatch(path, mask, subTree, this);
            fileToWatchFor = fileNameWithoutExtension;
            watchList.add(watchId);
            draggedFilePath.addListener(listener);

        } catch (JNotifyException e) {
            Logger.getVolumeWatcher().errorWithThrowable("file-system-watcher watch-for-dragged-file", e);
        }
    }

    /**
     * Removes a watch
     * @param id ID of the watcher
     */
    public void removeWatcher(int id) {
        try {
            // Remove the watch
            JNotify.removeWatch(id);
            watchList.remove(Integer.valueOf(id));
        } catch (JNotifyException e) {
            e.printStackTrace();
        }
    }


    public StringProperty getCreatedFileProperty() {
        return createdFileProperty;
    }

    /* File Actions with JNotify */

    @Override
    public void fileCreated(int watchId, String rootPath, String fileName) {
        if (fileToWatchFor != null) {
            if (fileName.contains(fileToWatchFor) && !fileName.contains(".zenrodor-internals")) {
                if(!rootPath.endsWith(File.separator)) {
                    rootPath += File.separator;
                }
                draggedFilePath.set(rootPath + fileName);
                fileToWatchFor = null;
                removeWatcher(watchId);
            }
        }
        Logger.getVolumeWatcher().info("file-system-watcher file-created | file \"%s\" was created at path %s", fileName, rootPath);
    }

    @Override
    public void fileDeleted(int id, String path, String name) {
        Logger.getVolumeWatcher().info("file-system-watcher file-deleted | file \"%s\" was deleted at path %s", name, path);
    }

    @Override
    public void fileModified(int id, String path, String name) {
        Logger.getVolumeWatcher().info("file-system-watcher file-modified | file \"%s\" was modified at path %s", name, path);
    }

    @Override
    public void fileRenamed(int id, String path, String oldName, String newName) {
        Logger.getVolumeWatcher().info("file-system-watcher file-renamed | file \"%s\" was renamed to \"%s\" at path %s", oldName, newName, path);
    }
}
