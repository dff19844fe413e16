/*
 * Combo box listing the display names of five languages that switches the application language
 * through the Multilanguage singleton when one is selected. The new selection index is mapped back
 * to its display name and from there to a locale by string comparison, and the changed flag is
 * raised so other UI can react.
 */
package com.zenrodor.java.ui.util.ui;

import java.util.Locale;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.ComboBox;

public class LanguageChoice extends ComboBox {
    private Locale spanishLocale;
    private Locale russianLocale;
    /**
     * Set to true on every selection change and never cleared in this class; callers can observe
     * it or reset it through setChanged.
     */
    public BooleanProperty changed = new SimpleBooleanProperty(false);

    public LanguageChoice() {
        spanishLocale = new Locale.Builder().setLanguage("es").build();
        russianLocale = new Locale.Builder().setLanguage("ru").build();
        setItems(FXCollections.observableArrayList(
                Locale.GERMANY.getDisplayLanguage(),
                Locale.US.getDisplayLanguage(),
                Locale.ITALY.getDisplayLanguage(),
                spanishLocale.getDisplayLanguage(),
                russianLocale.getDisplayLanguage()
                ));

        // Preselects the language of the bundle actually loaded, which may be US after a fallback;
        // since the listener is added afterwards, this preset does not trigger changeLanguage.
        setValue(Multilanguage.instance().getCurrentLanguageResourceBundle().getLocale().getDisplayLanguage());
        this.setPrefWidth(200);

        final ObservableList options = this.getItems();

        this.getSelectionModel().selectedIndexProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                // Display names follow the JVM default locale, and changeLanguage compares against
                // names produced the same way, so the item text matches.
                changeLanguage(options.get(newValue.intValue()).toString());
                setChanged(true);
            }
        });
    }


    public void setChanged(Boolean newValue) {
        changed.set(newValue);
    }

    public Boolean getPressedButton() {
        return changed.get();
    }

    public BooleanProperty changedProperty() {
        return changed;
    }

    /**
     * Compares against each known display name; on a match Multilanguage loads the bundle for that
     * locale, and a name matching none leaves the language unchanged.
     */
    public void changeLanguage(String language) {
        if (language.equals(Locale.GERMANY.getDisplayLanguage())) Multilanguage.instance().changeLanguage(Locale.GERMANY);

        if (language.equals(Locale.US.getDisplayLanguage())) Multilanguage.instance().changeLanguage(Locale.US);

        if(language.equals(Locale.FRANCE.getDisplayLanguage())) Multilanguage.instance().changeLanguage(Locale.FRANCE);

        if(language.equals(Locale.ITALY.getDisplayLanguage())) Multilanguage.instance().changeLanguage(Locale.ITALY);

        if(language.equals(spanishLocale.getDisplayLanguage())) Multilanguage.instance().changeLanguage(spanishLocale);

        if(language.equals(russianLocale.getDisplayLanguage())) Multilanguage.instance().changeLanguage(russianLocale);
    }
}
