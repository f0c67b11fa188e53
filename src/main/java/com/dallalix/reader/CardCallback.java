/*
 * Callback pair reporting when a card is inserted or removed.
 */
package com.dallalix.reader;

public interface CardCallback {
    public void inserted();
    public void removed();
}
