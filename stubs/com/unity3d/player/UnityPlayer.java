// Stand-in for the Unity engine: UnitySendMessage delivers a message to a C# object. Here each
// message is written to the log in one line, so a run shows what Unity received.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
