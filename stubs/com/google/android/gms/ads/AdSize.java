/*
 * One size constant with no width or height, unlike the real AdSize.
 */
package com.google.android.gms.ads;

/**
 * Stand-in for the ad service's banner sizes (see AdView).
 */
public final class AdSize {
    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }
}
