package com.zach.salman.springylib;

/** Replacement for the springy animation library: the view property a spring moves. */
public enum SpringAnimationType {
    TRANSLATEX
}
