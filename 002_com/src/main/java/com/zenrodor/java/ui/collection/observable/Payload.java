package com.zenrodor.java.ui.collection.observable;

public interface Payload {

    /**
     * returns the corresponding datamodel object.
     * For example in a ObservableList<MyVM> this method returns MyModel class object.
     */
    Object getPayload();
}
