/*
 * Holds a display name and a directory flag, and adds a suffix to the name while keeping a file's
 * extension at the end.
 */
package com.zenrodor.java.persist;

public class RemoteFolder {

    private boolean directory;

    private String displayName;

    /**
     * The directory flag stays false here, so addSuffix treats the name as a file name.
     */
    public RemoteFolder(String displayName) {
        this.displayName = displayName;
    }

    public RemoteFolder(String displayName, boolean directory) {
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
     * For a file the suffix goes before the last dot: "report.pdf" with "(1)" becomes "report
     * (1).pdf". A directory or a name with no dot just gets it appended: "a.b" becomes "a.b (1)".
     */
    public void addSuffix(String suffix) {
        if (directory || !displayName.contains(".")) {
            displayName += " " + suffix;
        } else {
            this.displayName = displayName.substring(0, displayName.lastIndexOf(".")) + " " + suffix + displayName.substring(displayName.lastIndexOf("."));
        }
    }
}
