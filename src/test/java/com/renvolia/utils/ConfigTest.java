/*
 * Checks where Config takes its values from. It reads a local HTTP server's document first. Once
 * that server has stopped, it reads the copy saved as the app file android_config.xml, and after
 * that file is deleted, the bundled raw resource. An empty element reads as an empty string yet
 * counts as present, while a missing key reads as null.
 */
package com.renvolia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.bratebex.absolutelistenbase.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
	@Test
	public void loadsTheDownloadThenTheCachedCopyThenTheRawResource() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Port 0 lets the system pick a free port, which is read back into the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/config.xml", exchange -> {
			byte[] body = "<config><urls><listenApiUrl>http://api.test/</listenApiUrl></urls><misc><empty/></misc></config>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		String url = "http://localhost:" + server.getAddress().getPort() + "/config.xml";
		Config config = new Config();
		try {
			assertTrue(config.load(context, url, R.raw.android_config_6_2));
		} finally {
			// Stopping the server here makes the later loads fail to download, so they must fall
			// back to the saved file or the raw copy.
			server.stop(0);
		}
		assertEquals("http://api.test/", config.getValue("urls", "listenApiUrl"));
		assertEquals("", config.getValue("misc", "empty"));
		assertTrue(config.hasValue("misc", "empty"));
		assertNull(config.getValue("misc", "absent"));
		assertFalse(config.hasValue("nosection", "listenApiUrl"));

		Config cached = new Config();
		cached.load(context, url, R.raw.android_config_6_2);
		assertEquals("http://api.test/", cached.getValue("urls", "listenApiUrl"));

		context.deleteFile("android_config.xml");
		Config raw = new Config();
		raw.load(context, url, R.raw.android_config_6_2);
		assertEquals("http://localhost:8090/", raw.getValue("urls", "listenApiUrl"));
		assertTrue(raw.getValue("text", "contactUsInfo").contains("#SMS#"));
	}
}
