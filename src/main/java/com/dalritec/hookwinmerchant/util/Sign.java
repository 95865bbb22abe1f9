package com.dalritec.hookwinmerchant.util;

public class Sign {
	  // Drops the trailing separator, appends the signing key and returns the upper-case MD5.
	  public static String sign(String data) {
	    	data = data.substring(0,data.length()-1);
	        return MD5Tool.md5(data+"YOUR_SIGN_KEY").toUpperCase();
	    }
}
