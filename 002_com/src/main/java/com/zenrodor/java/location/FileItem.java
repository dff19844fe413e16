package com.zenrodor.java.location;

public class FileItem {

    private String displayName;
    private boolean directory;

    public FileItem(String displayName) {
        this.displayName = displayName;
    }

    public FileItem(String displayName, boolean directory) {
        this.displayName = displayName;
        this.directory = directory;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isDirectory() {
        return directory;
    }

    /**
     * Insert a suffix to the file name before the file extension (if the item does not represent a directory)
     * @param suffix The suffix
     */
    public void insertSuffix(String suffix) {
        if (directory || !displayName.contains(".")) {
            displayName += " " + suffix;
        } else {
            displayName = displayName.substring(0, displayName.lastIndexOf(".")) + " " + suffix + displayName.substring(displayName.lastIndexOf("."));
        }
    }
}
