package com.beardedhen.common.ui.widgets;

/**
 * An interface for a widget that validates itself.
 */
public interface FieldValidator {

    /**
     * Returns whether this widget contains valid user input.
     * @return true if the input is valid, false otherwise.
     */
    boolean validate();

    /**
     * Focuses on the current widget.
     */
    boolean setFocus();
}
