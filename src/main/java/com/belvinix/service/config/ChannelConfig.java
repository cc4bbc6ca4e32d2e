/*
 * Loads channel.properties from assets once, in the constructor. A missing or unreadable file
 * leaves the properties empty, so every lookup returns null.
 */
package com.belvinix.service.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import android.content.Context;

/**
 * 随应用发布的只读属性(assets/channel.properties): channelID, clientID, socketHostPort
 */
public class ChannelConfig {
	protected final Properties properties = new Properties();

	public ChannelConfig(Context context) {
		try {
			InputStream is = context.getAssets().open("channel.properties");
			try {
				properties.load(is);
			} finally {
				// Closed even when loading fails.
				is.close();
			}
		} catch (IOException e) {
		}
	}

	/** 没有这个键时为 null */
	public String getValue(String key) {
		return properties.getProperty(key);
	}
}
