// Stand-in for the ad SDK: a rewarded video ad. No ad service is reached. Like the real one it
// answers later on the main thread, never inside the call: a load succeeds with an ad valid for
// VALIDITY_MS, or fails when the placement id is empty; a show plays the ad through to its reward.
package com.qq.e.tg.rewardAD;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.qq.e.comm.constants.LoadAdParams;
import com.qq.e.comm.util.AdError;

public class TangramRewardAD {
    private static final String TAG = "TangramRewardAD";
    private static final long VALIDITY_MS = 30 * 60 * 1000;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final String appId;
    private final String posId;
    private final TangramRewardADListener listener;
    private boolean volumeOn;
    private boolean shown;
    private long expireTimestamp;

    public TangramRewardAD(Context context, String appId, String posId, TangramRewardADListener listener) {
        this.appId = appId;
        this.posId = posId;
        this.listener = listener;
    }

    public void setVideoVolumeOn(boolean volumeOn) {
        this.volumeOn = volumeOn;
    }

    public void setLoadAdParams(LoadAdParams params) {
        Log.i(TAG, "setLoadAdParams " + params);
    }

    public void loadAD() {
        Log.i(TAG, "loadAD appId=" + appId + " posId=" + posId);
        main.post(new Runnable() {
            public void run() {
                if (posId == null || posId.isEmpty()) {
                    listener.onError(new AdError(4001, "empty placement id"));
                    return;
                }
                expireTimestamp = SystemClock.elapsedRealtime() + VALIDITY_MS;
                listener.onADLoad();
                listener.onADCached();
            }
        });
    }

    public void showAD() {
        Log.i(TAG, "showAD posId=" + posId + " volumeOn=" + volumeOn);
        shown = true;
        main.post(new Runnable() {
            public void run() {
                listener.onADShow();
                listener.onADExpose();
                listener.onReward(new RewardResult());
                listener.onADComplete();
                listener.onADClose();
            }
        });
    }

    public boolean hasShown() {
        return shown;
    }

    public long getExpireTimestamp() {
        return expireTimestamp;
    }
}
