/*
 * Wraps the TangramRewardAD reward-video SDK for MainActivity. loadAd requests a video for a
 * placement id, showAd plays the video for the latest placement, and the SDK callbacks become
 * MainActivity notifications, which it forwards to Unity. Two maps keyed by placement id hold the
 * ad object and whether its load finished, and canLoadAd reads both to decide whether a
 * still-valid ad can be reused instead of requested again. curPosId and isCompleteAd are shared
 * state across calls. The expected order is loadAd, then the load-success notification, then
 * showAd, with the show, reward and close callbacks following.
 */
package com.tencent.guandansy;

import android.os.SystemClock;
import android.util.Log;

import com.qq.e.comm.constants.LoadAdParams;
import com.qq.e.comm.constants.LoginType;
import com.qq.e.comm.util.AdError;
import com.qq.e.tg.rewardAD.RewardResult;
import com.qq.e.tg.rewardAD.TangramRewardAD;
import com.qq.e.tg.rewardAD.TangramRewardADData;
import com.qq.e.tg.rewardAD.TangramRewardADListener;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The callbacks carry no placement id, so each load gets a PosIdListener: a load's result reaches
 * the placement that the load began for, and the other callbacks report against curPosId, the
 * placement of the latest loadAd call.
 */
public class AdReward implements TangramRewardADListener {


    private static final String TAG = AdReward.class.getSimpleName();

    /**
     * Each constructor call points this at the newest AdReward.
     */
    public static AdReward Instance = null;
    private static final String WeiXin = "wx";
    private static final String QQ = "qq";
    private MainActivity mainActivity = null; // 保存上下文
    /**
     * Maps a placement id to the ad object of its latest request; each new request for that id
     * replaces the entry.
     */
    private Map<String, TangramRewardAD> mRewardAD = new HashMap<String, TangramRewardAD>();
     private static final String AD_APP_ID = "YOUR_AD_APP_ID";
    /**
     * False from the moment loadAd sends a request until that request's PosIdListener.onADLoad
     * sets it true; a failed load leaves it false, so the next loadAd requests again.
     */
    private Map<String, Boolean> mAdLoaded = new HashMap<String, Boolean>(); // 激励物料是否加载
    /**
     * Whether the reward was earned during the current showing: loadAd and onADShow clear it,
     * onReward sets it, and onADClose reports it.
     */
    private boolean isCompleteAd = false;
    /**
     * Placement id of the latest loadAd call. showAd and the show callback act on it, so loading
     * placement B after A makes showAd play B.
     */
    private String curPosId = "";
    /**
     * Safety margin in milliseconds: an ad counts as expired this long before its expire
     * timestamp.
     */
    private static long delta = 1000;
    public AdReward(MainActivity activity) {
        mainActivity = activity;
        Instance = this;
        Log.v(TAG, " AdReward");
    }

    /**
     * Plays the curPosId ad only if it is stored, finished loading, not yet shown and more than
     * delta ms from expiry; every other case ends in onNotifyNoRewardAd. switchStatus turns the
     * video sound on or off.
     */
    public void showAd(boolean switchStatus) {
        Log.v(TAG, " showAd curPosId = " + curPosId);
        if (mRewardAD.containsKey(curPosId) && mRewardAD.get(curPosId) != null
                && mAdLoaded.containsKey(curPosId) && mAdLoaded.get(curPosId)) {
            if (!mRewardAD.get(curPosId).hasShown()) {
                delta = 1000;
                // The expire timestamp is compared against SystemClock.elapsedRealtime. Example:
                // with expiry 50,000 and now 48,500, 48,500 < 49,000, so it plays; at 49,200 it is
                // treated as expired.
                if (SystemClock.elapsedRealtime() < (mRewardAD.get(curPosId).getExpireTimestamp() - delta)) {
                    // 激励广告展示
                    mRewardAD.get(curPosId).setVideoVolumeOn(switchStatus);
                    mRewardAD.get(curPosId).showAD();
                    // Returning here skips the no-ad notification; the outcome then arrives
                    // through onADShow and onADClose.
                    return;
                } else {
                    Log.v(TAG, " 激励广告已过期，请再次请求广告后进行广告展示！");
                }
            } else {
                Log.v(TAG, " 此条广告已经展示过，请再次请求广告后进行广告展示！");
            }
        } else {
            Log.v(TAG, " 成功加载广告后再进行广告展示！");
        }
        mainActivity.onNotifyNoRewardAd(curPosId); // 没有广告可播放不去奖励
    }

    /**
     * Returns false only when an ad is stored, loaded, unshown and still more than delta ms from
     * expiry. The containsKey and null tests come first so that the later get() calls never unbox
     * a missing flag or dereference a missing ad.
     */
    private boolean canLoadAd(String posId) {
        // 没有该posId的数据、数据为null、未加载完成、已展示或已过期时可以加载
        // 否则不能加载 (说明该posId激励视频已经加载成功过且未展示未过期，不需要再次加载)
        return !mRewardAD.containsKey(posId) || mRewardAD.get(posId) == null
                || !mAdLoaded.containsKey(posId)|| !mAdLoaded.get(posId)
                || mRewardAD.get(posId).hasShown()  // 广告已经展示过就需要重新请求广告
                || SystemClock.elapsedRealtime() >= (mRewardAD.get(posId).getExpireTimestamp() - delta);
    }

