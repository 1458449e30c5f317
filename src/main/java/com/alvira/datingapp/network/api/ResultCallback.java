package com.alvira.datingapp.network.api;

import java.util.List;

/**
 * Result of a backend call, delivered on the main thread. A success arrives through onResult, which
 * hands on to onSuccess; error codes and exceptions end in onFailure unless overridden.
 */
public abstract class ResultCallback {

    public void onResult(Object data) {
        onSuccess(data);
    }

    public void onSuccess(Object data) {
    }

    public void onErrorCodes(List<Integer> codes) {
        onFailure();
    }

    public void onException(Exception ex) {
        onFailure();
    }

    public void onFailure() {
    }
}
