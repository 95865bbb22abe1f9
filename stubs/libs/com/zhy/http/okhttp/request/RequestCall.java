/*
 * Stands in for RequestCall of the zhy okhttputils library (com.zhy.http.okhttp), which is not
 * available. A small replacement written for this project: execute() sends the POST with OkHttp 2
 * in the background and hands the outcome, and the upload progress while the body is written, to
 * the callback on the main thread.
 */
package com.zhy.http.okhttp.request;

import android.os.Handler;
import android.os.Looper;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.zhy.http.okhttp.callback.Callback;

import java.io.IOException;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

public class RequestCall {

	private static final OkHttpClient CLIENT = new OkHttpClient();

	private final String url;
	private final RequestBody body;

	public RequestCall(String url, RequestBody body) {
		this.url = url;
		this.body = body;
	}

	public <T> void execute(final Callback<T> callback) {
		final Handler main = new Handler(Looper.getMainLooper());
		final Request request = new Request.Builder().url(url).post(new ProgressBody(callback, main)).build();
		main.post(new Runnable() {
			@Override
			public void run() {
				callback.onBefore(request);
			}
		});
		CLIENT.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
			@Override
			public void onFailure(Request r, IOException e) {
				error(e);
			}

			@Override
			public void onResponse(Response response) {
				try {
					if (!response.isSuccessful()) {
						response.body().close();
						throw new IOException("HTTP " + response.code());
					}
					final T result = callback.parseNetworkResponse(response);
					main.post(new Runnable() {
						@Override
						public void run() {
							callback.onResponse(result);
							callback.onAfter();
						}
					});
				} catch (Exception e) {
					error(e);
				}
			}

			private void error(final Exception e) {
				main.post(new Runnable() {
					@Override
					public void run() {
						callback.onError(request, e);
						callback.onAfter();
					}
				});
			}
		});
	}

	/** The form body, telling the callback the share of it written so far. */
	private class ProgressBody extends RequestBody {
		private final Callback<?> callback;
		private final Handler main;

		ProgressBody(Callback<?> callback, Handler main) {
			this.callback = callback;
			this.main = main;
		}

		@Override
		public MediaType contentType() {
			return body.contentType();
		}

		@Override
		public long contentLength() throws IOException {
			return body.contentLength();
		}

		@Override
		public void writeTo(BufferedSink sink) throws IOException {
			final long total = contentLength();
			BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
				long written;

				@Override
				public void write(Buffer source, long byteCount) throws IOException {
					super.write(source, byteCount);
					written += byteCount;
					final float progress = total > 0 ? written * 1.0f / total : 1.0f;
					main.post(new Runnable() {
						@Override
						public void run() {
							callback.inProgress(progress);
						}
					});
				}
			});
			body.writeTo(counting);
			counting.flush();
		}
	}
}
