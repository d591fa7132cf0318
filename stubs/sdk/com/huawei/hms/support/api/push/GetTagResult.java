// Stand-in for Huawei HMS's GetTagResult: the answer to HuaweiPush.HuaweiPushApi.getTags, the tags
// kept for the client.
package com.huawei.hms.support.api.push;

import java.util.Map;

public class GetTagResult {

    private final Map<String, String> tags;

    public GetTagResult(Map<String, String> tags) {
        this.tags = tags;
    }

    @Override
    public String toString() {
        return "GetTagResult" + tags;
    }
}
