/*
 * Turns bytes into lowercase hex, two digits each: {0x0A, (byte) 0xFF} gives "0aff".
 */
package com.talletra;

final class HashUtil {

	/**
	 * 字节数组转为小写十六进制字符串
	 */
	static String encode(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(Character.forDigit((b >> 4) & 0xf, 16));
			sb.append(Character.forDigit(b & 0xf, 16));
		}
		return sb.toString();
	}
}
