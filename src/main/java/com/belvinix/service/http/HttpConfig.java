/*
 * Parses server elements from an assets XML file into public host, port and path fields, one
 * triple per server name. load can be called on several files: a later element with a known name
 * overwrites that triple, while names never seen keep their earlier values.
 */
package com.belvinix.service.http;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import android.content.Context;
import android.util.Xml;

/**
 * 服务器地址，读自随应用发布的 assets/http_config*.xml:
 * &lt;server name="gateway|location|image|ad|test" host=".." port=".." path=".."/&gt;，空的 path 为 null
 */
public class HttpConfig {
	/** 网关 */
	public String host;
	public int port;
	public String basePath;
	public String locationHost;
	public int locationPort;
	public String locationPath;
	/** 缩略图服务器 */
	public String imageHost;
	public int imagePort;
	public String imagePath;
	public String adHost;
	public int adPort;
	public String adPath;
	public String testHost;
	public int testPort;
	public String testPath;

	public void load(Context context, String assetName) throws IOException, XmlPullParserException {
		InputStream is = context.getAssets().open(assetName);
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(is, "UTF-8");
			for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
				// Skips every event that is not the start of a server element.
				if (type != XmlPullParser.START_TAG || !"server".equals(parser.getName())) continue;
				String name = parser.getAttributeValue(null, "name");
				String h = parser.getAttributeValue(null, "host");
				String portStr = parser.getAttributeValue(null, "port");
				// A missing or empty port becomes 0. A non-numeric port throws
				// NumberFormatException, which load does not catch.
				int p = portStr == null || portStr.length() == 0 ? 0 : Integer.parseInt(portStr.trim());
				String path = parser.getAttributeValue(null, "path");
				if (path != null && path.length() == 0) path = null;
				// An unknown or missing name is ignored. A missing host sets that host field to
				// null.
				if ("gateway".equals(name)) {
					host = h; port = p; basePath = path;
				} else if ("location".equals(name)) {
					locationHost = h; locationPort = p; locationPath = path;
				} else if ("image".equals(name)) {
					imageHost = h; imagePort = p; imagePath = path;
				} else if ("ad".equals(name)) {
					adHost = h; adPort = p; adPath = path;
				} else if ("test".equals(name)) {
					testHost = h; testPort = p; testPath = path;
				}
			}
		} finally {
			is.close();
		}
	}
}
