/*
 * Process-wide holder of the active "SecStrings" language bundle and its locale, reached through
 * instance(). Both the constructor and changeLanguage try the requested locale and fall back to
 * Locale.US when getLanguageResourceBundle throws IllegalArgumentException; a failure for US as
 * well is not caught and propagates. getLanguageResourceBundle picks where bundles come from by
 * the debug flag and turns any loading failure into a logged IllegalArgumentException.
 */
package com.zenrodor.java.ui.util.ui;

import com.zenrodor.java.support.Platform2;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.ui.util.platform.ResourceBundleControl;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Locale;
import java.util.ResourceBundle;

public class Multilanguage {

    private ResourceBundle currentLanguageResourceBundle;
    private Locale currentLocale;

    Multilanguage() {
        try {
            currentLanguageResourceBundle = getLanguageResourceBundle("SecStrings", Locale.getDefault());
            currentLocale = Locale.getDefault();
        } catch (IllegalArgumentException e) {
            currentLanguageResourceBundle = getLanguageResourceBundle("SecStrings", Locale.US);
            currentLocale = Locale.US;
        }
    }

    public static Multilanguage instance()
    {
        return Multilanguage.MultilanguageSingletonHolder.INSTANCE;
    }

    public ResourceBundle getCurrentLanguageResourceBundle() {
        return currentLanguageResourceBundle;
    }

    public Locale getCurrentLocale() {
        return currentLocale;
    }

    public ResourceBundle getLanguageResourceBundle(String resourceName, Locale locale) {
        try {
            ResourceBundle languageResourceBundle;
            // In debug mode bundles are read through a short-lived class loader from the i18n
            // folder under a build output path relative to the working directory; otherwise they
            // come from the i18n package on the classpath.
            if (Platform2.isDebug()) {
                String resFolder = "Zenrodor-for-Java-UI/build/resources/main";

                File resourcesFolder = new File(resFolder + "/i18n");
                URL[] ugh = {resourcesFolder.toURI().toURL()};

                // The loader is closed once getBundle has returned the loaded bundle.
                try (URLClassLoader loader = new URLClassLoader(ugh)) {
                    languageResourceBundle = ResourceBundle.getBundle(resourceName, locale, loader, new ResourceBundleControl());
                }
            } else { // Developers: use the other method
                languageResourceBundle = ResourceBundle.getBundle(String.format("i18n.%s", resourceName), locale, new ResourceBundleControl());
            }
            if (languageResourceBundle == null) throw new NullPointerException("languageResourceBundle is null");
            return languageResourceBundle;
        } catch (Exception e) {
            Logger.getUi().errorWithThrowable("multilanguage get-language-resource-bundle", e);
            throw new IllegalArgumentException(String.format("could not find language resource bundle with locale %s", locale.toString()));
        }
    }

    public void changeLanguage(Locale locale) {
        try {
            currentLanguageResourceBundle = getLanguageResourceBundle("SecStrings", locale);
            // The locale is assigned only after the bundle has loaded, so the two fields stay in
            // step.
            currentLocale = locale;
        } catch (IllegalArgumentException e) {
            currentLanguageResourceBundle = getLanguageResourceBundle("SecStrings", Locale.US);
            currentLocale = Locale.US;
        }
    }

    /**
     * The holder class is initialised on the first instance() call, so the JVM builds the
     * singleton lazily and only once.
     */
    private static class MultilanguageSingletonHolder
    {
        public static final Multilanguage INSTANCE = new Multilanguage();
    }
}
