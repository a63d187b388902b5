// Stand-in for GCloud: loads a plug-in's native library. The libraries ship with the Unity game
// build, not with this project, so an absent one is logged and skipped, never thrown.
package com.tencent.gcloud.plugin;

import android.util.Log;

public class PluginUtils {
    public static void loadLibrary(String name) {
        try {
            System.loadLibrary(name);
            Log.i("PluginUtils", "loadLibrary " + name + ": loaded");
        } catch (UnsatisfiedLinkError e) {
            Log.i("PluginUtils", "loadLibrary " + name + ": absent, skipped (" + e.getMessage() + ")");
        }
    }
}
