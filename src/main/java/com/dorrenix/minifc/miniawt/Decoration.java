package com.dorrenix.minifc.miniawt;

/**
 * A background or focus decoration that a list may carry.
 */
public class Decoration {
}
