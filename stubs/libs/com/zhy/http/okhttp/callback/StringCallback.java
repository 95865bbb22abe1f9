/*
 * Stands in for StringCallback of the zhy okhttputils library (com.zhy.http.okhttp), which is not
 * available. A small replacement written for this project: a Callback whose result is the answer's
 * body as text.
 */
package com.zhy.http.okhttp.callback;

import com.squareup.okhttp.Response;

import java.io.IOException;

public abstract class StringCallback extends Callback<String> {

	@Override
	public final String parseNetworkResponse(Response response) throws IOException {
		return response.body().string();
	}
}
