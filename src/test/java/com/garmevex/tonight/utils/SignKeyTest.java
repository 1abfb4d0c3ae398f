package com.garmevex.tonight.utils;

import com.garmevex.tonight.domain.LoginRQ;

import org.apache.http.util.EntityUtils;
import org.junit.Test;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import cn.salesuite.saf.http.HttpJsonPost;

import static org.junit.Assert.assertEquals;

/** The signKey that the app sends beside a post is the MD5 of that post's body. */
public class SignKeyTest {

	@Test
	public void signKeyIsTheMd5OfTheBodySent() throws Exception {
		LoginRQ login = new LoginRQ();
		login.loginMobile = "13800138000";
		Map<String, String> map = new HashMap<String, String>();
		map.put("userId", "u1");
		map.put("orderNum", "A100");
		map.put("content", "房间号808");
		for (Object body : new Object[] { login, map }) {
			String sent = EntityUtils.toString(new HttpJsonPost().objToEntity(body), "UTF-8");
			String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(sent.getBytes("UTF-8"))));
			assertEquals(md5, Md5Encrypt.getInstance().getMd5(body));
		}
	}
}
