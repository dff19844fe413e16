package com.zenrodor.java.support;

import com.zenrodor.java.logging.LogEntry;

import java.io.InputStream;
import java.io.OutputStream;

public interface Environment {

	/**
	 * Gets the version.
	 * @return The version.
	 */
	String getVersion();

	/**
	 * Gets the build number.
	 * @return The build number.
	 */
	String getBuildNumber();

	/**
	 * Gets whether the application is running in the production environment.
	 * @return If the application is running in the production environment.
	 */
	boolean isProduction();

	/**
	 * Gets whether the application is running in the test environment.
	 * @return If the application is running in the test environment.
	 */
	boolean isTest();

	/**
	 * Gets whether the application is running in debug.
	 * @return If the application is running in debug.
	 */
	boolean isDebug();

	/**
	 * Gets whether the application is running in beta.
	 * @return If the application is running in beta.
	 */
	boolean isBeta();

	/**
	 * Gets whether the application is running in portable mode.
	 * @return If the application is running in portable mode.
	 */
	boolean isPortable();

	/**
	 * Gets whether the application is running sandboxed.
	 * @return If the application is running sandboxed.
	 */
	boolean isSandboxed();

	/**
	 * Gets whether the application is running on Windows.
	 * @return If the application is running on Windows.
	 */
	boolean isWindows();

	/**
	 * Gets whether the application is running on Mac.
	 * @return If the application is running on Mac.
	 */
	boolean isMac();

	/**
	 * Gets whether the application is running on Linux.
	 * @return If the application is running on Linux.
	 */
	boolean isLinux();

	/**
	 * Gets whether the application is running headless.
	 * @return If the application is running headless.
	 */
	boolean isHeadless();

	/**
	 * Gets the OS name.
	 * @return The OS name.
	 */
	String getOsName();

	/**
	 * Gets the OS version.
	 * @return The OS version.
	 */
	String getOsVersion();

	/**
	 * Gets the architecture.
	 * @return The architecture.
	 */
	String getArchitecture();

	/**
	 * Runs a {@link Runnable} asynchronously.
	 * @param runnable The {@link Runnable} to run.
	 */
	void runAsync(Runnable runnable);

	/**
	 * Sets the listener.
	 * @param listener The listener.
	 */
	void setListener(LogEntry listener);

	/**
	 * @param sTempPath the sTempPath to set
	 */
	void setTempPath(String sTempPath);

	/**
	 * Returns the data directory path.
	 * @return The data directory path.
	 */
	String getDataDirectory();

	/**
	 * Returns the configuration directory path.
	 * @return The configuration directory path.
	 */
	String getConfigDirectory();

	/**
	 * Returns the logger directory path.
	 * @return The logger directory path.
	 */
	String getLogDirectory();

	/**
	 * Gets the temp directory path.
	 * @return The temp directory path.
	 */
	String getTempDirectory();

	/**
	 * Opens a input stream.
	 * @param path The path.
	 * @return The opened input stream.
	 */
	InputStream openInputStream(String path);

	/**
	 * Opens a output stream.
	 * @param path The path.
	 * @return The opened output stream.
	 */
	OutputStream openOutputStream(String path);

	/**
	 * Gets the cache directory path.
	 * @return The cache directory path.
	 */
	String getCachePath();
}
