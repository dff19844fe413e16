package com.zenrodor.java.ui.util.enums;

/**
 * Which of a dialog's two buttons the user pressed: the left one, the right one, or none yet.
 */
public enum DialogButton {
    LEFT,
    RIGHT,
    NOT_PRESSED
}
