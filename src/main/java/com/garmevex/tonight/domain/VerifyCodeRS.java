package com.garmevex.tonight.domain;

/**
 * 
 * 验证码验证结果
 * 
 */
public class VerifyCodeRS extends HttpResponse {

	/** 验证结果 */
	public boolean result;
}
