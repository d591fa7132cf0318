// Stand-in for Huawei HMS's HuaweiPush: PUSH_API for HuaweiApiClient.Builder.addApi, and the
// HuaweiPushApi calls PushManager makes. It keeps the token and tags in memory (the pass-through
// switch is ignored); the token and the push state reach the app's PushReceiver as broadcasts
// inside the app, as the app expects. Nothing is sent anywhere else.
package com.huawei.hms.support.api.push;

import android.content.Intent;

import com.huawei.hms.api.HuaweiApiClient;
import com.huawei.hms.support.api.client.PendingResult;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class HuaweiPush {

    public static final String PUSH_API = "HuaweiPush.API";

    public static class HuaweiPushApi {

        private static final Map<String, String> tags = new HashMap<String, String>();
        private static String token;

        public static void enableReceiveNormalMsg(HuaweiApiClient client, boolean enable) {
        }

        /** Keeps the tags; true when the client was connected and they were kept. */
        public static boolean setTags(HuaweiApiClient client, Map<String, String> tags) {
            if (!client.isConnected()) {
                return false;
            }
            HuaweiPushApi.tags.putAll(tags);
            return true;
        }

        public static PendingResult<GetTagResult> getTags(HuaweiApiClient client) {
            return new PendingResult<GetTagResult>(new GetTagResult(new HashMap<String, String>(tags)));
        }

        /** Makes a token on first use, answers with it and hands it to the app's PushReceiver. */
        public static PendingResult<TokenResult> getToken(HuaweiApiClient client) {
            if (token == null) {
                token = UUID.randomUUID().toString().replace("-", "");
            }
            Intent intent = new Intent(PushReceiver.ACTION_TOKEN);
            intent.setPackage(client.getContext().getPackageName());
            intent.putExtra(PushReceiver.EXTRA_TOKEN, token);
            client.getContext().sendBroadcast(intent);
            return new PendingResult<TokenResult>(new TokenResult(token));
        }

        public static void deleteToken(HuaweiApiClient client, String token) {
            if (token != null && token.equals(HuaweiPushApi.token)) {
                HuaweiPushApi.token = null;
            }
        }

        /** The state (connected with a token) reaches the app's PushReceiver.onPushState. */
        public static void getPushState(HuaweiApiClient client) {
            Intent intent = new Intent(PushReceiver.ACTION_PUSH_STATE);
            intent.setPackage(client.getContext().getPackageName());
            intent.putExtra(PushReceiver.EXTRA_PUSH_STATE, client.isConnected() && token != null);
            client.getContext().sendBroadcast(intent);
        }
    }
}
