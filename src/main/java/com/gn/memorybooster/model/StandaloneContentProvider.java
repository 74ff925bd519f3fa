/*
 * Extends a shared data provider so that, once created, its URI matcher also routes this app's
 * four tables under one authority. Each table gets an odd code for the whole table and the next
 * even code for a single row.
 */
package com.gn.memorybooster.model;

import com.gn.clean.codebase.database.AppDataProvider;

public class StandaloneContentProvider extends AppDataProvider {

    @Override
    public boolean onCreate() {
        // The parent's setup runs first, so the routes below are added to the matcher the parent
        // has prepared.
        super.onCreate();
        // Each table is matched both as a whole and by row id
        uriMatcher.addURI("com.gn.memorybooster.standalone.provider", "app_info", 1);
        // The # wildcard matches one numeric segment, so app_info/5 yields code 2 while
        // app_info/abc matches neither route.
        uriMatcher.addURI("com.gn.memorybooster.standalone.provider", "app_info/#", 2);
        uriMatcher.addURI("com.gn.memorybooster.standalone.provider", "app_usage", 3);
        uriMatcher.addURI("com.gn.memorybooster.standalone.provider", "app_usage/#", 4);
        uriMatcher.addURI("com.gn.memorybooster.standalone.provider", "white_list", 5);
        uriMatcher.addURI("com.gn.memorybooster.standalone.provider", "white_list/#", 6);
        uriMatcher.addURI("com.gn.memorybooster.standalone.provider", "hibernate_list", 7);
        uriMatcher.addURI("com.gn.memorybooster.standalone.provider", "hibernate_list/#", 8);
        return true;
    }
}
