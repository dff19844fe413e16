package com.zenrodor.java.callbacks;

public interface ListSelectionCallback {

    void onProgress(int percentage);

}
