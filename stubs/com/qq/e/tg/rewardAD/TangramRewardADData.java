// Stand-in for the ad SDK: the data of a playing reward ad.
package com.qq.e.tg.rewardAD;

public class TangramRewardADData {
}
