package com.dalritec.hookwinmerchant.util;

/**
 * One "key=value&" part of the text that Sign.sign signs.
 */
public class SignPut {
	public static String put(String key, String value) {
		return key + "=" + value + "&";
	}
}
