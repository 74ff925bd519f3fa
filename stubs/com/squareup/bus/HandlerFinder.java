package com.squareup.bus;

/**
 * Stand-in for the event bus's handler finder, a part of an outside library that no served
 * package supplies under this package. Bus only keeps it; ANNOTATED is the default finder.
 */
public interface HandlerFinder {
    HandlerFinder ANNOTATED = new HandlerFinder() {
    };
}
