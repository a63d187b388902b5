// Stand-in for the ad SDK: the account type of the player an ad is requested for.
package com.qq.e.comm.constants;

public enum LoginType {
    WeiXin, QQ, Unknow
}
