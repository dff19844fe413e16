/*
 * Areas a logger can belong to; All is only a filter value that accepts every category.
 */
package com.zenrodor.java.logging;

public enum LogCategory {
    All,
    Analytics,
    AppInfo,
    Common,
    Core,
    Encryption,
    MobileLocation,
    Navigation,
    Network,
    Settings,
    Storages,
    UI,
    VolumeWatcher
}
