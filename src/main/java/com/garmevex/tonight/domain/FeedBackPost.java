/*
 * Feedback submission: title, content, contact phone and email, a grade string, and client and
 * user identifiers.
 */
package com.garmevex.tonight.domain;

/**
 * 反馈意见
 * 
 * 
 */
public class FeedBackPost {
	// 反馈标题
	public String title;
	// 反馈内容
	public String content;

	public String tel;
	public String email;
	// 用户接触或了解应用的版本信息
	public String grade;
	
	public String useCodeParam;
	public String useCodeVersionParam;
	public String clientCodeParam;
	public String userId;
}
