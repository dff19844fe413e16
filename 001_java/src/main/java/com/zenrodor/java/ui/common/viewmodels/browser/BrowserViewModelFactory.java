/*
 * Makes the list options that a new browser view model (ItemListController) starts with: the
 * defaults of FilterOptions, with group headers shown or not. One shared instance.
 */
package com.zenrodor.java.ui.common.viewmodels.browser;

import com.zenrodor.java.ui.lambdas.FilterOptions;

public class BrowserViewModelFactory {

    private static final BrowserViewModelFactory INSTANCE = new BrowserViewModelFactory();

    private BrowserViewModelFactory() {
    }

    public static BrowserViewModelFactory getInstance() {
        return INSTANCE;
    }

    /**
     * @param showHidden whether the list inserts group headers (FilterOptions.isShowHidden)
     * @return the options for a new browser view model
     */
    public FilterOptions createViewModel(boolean showHidden) {
        return FilterOptions.create().setShowHidden(showHidden);
    }
}
