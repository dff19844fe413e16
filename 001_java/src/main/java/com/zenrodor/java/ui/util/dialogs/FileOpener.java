/*
 * Opens a file in the platform's default application. openFile first asks openWithSystemHandler,
 * which runs OS-specific launcher commands through runOpenCommand and buildCommand. Only if none
 * reports success does it fall back to java.awt.Desktop, whose failures are logged and turned into
 * false.
 */
package com.zenrodor.java.ui.util.dialogs;

import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.core.AppInfo;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * An open-default implementation which first tries the system's open command and then falls back to
 * <code>java.awt.Desktop</code>.
 */
public class FileOpener {

    /**
     * Opens the given file with the system's default program.
     */
    public static boolean openFile(final File file) {
        if (openWithSystemHandler(file.getPath()))
            return true;

        return openWithDesktop(file);
    }

    private static boolean openWithSystemHandler(final String path) {
        // depending on the os check if some specific programs can be run to open the file
        if (AppInfo.isLinux()) {
            // On Linux the launchers are tried in the order kde-open, gnome-open, xdg-open, and
            // the first that counts as started ends the search.
            if (runOpenCommand("kde-open", "%s", path))
                return true;

            if (runOpenCommand("gnome-open", "%s", path))
                return true;

            if (runOpenCommand("xdg-open", "%s", path))
                return true;
        }

        if (AppInfo.isMac() && runOpenCommand("open", "%s", path)) {
            return true;
        }

        if (AppInfo.isWindows() && runOpenCommand("explorer", "%s", path)) {
            return true;
        }

        return false;
    }

    private static boolean runOpenCommand(final String command, final String parameters, final String path) {
        final String[] parameterList = buildCommand(command, parameters, path);
        try {
            // A missing launcher makes exec throw IOException, which yields false, so the next
            // candidate is tried.
            final Process process = Runtime.getRuntime().exec(parameterList);
            if (process == null) {
                return false;
            }

            // if the process is still running, asking for its exit value throws an exception
            try {
                // exitValue is read right after the start. Success is reported only when the
                // process is still running at that moment; a process that has already exited
                // yields false whatever its code.
                final int retVal = process.exitValue();
                if (retVal == 0) {
                    return false;
                }
            } catch (final IllegalThreadStateException itse) {
                // successfully started if it's still running
                return true;
            }
            return false;
        } catch (final IOException e) {
            return false;
        }
    }

    private static String[] buildCommand(final String command, final String parameter, final String toOpen) {
        final List<String> cmdList = new ArrayList<>();
        cmdList.add(command);

        if (parameter != null) {
            // each space separated part of the parameter is formatted with the given file path
            final String[] parts = parameter.split(" ");
            for (final String part : parts) {
                // trim also removes leading or trailing spaces from the substituted path itself.
                cmdList.add(String.format(part, toOpen).trim());
            }
        }

        return cmdList.toArray(new String[cmdList.size()]);
    }

    private static boolean openWithDesktop(final File file) {
        try {
            if (!Desktop.isDesktopSupported()) {
                return false;
            }

            // Both checks return false before Desktop.getDesktop() or open could throw on
            // platforms without desktop or open support.
            if (!Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
                return false;
            }

            // the hand-off runs beside the FX thread: where no desktop takes the file (a bare X
            // server) Desktop.open does not return, and it held the whole window
            Thread opener = new Thread(() -> {
                try {
                    Desktop.getDesktop().open(file);
                } catch (final Exception ex) {
                    Logger.getUI().errorWithException("open-file-helper open-default", ex);
                }
            }, "file-opener");
            opener.setDaemon(true);
            opener.start();
            return true;
        } catch (final Exception ex) {
            Logger.getUI().errorWithException("open-file-helper open-default", ex);
        }
        return false;
    }
}
