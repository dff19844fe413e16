/*
 * Starts the desktop application: it runs component setup, turns logging on when a debug flag is
 * passed, sets the native library path, and loads each native library file found in a
 * platform-dependent folder. It then registers a shutdown hook that deletes the temp directory and
 * hands control to the JavaFX launcher.
 */
import com.zenrodor.java.support.FileHelper;
import com.zenrodor.java.common.support.Platform;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.ui.ZenrodorApp;
import com.zenrodor.java.ui.ComponentInitializer;
import com.zenrodor.java.ui.util.platform.NativeLibraries;

import java.io.File;
import java.io.IOException;

import javafx.application.Application;

public class Zenrodor extends ZenrodorApp {

    public static void main(String[] args) {
        ComponentInitializer.apply();

        for (String arg : args) {
            // Any of these four spellings enables logging; nothing here turns it off again, so
            // repeated flags are harmless.
            if (arg.equals("-d") || arg.equals("--d") || arg.equals("-debug") || arg.equals("--debug")) {
                Logger.setEnabled(true);
            }
        }

        // load native libraries
        System.setProperty("java.library.path", NativeLibraries.getLibraryPath());

        StringBuilder logDebugText = new StringBuilder("java-library-path: ").append(System.getProperty("java.library.path"));
        try {
            File folder = Zenrodor.getNativeSourceFolder();
            // listFiles returns null when the folder is not a readable directory, so a missing
            // folder loads nothing instead of throwing.
            if (folder.listFiles() != null && folder.listFiles().length > 0) {
                for (File f : folder.listFiles()) {
                    logDebugText.append("\ncheck natives: ").append(f.getName());
                    // Only these three extensions are loaded; every other file is only recorded in
                    // the debug text.
                    if (f.getName().endsWith(".dll") || f.getName().endsWith(".so") || f.getName().endsWith(".jnilib")) {
                        logDebugText.append("\nload natives: ").append(f.getName());
                        NativeLibraries.load(f);
                    }
                }
            }
        } catch (IOException e) {
            Logger.getAppInfo().errorWithThrowable("zenrodor main", e);
        } finally {
            // Runs in finally so the collected path and file names are logged even when loading
            // fails.
            Logger.getAppInfo().infoWithData("zenrodor main", logDebugText.toString());
        }

        // delete the temp directory when the JVM shuts down
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {

            @Override
            public void run() {
                FileHelper.deleteRecursively(new File(Platform.getTempDirectory()));
            }

        }));

        // JavaFX launch blocks until the application exits.
        Application.launch(Zenrodor.class, args);
    }

    /**
     * Outside debug mode natives come from the working directory; in debug mode every non-Windows
     * platform uses the macosx folder.
     */
    private static File getNativeSourceFolder() {
        if (!Platform.isDebug()) {
            return new File("./");
        } else if (Platform.isWindows()) {
            return new File("Zenrodor-for-Java-UI/native/windows/64");
        } else {
            return new File("Zenrodor-for-Java-UI/native/macosx/64");
        }
    }

}
