package com.zenrodor.java.ui.controller.overview;

public interface OverviewController$UnRegisterMenuPage {
    void onExit();

    void unregister();
}
