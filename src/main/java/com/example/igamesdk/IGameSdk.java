/*
 * Loads the igamesdk native library on class init; Start runs in native code.
 */
package com.example.igamesdk;

public abstract class IGameSdk {
    static {
        System.loadLibrary("igamesdk");
    }

    public static native int Start(String str);
}
