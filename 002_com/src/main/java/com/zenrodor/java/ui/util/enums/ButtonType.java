package com.zenrodor.java.ui.util.enums;

/**
 * The button sets that a dialog can show: OK and Cancel, Close, OK, Yes and No, or none.
 */
public enum ButtonType {
    OK_CANCEL,
    CLOSE,
    NONE,
    OK,
    YES_NO
}
