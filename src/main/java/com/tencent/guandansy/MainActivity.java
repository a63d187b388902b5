/*
 * Hosts the Unity player and bridges it to native services. A static block loads native plugin
 * libraries when the class loads, and onCreate registers lifecycle observers. Each Activity
 * lifecycle override then calls super and passes the event to GCloudAppLifecycle. Public methods
 * handle deep-link queries, APK install, channel updates and permission checks and requests. For
 * reward ads, LoadAdReward and ShowAdReward pack their arguments into handler messages,
 * HandlerExtension unpacks them and calls the static AdReward, and results return through the
 * onNotify methods to the Unity object AdBehaviour. The ad methods need onCreate to have run,
 * because it creates both the handler and adReward.
 */
package com.tencent.guandansy;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.tencent.gcloud.plugin.GCloudAppLifecycle;
import com.tencent.yybutil.apkchannel.ApkChannelUtil;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends UnityPlayerActivity {
    static MainActivity instance = null;
    /**
     * Request codes passed to requestPermissions; the user's answer comes back in
     * onRequestPermissionsResult with the same code.
     */
    static int MY_PERMISSIONS_REQUEST_CAMERA = 1125;
    static int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 1123;
    static int MY_PERMISSIONS_REQUEST_RECORD_AUDIO = 1124;
    static int MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE = 1126;
    /**
     * Code for the batch request made by GCloudSDKRequestDynamicPermissions.
     */
    private final int PermissionRequestCode =100;
    static {
        // Runs once when the class is loaded, before onCreate, and loads the libraries in this
        // order.
        loadPluginByReflection("PluginCrosCurl");
        loadPluginByReflection("TDataMaster");
        loadPluginByReflection("GPixUI");
        loadPluginByReflection("CrashSightPlugin");
        loadPluginByReflection("HttpDnsPlugin");
        loadPluginByReflection("MSDKPIXCore");
    }

    /**
     * Calls PluginUtils.loadLibrary through reflection, so this compiles and runs even when that
     * class is absent. Any failure falls back to System.loadLibrary, whether the class or method
     * is missing or loadLibrary itself throws, which arrives wrapped as InvocationTargetException.
     */
    public static void loadPluginByReflection(String soName) {
        try {
            // 优先通过GCloud的PluginUtils加载，失败时退回System.loadLibrary
            final String GCloudClass = "com.tencent.gcloud.plugin.PluginUtils";
            Class<?> GCloudClazz = Class.forName(GCloudClass);
            Method loadLibraryMethod = GCloudClazz.getDeclaredMethod("loadLibrary", String.class);
            loadLibraryMethod.invoke(GCloudClazz, soName);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                System.loadLibrary(soName);
            } catch (Exception | UnsatisfiedLinkError e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Asks in one system dialog for only the permissions not yet granted; null entries are
     * skipped, and a null activity or list does nothing.
     */
    private void RequestPermission(Activity act, List<String> permissionList,int requestCode)
    {
        if (act == null || permissionList == null)
        {
            return;
        }
        List<String> needRequestPermissionList = new ArrayList<String>();
        int size = permissionList.size();
        for (int i = 0; i < size; ++i)
        {
            String permission = permissionList.get(i);
            if (permission == null)
            {
                continue;
            }
            if (ContextCompat.checkSelfPermission(act.getApplicationContext(), permission) != PackageManager.PERMISSION_GRANTED)
            {
                needRequestPermissionList.add(permission);
            }
        }
        // If every permission is already granted, no request is made and no
        // onRequestPermissionsResult follows.
        if (needRequestPermissionList.size() > 0)
        {
            ActivityCompat.requestPermissions(act, needRequestPermissionList.toArray(new String[needRequestPermissionList.size()]), requestCode);
        }
    }

    /**
     * With the list as built here holding no entries, RequestPermission finds nothing to request.
     */
    private void GCloudSDKRequestDynamicPermissions()
    {
        List<String> permissionList = new ArrayList<String>();
        // TODO: 如果GCloudSDK依赖其他被动态管理的权限，在这里添加
        RequestPermission(this, permissionList, PermissionRequestCode);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: the observers are registered before GCloudAppLifecycle.onCreate so they
        // receive it, and instance is set before AdReward and the handler are built from it.
        super.onCreate(savedInstanceState);
        instance = this;
        // 注册被动插件的生命周期
        GCloudAppLifecycle.Instance.addObserverByName("com.itop.gcloud.msdk.core.lifecycle.PluginMSDKLifecycle");
        GCloudAppLifecycle.Instance.addObserverByName("com.tdatamaster.tdm.gcloud.lifecycle.PluginReportLifecycle");
        // 动态权限申请
        GCloudSDKRequestDynamicPermissions();
        // 被动式生命周期分发
        GCloudAppLifecycle.Instance.onCreate(this, savedInstanceState);
        // Handles a link that launched the activity; links that arrive later come through
        // onNewIntent.
        doSchemeParse(this.getIntent());
        // adReward is static, so a recreated activity replaces it with an AdReward bound to the
        // new instance.
        adReward = new AdReward(instance);
        // Created on the thread running onCreate, so its messages are handled on that thread's
        // looper, whichever thread posts them.
        this.handler = new HandlerExtension(instance);
        this.mMessage = this.handler.obtainMessage();
    }

    /**
     * Sends the query part of the intent's URI to the Unity object AppMain. A missing intent or
     * data URI sends nothing, and a URI without a query passes null on.
     */
    private void doSchemeParse(Intent intent) {
        if (intent == null) {
            return;
        }
        Uri data = intent.getData();
        if (data == null) {
            return;
        }
        String query = data.getQuery();
        Log.d("GUANDAN", "query=" + query);
        UnityPlayer.UnitySendMessage("AppMain", "ReceiveIOSMessage", query);
    }

    /**
     * Like each lifecycle override below, this calls super first and then passes the event to
     * GCloudAppLifecycle for the registered observers.
     */
    public void onStart() {
        super.onStart();
        // 被动式生命周期分发
        GCloudAppLifecycle.Instance.onStart();
    }

    public void onResume() {
        super.onResume();
        // 被动式生命周期分发
        GCloudAppLifecycle.Instance.onResume();
    }


    public void onPause() {
        super.onPause();
        // 被动式生命周期分发
        GCloudAppLifecycle.Instance.onPause();
    }

    public void onStop() {
        super.onStop();
        // 被动式生命周期分发
        GCloudAppLifecycle.Instance.onStop();
    }

    public void onDestroy() {
        super.onDestroy();
        // 被动式生命周期分发
        GCloudAppLifecycle.Instance.onDestroy();
    }

    public void onRestart() {
        super.onRestart();
        // 被动式生命周期分发
        GCloudAppLifecycle.Instance.onRestart();
    }

    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // 被动式生命周期分发
        GCloudAppLifecycle.Instance.onNewIntent(intent);
        // Parsed after forwarding, so the observers see the new intent before Unity receives its
        // query.
        doSchemeParse(intent);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 被动式生命周期分发
        GCloudAppLifecycle.Instance.onActivityResult(requestCode, resultCode, data);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 被动式生命周期分发
        GCloudAppLifecycle.Instance.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Writes newChannelID into the APK at destPath through ApkChannelUtil. An IOException from the
     * update is logged and not thrown, but anything thrown by isSignatureV2Apk reaches the caller.
     */
    public void UpdateChannelInfo(String destPath, String newChannelID) throws Exception {
        PackageManager pm = instance.getPackageManager();
        try {
            pm.getApplicationInfo(instance.getApplicationContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        //是否为V2签名
        boolean issignaturev2apk = ApkChannelUtil.isSignatureV2Apk(destPath);
        Log.e("UpdateChannelInfo", "isSignatureV2Apk = " + issignaturev2apk);
        Log.e("UpdateChannelInfo", "newChannelID = " + newChannelID);
        if (issignaturev2apk) {
            try {
                ApkChannelUtil.updateChannel(destPath, newChannelID);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            try {
                ApkChannelUtil.updateChannel(destPath, newChannelID);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens the system installer for the APK at path; a missing file throws
     * IllegalArgumentException before any intent is started.
     */
    public void InstallApk(String path) {
        Log.d("Unity", "Enter java implementation InstallApk...");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        File apk_file = new File(path);
        Uri data = null;
        if (apk_file.exists()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                // The authority is the package name plus .path.fileprovider; it must match a
                // FileProvider authority declared in the manifest, or getUriForFile fails.
                data = FileProvider.getUriForFile(
                        instance,
                        instance.getApplicationContext().getPackageName() + ".path.fileprovider",
                        apk_file);
            } else {
                data = Uri.fromFile(apk_file);
            }
        }
        else {
            throw new IllegalArgumentException("APK file does not exist.");
        }
        // This MIME type makes the ACTION_VIEW intent resolve to the package installer.
        intent.setDataAndType(data, "application/vnd.android.package-archive");
        instance.startActivity(intent);
    }

    /**
     * 权限申请节点
     * START-----------
     */
    public void GetInsatllPackagePremission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.INSTALL_PACKAGES) != PackageManager.PERMISSION_GRANTED) {
            // The permission is NOT already granted.
            ActivityCompat.requestPermissions(this, new String[]{
                            Manifest.permission.INSTALL_PACKAGES},
                    MY_PERMISSIONS_REQUEST_RECORD_AUDIO);
        }
    }


    /** 0 为获得权限 -1 没有 */
    public int CheckRecordAudioPremission() {
        // Starts at -1 and becomes 0 only when the permission is granted, so callers test for 0;
        // the camera and storage checks below follow the same rule.
        int ret = -1;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            ret = -1;
            Log.d("TXWQ","CheckRecordAudioPremission " + ret + " ");
        } else {
            ret = 0;
            Log.d("TXWQ","CheckRecordAudioPremission " + " PERMISSION_GRANTED");
        }
        return ret;
    }

    /** 0 为获得权限 -1 没有 */
    public int CheckCameraPremission() {
        int ret = -1;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ret = -1;
            Log.d("TXWQ","CheckCameraPremission " + ret + " ");
        } else {
            ret = 0;
            Log.d("TXWQ","CheckCameraPremission " + " PERMISSION_GRANTED");
        }
        return ret;
    }

    /** 0 为获得权限 -1 没有 */
    public int CheckExternalStoragePremission() {
        int ret = -1;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ret = -1;
            Log.d("TXWQ","CheckExternalStoragePremission " + ret + " ");
        } else {
            ret = 0;
            Log.d("TXWQ","CheckExternalStoragePremission " + " PERMISSION_GRANTED");
        }
        return ret;
    }

    /**
     * Shows the system request only when CAMERA is missing; the answer arrives in
     * onRequestPermissionsResult with code 1125.
     */
    public void GetCameraPremission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this, new String[]{
                            Manifest.permission.CAMERA},
                    MY_PERMISSIONS_REQUEST_CAMERA);
        }
    }
    public void GetExternalStoragePremission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Same pattern for WRITE_EXTERNAL_STORAGE, answered with code 1126.
            ActivityCompat.requestPermissions(this, new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE);
        }
    }

    public void GetRecordAudioPremission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {

            // Same pattern for RECORD_AUDIO, answered with code 1124.
            ActivityCompat.requestPermissions(this, new String[]{
                            Manifest.permission.RECORD_AUDIO},
                    MY_PERMISSIONS_REQUEST_RECORD_AUDIO);
        }
    }

    public void RecordShowDialogSetting() {
        RecordPermission.goToSetting(this);
    }

    /**
     * 权限申请节点
     * END  -----------
     */


    private static AdReward adReward = null;

    private Message mMessage;
    /**
     * Set in onCreate; LoadAdReward and ShowAdReward post to it, so it must exist before either is
     * called.
     */
    private Handler handler;

    /**
     * Static and holding the activity only weakly, so queued messages do not keep a destroyed
     * activity alive. It routes each message to the static ad methods, which use adReward rather
     * than the activity.
     */
    private static class HandlerExtension extends Handler {
        WeakReference<MainActivity> mActivity;

        HandlerExtension(MainActivity activity) {
            mActivity = new WeakReference<MainActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity theActivity = mActivity.get();
            if (theActivity == null) {
                theActivity = new MainActivity();
            }
            // 5 means load and 6 means show. The Bundle keys read here must match those written by
            // LoadAdReward and ShowAdReward, and other codes are ignored.
            switch (msg.what) {
                case 5:
                    loadAdReward(msg.getData().getString("loadRewardAdPosId"),
                            msg.getData().getString("AccType"),
                            msg.getData().getString("AppID"),
                            msg.getData().getString("OpenID"),
                            msg.getData().getString("UserID"));
                    break;
                case 6:
                    showAdReward(msg.getData().getString("switchStatus"));
                    break;
            }
            super.handleMessage(msg);
        }
    }

    public void PreLoadAdReward(String loadRewardAdPosId,String AccType,String AppID,String OpenID,String UserID) {
        if (adReward != null ) {
            Log.d("GuanDan", "PreLoadAdReward");
        }
    }

    public void LoadAdShowReward(String loadRewardAdPosId,String AccType,String AppID,String OpenID,String UserID,String switchStatus) {
        if (adReward != null ) {
            Log.d("GuanDan", "LoadAdShowReward");
        }
    }

    /**
     * Posts the load to the handler instead of calling AdReward directly, so the SDK is driven
     * from the handler's thread whichever thread calls this.
     */
    public void LoadAdReward(String loadRewardAdPosId,String AccType,String AppID,String OpenID,String UserID) {
        Log.d("GuanDan", "LoadAdReward");
        Message msg = this.handler.obtainMessage();
        msg.what = 5;
        Bundle bundle = new Bundle();
        bundle.putString("loadRewardAdPosId", loadRewardAdPosId);
        bundle.putString("AccType", AccType);
        bundle.putString("AppID",AppID);
        bundle.putString("OpenID",OpenID);
        bundle.putString("UserID",UserID);
        msg.setData(bundle);
        this.handler.sendMessage(msg);
    }

    /**
     * Does nothing until onCreate has created adReward.
     */
    public static void loadAdReward(String loadRewardAdPosId,String AccType,String AppID,String OpenID,String UserID) {
        if (adReward != null){
            Log.d("GuanDan", "loadAdReward");
            adReward.loadAd(loadRewardAdPosId,AccType,AppID,OpenID,UserID);
        }
    }

    /**
     * Messages on one handler run in the order they were sent, so a load posted earlier is started
     * before this show runs.
     */
    public void ShowAdReward(String switchStatus) {
        Log.d("GuanDan", "ShowAdReward");
        Message msg = this.handler.obtainMessage();
        msg.what = 6;
        Bundle bundle = new Bundle();
        bundle.putString("switchStatus", switchStatus);
        msg.setData(bundle);
        this.handler.sendMessage(msg);
    }

    public static void showAdReward(String switchStatus) {
        if (adReward != null) {
            Log.d("GuanDan", "showAdReward");
            // Only the exact string "1" turns the video sound on; "0" or any other value keeps it
            // muted.
            adReward.showAd(switchStatus.equals("1"));
        }
    }

    public void onNotifyIsCompleteRewardAd(boolean flag) {
        Log.d("GuanDan", "isCompleteRewardAd = " + flag);
        // Unity receives the flag as the text "true" or "false".
        UnityPlayer.UnitySendMessage("AdBehaviour", "OnNotifyIsCompleteRewardAd", String.valueOf(flag));
    }

    /**
     * Each onNotify method sends to the Unity object AdBehaviour with the placement id, so the
     * script can tell placements apart.
     */
    public void onNotifyNoRewardAd(String loadRewardAdPosId) {
        Log.d("GuanDan", "onNotifyNoRewardAd");
        UnityPlayer.UnitySendMessage("AdBehaviour", "OnNotifyNoRewardAd", loadRewardAdPosId);
    }

    public void onNotifyRewardAdLoadFail(String loadRewardAdPosId) {
        Log.d("GuanDan", "onNotifyRewardAdLoadFail");
        UnityPlayer.UnitySendMessage("AdBehaviour", "OnNotifyRewardAdLoadFail", loadRewardAdPosId);
    }

    /**
     * Called for a fresh load and also when loadAd reuses a still-valid ad, with the same message
     * in both cases.
     */
    public void onNotifyRewardAdLoadSucc(String loadRewardAdPosId) {
        Log.d("GuanDan", "onNotifyRewardAdLoadSucc");
        UnityPlayer.UnitySendMessage("AdBehaviour", "OnNotifyRewardAdLoadSucc", loadRewardAdPosId);
    }

    /**
     * Sent from AdReward.onADShow with curPosId, the placement of the latest load.
     */
    public void onNotifyRewardAdExpose(String loadRewardAdPosId) {
        Log.d("GuanDan", "onNotifyRewardAdExpose ");
        UnityPlayer.UnitySendMessage("AdBehaviour", "OnNotifyRewardAdExpose", loadRewardAdPosId);
    }


}
