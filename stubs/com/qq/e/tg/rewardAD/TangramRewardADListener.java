// Stand-in for the ad SDK: the callbacks that the stand-in TangramRewardAD makes.
package com.qq.e.tg.rewardAD;

import com.qq.e.comm.util.AdError;

public interface TangramRewardADListener {
    void onADLoad();

    void onADCached();

    void onADShow();

    void onADExpose();

    void onReward(RewardResult rewardResult);

    void onADComplete();

    void onADClose();

    void onError(AdError adError);
}
