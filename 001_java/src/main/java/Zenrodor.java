/*
 * Starts the JavaFX desktop application. main binds services, installs the SVG image loader and
 * sets HiDPI rendering properties. It then turns on debug logging when a debug flag is passed,
 * loads the native libraries found in getNativeSourceFolder and registers every font that
 * listFonts returns, and only after all of that calls Application.launch. Each loading step
 * catches and logs its own failures and carries on, so a missing library or font does not stop
 * startup. A shutdown hook deletes the temp directory when the JVM exits.
 */
import com.zenrodor.java.common.json.JsonMapper;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.core.AppInfo;
import com.zenrodor.java.core.FileUtils;
import com.zenrodor.java.ui.ZenrodorApp;
import com.zenrodor.java.ui.ServiceBinder;
import com.zenrodor.java.ui.ComponentInitializer;
import com.zenrodor.java.ui.util.dialogs.FxmlLoader;
import com.zenrodor.java.ui.util.dialogs.NativeLibraryLoader;

import de.codecentric.centerdevice.javafxsvg.SvgImageLoaderFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javafx.application.Application;
import javafx.scene.text.Font;

public class Zenrodor extends ZenrodorApp {

    //#region private fields

    private static final int IGNORE_FONT_SIZE = -1;

    //#endregion

    //#region public methods

