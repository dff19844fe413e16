/*
 * Defines an abstract local file that callers use without knowing the platform. The static
 * fromPath and fromParentAndName methods forward to whatever FileFactory is held in the shared
 * static fileFactory field, and the returned subclass supplies the stream, query and change
 * methods. The field is one process-wide setting, so it must be assigned before either factory
 * method runs, and every LocalFile created afterwards comes from that factory. Stream-opening
 * methods report a missing or unopenable file with FileNotFoundException, while the boolean
 * methods report failure through their return value instead of throwing.
 */
package com.zenrodor.java.file;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * A file on the local file system. Instances are created through the
 * platform-specific {@link FileFactory}.
 */
public abstract class LocalFile implements Serializable {
    /**
     * Factory to create files depending on the actual platform. This
     * property needs to be set before local files are created.
     */
    public static FileFactory fileFactory;

    /**
     * Creates local file from path. File factory depends on actual
     * platform.
     *
     * @param path  path to be transformed to local file
     * @return  local file corresponding to provided path
     */
    public static LocalFile fromPath(String path) {
        // Forwards straight to the factory with no checks of its own, so a null fileFactory makes
        // this call fail with a NullPointerException. Handling of the path string, such as a file
        // scheme prefix, is left entirely to the factory implementation. The Logger builds its log
        // file path by joining the home directory, the separator and the file name before calling
        // here.
        return fileFactory.fromPath(path);
    }

    // the name the providers call fromPath by
    public static LocalFile of(String path) {
        return fromPath(path);
    }

    // the name the folder download calls fromPath by
    public static LocalFile get(String path) {
        return fromPath(path);
    }

    /**
     * Creates local file from parent directory and file name. File
     * factory depends on actual platform.
     *
     * @param parent    parent directory which contains local file
     * @param name  name of local file
     * @return  local file corresponding to provided parent directory
     *          and name
     */
    public static LocalFile fromParentAndName(String parent, String name) {
        // Like fromPath, this depends on fileFactory having been set and adds no behaviour itself;
        // how parent and name are joined, and what happens on a null or empty parent, is decided
        // by the factory implementation. Because the factory is static, reassigning fileFactory
        // changes which LocalFile subclass both methods return from then on, while files already
        // created keep their type.
        return fileFactory.fromParentAndName(parent, name);
    }

    /**
     * The file at path with extension appended (for example ".bckey"), from the same factory as
     * fromPath.
     */
    public static LocalFile withExtension(String path, String extension) {
        return fromPath(path + extension);
    }

    /**
     * Returns an input stream containing this local file's
     * content.
     *
     * @return  InputStream with this file's contents
     * @throws FileNotFoundException if the file is not found
     */
    public abstract InputStream openInputStream() throws FileNotFoundException;

    /**
     * Returns an output stream which can be used to write data into
     * this local file. If the local file already exists, its content
     * will be replaced by new data.
     *
     * @return  output steam for new file contents
     *
     * @throws FileNotFoundException if the file cannot be opened
     */
    public abstract OutputStream openOutputStream() throws FileNotFoundException;

    /**
     * Returns an output stream which can be used to write data into
     * this local file. If append is false, the content of an
     * existing file will be deleted. If append is true, stream will
     * be opened in append mode.
     *
     * @param append    whether to append to existing content
     * @return  output steam for new file contents
     *          eventually including already existing data
     *
     * @throws FileNotFoundException if the file cannot be opened
     */
    public abstract OutputStream openAppendStream(boolean append) throws FileNotFoundException;

    /**
     * Checks if local file exists.
     *
     * @return  true if file exists, false otherwise
     */
    public abstract boolean exists();

    /**
     * Returns the path of the parent directory from path
     * perspective
     *
     * @return  path of the parent directory
     */
    public abstract String getParent();

    /**
     * Creates the directories corresponding to the local file.
     *
     * @return  true if creation of directory was successfully,
     *          otherwise false
     */
    public abstract boolean mkdirs();

    /**
     * Creates new empty file for the local file.
     *
     * @return  false if file already exists or could not be created,
     *          otherwise true
     */
    public abstract boolean createNewFile();

    /**
     * Returns local filename of local file.
     *
     * @return  name of local file
     */
    public abstract String getName();

    /**
     * Returns full path of local file.
     *
     * @return  path of local file, e.g.
     *          /Zenrodor/ZenrodorCLoudDrive/file.txt
     */
    public abstract String getPath();

    /**
     * Removes the local file from file structure. If this does not
     * work properly the local file will still exist.
     *
     * @return  true if local file was deleted successfully,
     *          false if file could not be deleted
     */
    public abstract boolean delete();

    /**
     * Lists all contained files in this local file if local file is
     * a directory, otherwise an empty array is returned.
     *
     * @return  array of local files representing directory
     *          content
     */
    public abstract LocalFile[] listFiles();

    /**
     * Checks if local file is a directory.
     *
     * @return  true if local file is a directory, otherwise false
     */
    public abstract boolean isDirectory();

    /**
     * Returns the size in bytes of the local file.
     *
     * @return  size in bytes
     */
    public abstract long length();

    /**
     * Changes name of local file.
     *
     * @param name  new file name
     * @return  true if rename was successfully, otherwise false
     */
    public abstract boolean rename(String name);

    /**
     * Checks if local file is hidden.
     *
     * @return  true if file is hidden, otherwise false
     */
    public abstract boolean isHidden();

    /**
     * Returns most recent time the local file was modified.
     *
     * @return  last modification time in form of a timestamp
     */
    public abstract long lastModified();

    /**
     * Returns platform-specific URI of local file.
     *
     * @return  platform-specific file URI
     */
    public abstract String getUri();
}
