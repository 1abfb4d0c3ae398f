package com.garmevex.tonight;

public final class BuildConfig {
	public static final boolean DEBUG = true;
}
