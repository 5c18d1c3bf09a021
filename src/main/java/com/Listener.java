/*
 * An interface with one callback that receives a widget-loading step number.
 */
package com;

public interface Listener {
    void loadWidgets(int step);
}
