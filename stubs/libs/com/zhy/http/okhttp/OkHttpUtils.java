/*
 * Stands in for OkHttpUtils of the zhy okhttputils library (com.zhy.http.okhttp), which is not
 * available. A small replacement written for this project: post() starts a multipart form request
 * that is sent with OkHttp 2 (see builder.PostFormBuilder and request.RequestCall).
 */
package com.zhy.http.okhttp;

import com.zhy.http.okhttp.builder.PostFormBuilder;

public class OkHttpUtils {

	public static PostFormBuilder post() {
		return new PostFormBuilder();
	}
}
