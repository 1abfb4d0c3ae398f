/*
 * Hashes an object's JSON form with MD5 through one shared instance and returns the digest as hex.
 */
package com.garmevex.tonight.utils;

import cn.salesuite.saf.utils.SAFUtil;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 请求签名：对与请求体相同的 JSON（SAFUtil.toJson）取 MD5，小写十六进制
 */
public class Md5Encrypt {

	private static final Md5Encrypt instance = new Md5Encrypt();

	public static Md5Encrypt getInstance() {
		return instance;
	}

	public String getMd5(Object obj) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(SAFUtil.toJson(obj).getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Each byte becomes two digits, high nibble first, so leading zeros stay and the
				// result is always 32 characters; the masks turn a negative byte such as -1 into f
				// and f.
				sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
