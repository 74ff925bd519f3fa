/*
 * Plain data holder whose public mutable fields the list code fills and reads directly.
 */
package com.gn.codebase.memorybooster.adapter;

/**
 * An app in the hibernate lists. category is the list section the app is shown under.
 */
public class AppItem {
    public String label;
    public String packageName;
    public boolean isForeground;
    public int category;
}
