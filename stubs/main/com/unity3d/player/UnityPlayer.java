/*
 * Only logs messages; Unity calls the named GameObject's method.
 */
package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for Unity's player, the host program that loads this plug-in and is not served.
 * Only UnitySendMessage is here: it logs each message under the tag "Unity" as
 * "gameObject.method(message)", so the example and the tests read what Unity would receive.
 */
public final class UnityPlayer {
    public static final String TAG = "Unity";

    private UnityPlayer() {}

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(TAG, gameObject + "." + method + "(" + message + ")");
    }
}