    public void loadAd(String posId,String accType,String AppID,String OpenID,String UserID) {
        // Set before the reuse check, so even a reused ad is the one showAd will play, and no
        // reward from an earlier showing carries over.
        curPosId = posId;
        isCompleteAd = false;
        if (!canLoadAd(posId)) {
            // Reuse path: no request is sent, and success is reported at once for the stored ad.
            mAdLoaded.put(curPosId, true);
            //  广告可以直接展示
            mainActivity.onNotifyRewardAdLoadSucc(curPosId);
            return;
        }
        Log.v(TAG, " loadAd PosID = " + posId);
        // Marked unloaded before the request, so showAd and canLoadAd refuse this placement until
        // its own load succeeds.
        mAdLoaded.put(posId, false);
        TangramRewardAD rewardVideoAD = new TangramRewardAD(mainActivity, AD_APP_ID, posId, new PosIdListener(posId));
        //是否静音播放，默认静音
        rewardVideoAD.setVideoVolumeOn(false);
        LoadAdParams params = new LoadAdParams();
        // Only the exact strings in WeiXin and QQ select those login types; any other accType
        // becomes LoginType.Unknow.
        if (accType.equals(WeiXin)){
            Log.v(TAG, " loadAd WeiXin value = " + LoginType.WeiXin);
            params.setLoginType(LoginType.WeiXin);
        }else if(accType.equals(QQ)){  // QQ登录
            Log.v(TAG, " loadAd QQ value = " + LoginType.QQ);
            params.setLoginType(LoginType.QQ);
        }else{  // 未知登录渠道
            Log.v(TAG, " loadAd Unknow value = " + LoginType.Unknow);
            params.setLoginType(LoginType.Unknow);
        }
        params.setLoginAppId(AppID);
        params.setLoginOpenid(OpenID);
        params.setUid(UserID);// 游戏开发商用户ID
        Log.v(TAG, " loadAd params = " +params);
        rewardVideoAD.setLoadAdParams(params);
        rewardVideoAD.loadAD();
        // Stored after loadAD() starts; this replaces any earlier ad object kept for the same
        // posId.
        mRewardAD.put(posId, rewardVideoAD);
    }

    // 检测广告物料是否加载完成，此回调发生时，说明广告物料已经加载完成
    public void onADLoad() {
        Log.v(TAG, "load ad success !");
        // Loads report to their PosIdListener; a direct call marks the placement loadAd set last.
        mAdLoaded.put(curPosId, true);
        mainActivity.onNotifyRewardAdLoadSucc(curPosId);
    }

    // 激励广告视频资源加载完毕
    public void onADCached() {
        Log.v(TAG, "onADCached");
    }

    // 激励广告被展示
    public void onADShow() {
        Log.v(TAG, "onADShow");
        // Cleared on each showing, so a reward earned in an earlier showing is not reported for
        // this one.
        isCompleteAd = false;
        mainActivity.onNotifyRewardAdExpose(curPosId);
    }

    // 激励广告展示时曝光
    public void onADExpose() {
        Log.v(TAG, "onADExpose");
    }

    // 激励广告奖励达成
    public void onReward() {
        Log.v(TAG, "onReward");
        isCompleteAd = true;
    }

    public void onReward(RewardResult rewardResult) {
        Log.v(TAG, "onReward");
        // Reported later by onADClose; a viewer who closes before this callback gets false.
        isCompleteAd = true;
    }

    public void onADPlay(TangramRewardADData tangramRewardADData) {
    }

    // 激励广告被点击
    public void onADClick() {
        Log.v(TAG, "onADClick");
    }

    // 激励广告视频播放完成
    public void onADComplete() {
        Log.v(TAG, "onVideoComplete");
    }

    // 关闭广告
    public void onADClose() {
        Log.v(TAG, "onADClose");
        // With the usual order of show, reward, close, this sends true; a close without a reward
        // sends false.
        mainActivity.onNotifyIsCompleteRewardAd(isCompleteAd);
    }

    // 广告发生错误的回调
    public void onError(AdError adError) {
        // The default locale is used only to format this log text.
        String msg = String.format(
                Locale.getDefault(),
                "onError, error code: %d, error msg: %s",
                adError.getErrorCode(),
                adError.getErrorMsg()
        );
        Log.v(TAG, msg);
        // Loads report errors to their PosIdListener; a direct call reports a load failure for
        // curPosId.
        mainActivity.onNotifyRewardAdLoadFail(curPosId);
    }

    /**
     * Holds the posId of one request. Load success and errors report that id; every other callback
     * delegates to the outer AdReward, which uses curPosId.
     */
    private class PosIdListener implements TangramRewardADListener {
        private final String posId;

        PosIdListener(String posId) {
            this.posId = posId;
        }

        public void onADLoad() {
            Log.v(TAG, "load ad success ! posId = " + posId);
            // Only success touches mAdLoaded. On error the flag stays false from loadAd, so
            // canLoadAd lets the next loadAd retry.
            mAdLoaded.put(posId, true);
            mainActivity.onNotifyRewardAdLoadSucc(posId);
        }

        public void onError(AdError adError) {
            Log.v(TAG, "onError posId = " + posId + ", error code: " + adError.getErrorCode()
                    + ", error msg: " + adError.getErrorMsg());
            mainActivity.onNotifyRewardAdLoadFail(posId);
        }

        public void onADCached() {
            AdReward.this.onADCached();
        }

        public void onADShow() {
            AdReward.this.onADShow();
        }

        public void onADExpose() {
            AdReward.this.onADExpose();
        }

        public void onReward(RewardResult rewardResult) {
            AdReward.this.onReward(rewardResult);
        }

        public void onADComplete() {
            AdReward.this.onADComplete();
        }

        public void onADClose() {
            AdReward.this.onADClose();
        }
    }
}
