// Stand-in for the ad SDK: what a reward callback carries.
package com.qq.e.tg.rewardAD;

public class RewardResult {
}
