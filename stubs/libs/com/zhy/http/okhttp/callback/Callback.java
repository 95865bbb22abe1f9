/*
 * Stands in for Callback of the zhy okhttputils library (com.zhy.http.okhttp), which is not
 * available. A small replacement written for this project: what a request started with
 * request.RequestCall.execute() tells its caller, on the main thread.
 */
package com.zhy.http.okhttp.callback;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

public abstract class Callback<T> {

	/** Before the request is sent. */
	public void onBefore(Request request) {
	}

	/** After onResponse or onError. */
	public void onAfter() {
	}

	/** The share (0 to 1) of the request body sent so far. */
	public void inProgress(float progress) {
	}

	/** Turns the answer into the result; called on a background thread. */
	public abstract T parseNetworkResponse(Response response) throws Exception;

	public abstract void onError(Request request, Exception e);

	public abstract void onResponse(T response);
}
