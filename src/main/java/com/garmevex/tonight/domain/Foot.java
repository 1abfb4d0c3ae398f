/*
 * Metadata block attached to responses: operation time, host name and version, all strings.
 */
package com.garmevex.tonight.domain;

import java.io.Serializable;

/**
 * 返回结果里面的Foot域
 * 
 * 
 */
public class Foot implements Serializable {
	private static final long serialVersionUID = -4679446233835046196L;
	
	public String operationTime;

	public String hostName;

	public String version;
}
