/*
 * Shows a drop-down of five languages, each labelled with its name in the current app language,
 * and switches the shared Multilanguage state when the user picks one. The index listener maps the
 * picked label back to a Locale by comparing it with freshly built display names, then raises the
 * changed flag so other code can react.
 */
package com.zenrodor.java.ui.util.ui;

import java.util.Locale;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.ComboBox;

public class LanguageChoice extends ComboBox {

    private Locale spanishLocale;
    private Locale russianLocale;

    /**
     * Set to true on each selection change and never reset in this class, so a listener sees a
     * change only on the first switch unless other code sets it back to false.
     */
    public BooleanProperty changed = new SimpleBooleanProperty(false);

    public LanguageChoice(){
        spanishLocale = new Locale.Builder().setLanguage("es").build();
        russianLocale = new Locale.Builder().setLanguage("ru").build();

        this.setItems(FXCollections.observableArrayList(
                getDisplayLanguage(Locale.GERMANY),
                getDisplayLanguage(Locale.US),
                getDisplayLanguage(Locale.ITALY),
                getDisplayLanguage(spanishLocale),
                getDisplayLanguage(russianLocale)
        ));
        // Runs before the listener is attached, so showing the current language does not trigger a
        // language change.
        this.setValue(getDisplayLanguage(Multilanguage.instance().getCurrentLanguageResourceBundle().getLocale()));
        this.setPrefWidth(200);

        final ObservableList items = this.getItems();
        this.getSelectionModel().selectedIndexProperty().addListener((obs, oldVal, newVal) -> {
            changeLanguage(items.get((int) newVal).toString());
            changed.set(true);
        });
    }

    private void changeLanguage(String language){
        if (language.equals(getDisplayLanguage(Locale.GERMANY))) {
            Multilanguage.instance().changeLanguage(Locale.GERMANY);
        }
        if (language.equals(getDisplayLanguage(Locale.US))) {
            Multilanguage.instance().changeLanguage(Locale.US);
        }
        if (language.equals(getDisplayLanguage(Locale.FRANCE))) {
            Multilanguage.instance().changeLanguage(Locale.FRANCE);
        }
        if (language.equals(getDisplayLanguage(Locale.ITALY))) {
            Multilanguage.instance().changeLanguage(Locale.ITALY);
        }
        if (language.equals(getDisplayLanguage(spanishLocale))) {
            Multilanguage.instance().changeLanguage(spanishLocale);
        }
        if (language.equals(getDisplayLanguage(russianLocale))) {
            Multilanguage.instance().changeLanguage(russianLocale);
        }
    }

    private String getDisplayLanguage(Locale locale){
        // Names are localized into the current app language, so Locale.GERMANY shows as German
        // while English is active.
        return locale.getDisplayLanguage(Multilanguage.instance().getCurrentLocale());
    }
}
