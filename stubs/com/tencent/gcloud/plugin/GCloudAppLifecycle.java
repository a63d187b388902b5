// Stand-in for GCloud: the lifecycle dispatcher that hands the activity's events to the plug-ins
// registered by name. Those plug-ins (other SDKs' sign-in and reporting) are not rebuilt: their
// names are kept and each event is logged with its arguments and the observers it would reach.
package com.tencent.gcloud.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GCloudAppLifecycle {
    private static final String TAG = "GCloudAppLifecycle";
    public static final GCloudAppLifecycle Instance = new GCloudAppLifecycle();
    private final List<String> observers = new ArrayList<String>();

    public void addObserverByName(String className) {
        observers.add(className);
        Log.i(TAG, "addObserverByName " + className);
    }

    private void dispatch(String event) {
        Log.i(TAG, event + " -> " + observers);
    }

    public void onCreate(Activity activity, Bundle savedInstanceState) {
        dispatch("onCreate(" + activity.getClass().getSimpleName() + ", " + savedInstanceState + ")");
    }

    public void onStart() {
        dispatch("onStart()");
    }

    public void onResume() {
        dispatch("onResume()");
    }

    public void onPause() {
        dispatch("onPause()");
    }

    public void onStop() {
        dispatch("onStop()");
    }

    public void onDestroy() {
        dispatch("onDestroy()");
    }

    public void onRestart() {
        dispatch("onRestart()");
    }

    public void onNewIntent(Intent intent) {
        dispatch("onNewIntent(" + intent + ")");
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        dispatch("onActivityResult(" + requestCode + ", " + resultCode + ", " + data + ")");
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        dispatch("onRequestPermissionsResult(" + requestCode + ", " + Arrays.toString(permissions)
                + ", " + Arrays.toString(grantResults) + ")");
    }
}
