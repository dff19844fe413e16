package com.zenrodor.java.support;

import com.zenrodor.java.logging.LogEntry;

import java.io.InputStream;
import java.io.OutputStream;

public class Platform2 {
	public static Environment environment;

	/**
	 * Gets the version.
	 * @return The version.
	 */
	public static String getVersion() {
		return environment.getVersion();
	}

	/**
	 * Gets the build number.
	 * @return The build number.
	 */
	public static String getBuildNumber() {
		return environment.getBuildNumber();
	}

	/**
	 * Gets whether the application is running in the production environment.
	 * @return If the application is running in the production environment.
	 */
	public static boolean isProduction() {
		return environment.isProduction();
	}

	/**
	 * Gets whether the application is running in the test environment.
	 * @return If the application is running in the test environment.
	 */
	public static boolean isTest() {
		return environment.isTest();
	}

	/**
	 * Gets whether the application is running in debug.
	 * @return If the application is running in debug.
	 */
	public static boolean isDebug() {
		return environment.isDebug();
	}

	/**
	 * Gets whether the application is running in beta.
	 * @return If the application is running in beta.
	 */
	public static boolean isBeta() {
		return environment.isBeta();
	}

	/**
	 * Gets whether the application is running in portable mode.
	 * @return If the application is running in portable mode.
	 */
	public static boolean isPortable() {
		return environment.isPortable();
	}

	/**
	 * Gets whether the application is running sandboxed.
	 * @return If the application is running sandboxed.
	 */
	public static boolean isSandboxed() {
		return environment.isSandboxed();
	}

	/**
	 * Gets whether the application is running on Windows.
	 * @return If the application is running on Windows.
	 */
	public static boolean isWindows() {
		return environment.isWindows();
	}

	public static boolean isLinux() { return environment.isLinux(); }

	/**
	 * Gets whether the application is running on Mac.
	 * @return If the application is running on Mac.
	 */
	public static boolean isMac() {
		return environment.isMac();
	}

	/**
	 * Gets whether the application is running headless.
	 * @return If the application is running headless.
	 */
	public static boolean isHeadless() {
		return environment.isHeadless();
	}

	/**
	 * Gets the OS name.
	 * @return The OS name.
	 */
	public static String getOsName() {
		return environment.getOsName();
	}

	/**
	 * Gets the OS version.
	 * @return The OS version.
	 */
	public static String getOsVersion() {
		return environment.getOsVersion();
	}

	/**
	 * Gets the architecture.
	 * @return The architecture.
	 */
	public static String getArchitecture() {
		return environment.getArchitecture();
	}

	/**
	 * Runs a {@link Runnable} asynchronously.
	 * @param runnable The {@link Runnable} to run.
	 */
	public static void runAsync(Runnable runnable) {
		environment.runAsync(runnable);
	}

	/**
	 * Sets the listener.
	 * @param listener The listener.
	 */
	public static void setListener(LogEntry listener) {
		environment.setListener(listener);
	}

	/**
	 * @param sTempPath the sTempPath to set
	 */
	public static void setTempPath(String sTempPath) {
		environment.setTempPath(sTempPath);
	}

	/**
	 * Returns the data directory path.
	 * @return The data directory path.
	 */
	public static String getDataDirectory() {
		return environment.getDataDirectory();
	}

	/**
	 * Returns the configuration directory path.
	 * @return The configuration directory path.
	 */
	public static String getConfigDirectory() {
		return environment.getConfigDirectory();
	}

	/**
	 * Returns the logger directory path.
	 * @return The logger directory path.
	 */
	public static String getLogDirectory() {
		return environment.getLogDirectory();
	}

	/**
	 * Gets the temp directory path.
	 * @return The temp directory path.
	 */
	public static String getTempDirectory() {
		return environment.getTempDirectory();
	}

	/**
	 * Opens a input stream.
	 * @param path The path.
	 * @return The opened input stream.
	 */
	public static InputStream openInputStream(String path) {
		return environment.openInputStream(path);
	}

	/**
	 * Opens a output stream.
	 * @param path The path.
	 * @return The opened output stream.
	 */
	public static OutputStream openOutputStream(String path) {
		return environment.openOutputStream(path);
	}

	/**
	 * The data directory under the name ZenrodorMobile uses.
	 */
	public static String getDataPath() {
		return environment.getDataDirectory();
	}

	public static String getCachePath() {
		return environment.getCachePath();
	}
}