    public static void main(String[] args) {
        // setup service binder
        ServiceBinder.apply();
        // 002's screens read the platform that ComponentInitializer installs
        ComponentInitializer.apply();

        // setup svg image loader factory
        SvgImageLoaderFactory.install();

        // override default prism rendering
        System.setProperty("glass.win.minHiDPI", "1");
        // These properties are set before Application.launch so they are already in place when the
        // JavaFX toolkit starts.
        System.setProperty("prism.allowhidpi", "true");

        // enable debug logging and log app info
        for (String arg : args) {
            // Any of four spellings turns logging on; each matching argument logs the app info
            // again, so passing both "-d" and "--debug" logs it twice.
            if (arg.equals("-d") || arg.equals("--d") || arg.equals("-debug") || arg.equals("--debug")) {
                Logger.setEnabled(true);
                Logger.getAppInfo().infoWithData("zenrodor main", Zenrodor.writeAppInfo());
            }
        }

        // setup javafx-natives
        System.setProperty("java.library.path", NativeLibraryLoader.getNativesDirectory());

        // Collects one log entry for the whole native-loading pass; the finally block writes it
        // even when listing or loading throws.
        StringBuilder log = new StringBuilder("java-library-path: ");
        log.append(System.getProperty("java.library.path"));

        // load native libraries
        try {
            File[] nativeFiles;
            // listFiles returns null for a missing or unreadable folder; that case and an empty
            // folder both skip loading, and only the library path is logged.
            if (((nativeFiles = Zenrodor.getNativeSourceFolder().listFiles()) != null) && (nativeFiles.length > 0)) {
                for (File nativeFile : nativeFiles) {
                    log.append("\ncheck natives: " + nativeFile.getName());

                    // Only files with a platform library extension are loaded; any other file is
                    // logged as checked and then ignored.
                    if (nativeFile.getName().endsWith(".dll") || nativeFile.getName().endsWith(".so") || nativeFile.getName().endsWith(".jnilib")) {
                        log.append("\nload natives: " + nativeFile.getName());
                        NativeLibraryLoader.loadNativeLibrary(nativeFile);
                    }
                }
            }
        } catch (IOException e) {
            Logger.getAppInfo().errorWithException("zenrodor main", e);
        } finally {
            Logger.getAppInfo().infoWithData("zenrodor main", log.toString());
        }

        // load bundled fonts
        try {
            // A failure for one font is caught inside the loop so later fonts still load; the
            // outer catch covers listFonts itself throwing.
            for (String font : Zenrodor.listFonts()) {
                try {
                    // The returned Font is not kept; the call is made only to register the font,
                    // so IGNORE_FONT_SIZE is passed as the size.
                    Font.loadFont(font, IGNORE_FONT_SIZE);
                    Logger.getUI().info("zenrodor main | loaded font " + font);
                } catch (Exception e) {
                    Logger.getUI().errorWithException("zenrodor main | could not load font " + font, e);
                }
            }
        } catch (Exception e) {
            Logger.getUI().errorWithException("zenrodor main | could not find fonts", e);
        }

        // delete the temp directory when the application terminates
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            // Registered before launch, so the temp directory is removed when the JVM shuts down
            // after the UI has exited.
            FileUtils.deleteRecursivelyByPath(AppInfo.getTempDirectory());
        }));

        // run application
        Application.launch(Zenrodor.class, args);
    }

    //#endregion

    //#region private methods

    private static File getNativeSourceFolder() {
        // Non-debug runs look for native libraries in the working directory; only debug runs use
        // the per-platform folders below it.
        if (!AppInfo.isDebug()) {
            return new File("." + File.separator);
        }

        if (AppInfo.isWindows()) {
            return new File("Zenrodor-for-Java-UI" + File.separator + "native" + File.separator + "windows" + File.separator + "i586");
        } else if (AppInfo.isLinux()) {
            return new File("Zenrodor-for-Java-UI" + File.separator + "native" + File.separator + "linux" + File.separator + "x64");
        } else {
            // Any OS that is neither Windows nor Linux falls through to the macOS folder.
            return new File("Zenrodor-for-Java-UI" + File.separator + "native" + File.separator + "macosx" + File.separator + "x64");
        }
    }

    /**
     * Returns font URLs as strings for Font.loadFont. In debug runs the fonts resource is read as
     * a plain directory and every file in it is returned. Otherwise the code treats the resource
     * as living in a jar and scans that jar's entries.
     */
    private static List<String> listFonts() throws Exception {
        List<String> result = new ArrayList<String>();

        if (AppInfo.isDebug()) {
            // If the folder cannot be listed, this loop throws, and main logs the exception as
            // "could not find fonts".
            for (File file : new File(FxmlLoader.getResource("fonts").getFile()).listFiles()) {
                result.add(file.toURI().toURL().toExternalForm());
            }
        } else {
            // list the font entries inside the jar
            URL dirURL = FxmlLoader.getResource("fonts");

            // This cast assumes the resource URL uses the jar scheme, which is why the branch is
            // taken only in non-debug runs.
            JarURLConnection jarConnection = (JarURLConnection) dirURL.openConnection();
            File jarFile = new File(jarConnection.getJarFileURL().toURI());

            // The stream is closed in finally; an exception from close is ignored because the list
            // is already complete.
            ZipInputStream zip = null;
            try {
                zip = new ZipInputStream(new FileInputStream(jarFile));
                ZipEntry ze = null;

                while ((ze = zip.getNextEntry()) != null) {
                    String entryName = ze.getName();
                    if (entryName.startsWith("fonts") && entryName.endsWith(".ttf")) {
                        // For an entry named "fonts/a.ttf", the suffix "/a.ttf" is appended to the
                        // fonts directory URL.
                        result.add(new URL(dirURL.toString() + entryName.replace("fonts", "")).toExternalForm());
                    }
                }
            } finally {
                if (zip != null) {
                    try {
                        zip.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        return result;
    }

    /**
     * Serialises the app info as a JSON object with an "app" part and an empty "user" part. Any
     * exception yields a fixed message instead, so debug logging never fails here.
     */
    private static String writeAppInfo() {
        try {
            Map<String, Object> appInfo = new HashMap<String, Object>();
            appInfo.put("appVersionCode", AppInfo.getVersionCode());
            appInfo.put("appVersionName", AppInfo.getVersion());
            appInfo.put("systemInfo", AppInfo.getSystemInfo());
            appInfo.put("windows", AppInfo.isWindows());
            appInfo.put("linux", AppInfo.isLinux());
            appInfo.put("mac", AppInfo.isMac());
            appInfo.put("deviceName", AppInfo.getOsVersion());
            appInfo.put("hardwareId", AppInfo.getHardwareId());

            String appResult = JsonMapper.INSTANCE.toJson(appInfo);
            return "{\"app\":" + appResult + ",\"user\":" + "{}" + "}";
        } catch (Exception e) {
            return "No app or user info";
        }
    }

    //#endregion
}
