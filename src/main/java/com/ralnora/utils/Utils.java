package com.ralnora.utils;

/**
 * Conversions between hex text and bytes, two hex digits to a byte.
 */
public class Utils {

	/**
	 * "C053C1" gives the bytes C0 53 C1; upper and lower case digits are both read.
	 */
	public static byte[] StringToByteArray(String hex) {
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return data;
	}

	/**
	 * The bytes C0 53 C1 give "C053C1".
	 */
	public static String byteArrayToHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02X", b & 0xFF));
		}
		return sb.toString();
	}
}
