/*
 * Holds the app-wide current locale and its SecStrings resource bundle, created lazily through a
 * holder class. The constructor and changeLanguage both load a bundle first and only then record
 * the locale. Both fall back to Locale.US when loading throws IllegalArgumentException, so the two
 * fields change together. getLanguageResourceBundle reads bundles from a build folder on disk in
 * debug mode, and from the i18n package on the classpath otherwise.
 */
package com.zenrodor.java.ui.util.ui;

import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.core.AppInfo;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Locale;
import java.util.ResourceBundle;

public class Multilanguage {

    Multilanguage() {
        try {
            this.currentLanguageResourceBundle = this.getLanguageResourceBundle("SecStrings", Locale.getDefault());
            this.currentLocale = Locale.getDefault();
        } catch (IllegalArgumentException e) {
            // If the US bundle also fails to load, this call throws and no instance is created.
            this.currentLanguageResourceBundle = this.getLanguageResourceBundle("SecStrings", Locale.US);
            this.currentLocale = Locale.US;
        }
    }

    private Locale currentLocale;

    private ResourceBundle currentLanguageResourceBundle;

    public static Multilanguage instance() {
        return MultilanguageSingletonHolder.INSTANCE;
    }

    public ResourceBundle getCurrentLanguageResourceBundle() {
        return this.currentLanguageResourceBundle;
    }

    public Locale getCurrentLocale() {
        return currentLocale;
    }

    public ResourceBundle getLanguageResourceBundle(final String resourceBundle, final Locale language) {
        try {
            ResourceBundle languageResourceBundle = null;
            if (AppInfo.isDebug()) {
                // This is a relative path, resolved against the process working directory.
                final File languageResourceBundleRootPath = new File("Zenrodor-for-Java-UI" + File.separator + "build" + File.separator + "resources" + File.separator + "main"+ File.separator + "i18n");
                final URL[] urls = {languageResourceBundleRootPath.toURI().toURL()};
                try (final URLClassLoader loader = new URLClassLoader(urls)) {
                    languageResourceBundle = ResourceBundle.getBundle(resourceBundle, language, loader,
                            new UTF8ResourceBundleControl());
                }
            } else {
                languageResourceBundle = ResourceBundle.getBundle("i18n." + resourceBundle, language,
                        new UTF8ResourceBundleControl());
            }

            if (languageResourceBundle == null) throw new NullPointerException("languageResourceBundle is null");

            return languageResourceBundle;
        } catch (final Exception ex) {
            Logger.getInstance().error("multilanguage get-language-resource-bundle", ex);
            throw new IllegalArgumentException("could not find language resource bundle with locale " + language.toString());
        }
    }

    public void changeLanguage(final Locale language) {
        try {
            this.currentLanguageResourceBundle = this.getLanguageResourceBundle("SecStrings", language);
            this.currentLocale = language;
        } catch (IllegalArgumentException e) {
            this.currentLanguageResourceBundle = this.getLanguageResourceBundle("SecStrings", Locale.US);
            this.currentLocale = Locale.US;
        }
    }

    static class MultilanguageSingletonHolder {
        private MultilanguageSingletonHolder() {
        }

        /**
         * Initialized when instance() first touches the holder class; the JVM's class
         * initialization runs this once, even across threads.
         */
        final static Multilanguage INSTANCE = new Multilanguage();
    }
}
