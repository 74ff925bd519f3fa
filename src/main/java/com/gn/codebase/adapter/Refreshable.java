/*
 * Declares a single refresh method, with no arguments or result, for implementers.
 */
package com.gn.codebase.adapter;

public interface Refreshable {
    void refresh();
}
