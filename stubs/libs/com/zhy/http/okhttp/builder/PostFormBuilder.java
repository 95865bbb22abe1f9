/*
 * Stands in for PostFormBuilder of the zhy okhttputils library (com.zhy.http.okhttp), which is not
 * available. A small replacement written for this project: it gathers the url, the text fields and
 * the files of a multipart/form-data POST.
 */
package com.zhy.http.okhttp.builder;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;
import com.zhy.http.okhttp.request.RequestCall;

import java.io.File;
import java.net.URLConnection;

public class PostFormBuilder {

	private String url;
	private final MultipartBuilder body = new MultipartBuilder().type(MultipartBuilder.FORM);

	public PostFormBuilder url(String url) {
		this.url = url;
		return this;
	}

	public PostFormBuilder addParams(String key, String val) {
		body.addFormDataPart(key, val);
		return this;
	}

	public PostFormBuilder addFile(String name, String filename, File file) {
		String type = URLConnection.guessContentTypeFromName(filename);
		body.addFormDataPart(name, filename,
				RequestBody.create(MediaType.parse(type != null ? type : "application/octet-stream"), file));
		return this;
	}

	public RequestCall build() {
		return new RequestCall(url, body.build());
	}
}
