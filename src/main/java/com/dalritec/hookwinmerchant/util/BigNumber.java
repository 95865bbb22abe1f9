package com.dalritec.hookwinmerchant.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class BigNumber {
	/** a times b, rounded half up to two decimals, e.g. "17.50". */
	public static String mulByTwoBit(double a, double b) {
		return BigDecimal.valueOf(a).multiply(BigDecimal.valueOf(b))
				.setScale(2, RoundingMode.HALF_UP).toPlainString();
	}
}
