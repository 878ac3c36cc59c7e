package com.google.android.gles_jni;

/**
 * GPU stand-in for Robolectric (which has no GPU): replaces Android's native GL binding, whose
 * class cannot load without the device's GL library. Nothing calls into it here.
 */
public class GLImpl {
    public GLImpl() {
    }
}
