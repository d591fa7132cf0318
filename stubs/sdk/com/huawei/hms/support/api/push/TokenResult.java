// Stand-in for Huawei HMS's TokenResult: the answer to HuaweiPush.HuaweiPushApi.getToken.
package com.huawei.hms.support.api.push;

public class TokenResult {

    private final String token;

    public TokenResult(String token) {
        this.token = token;
    }

    public String getTokenRes() {
        return token;
    }
}
