package com.dorrenix.minifc.miniawt;

/**
 * The kind of host the application runs on; 0 is a MIDP phone.
 */
public final class Platform {

    /**
     * Not final, so the value can change at run time; only 0 is named.
     */
    public static int type = 0;
}
