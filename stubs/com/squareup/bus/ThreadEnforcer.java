package com.squareup.bus;

/**
 * Stand-in for the event bus's thread enforcer, a part of an outside library that no served
 * package supplies under this package. Bus only keeps it; ANY allows every thread.
 */
public interface ThreadEnforcer {
    ThreadEnforcer ANY = new ThreadEnforcer() {
    };
}
