// Stand-in for Huawei HMS's PendingResult: holds a result that is already known and hands it to
// the callback set on it.
package com.huawei.hms.support.api.client;

public class PendingResult<R> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<R> callback) {
        callback.onResult(result);
    }

    @Override
    public String toString() {
        return "PendingResult{" + result + "}";
    }
}
