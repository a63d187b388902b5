// Stand-in for the ad SDK: the player details sent with an ad request.
package com.qq.e.comm.constants;

/**
 * Keeps the four setter values; only toString reads them back, for logging.
 */
public class LoadAdParams {
    private LoginType loginType;
    private String loginAppId;
    private String loginOpenid;
    private String uid;

    public void setLoginType(LoginType loginType) {
        this.loginType = loginType;
    }

    public void setLoginAppId(String loginAppId) {
        this.loginAppId = loginAppId;
    }

    public void setLoginOpenid(String loginOpenid) {
        this.loginOpenid = loginOpenid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    @Override
    public String toString() {
        return "LoadAdParams{loginType=" + loginType + ", loginAppId=" + loginAppId
                + ", loginOpenid=" + loginOpenid + ", uid=" + uid + "}";
    }
}
