/*
 * Declares the navigation calls: navigateTo returns the Initializable controller of a named view
 * and may throw, plus exit and logout.
 */
package com.zenrodor.java.ui.controller;

import javafx.fxml.Initializable;

public interface NavigationController {
    public abstract Initializable navigateTo(String name) throws Exception;
    public abstract void exit();
    public abstract void logout();
}
