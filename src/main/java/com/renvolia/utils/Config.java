/*
 * Holds a two-level map from section to key to text value, filled from an XML document that load
 * fetches over HTTP. The download is buffered in memory so that the same bytes can be parsed and
 * then written to a private cache file. A failed download or parse falls through to that file, and
 * an absent or unparsable file falls through to the raw resource. parse builds a new map and swaps
 * it in only on success, so a bad document leaves the previous values readable through getValue.
 */
package com.renvolia.utils;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * App settings in sections of keys. The document is plain XML whose element names are the section
 * and key names: &lt;config&gt;&lt;SECTION&gt;&lt;KEY&gt;value&lt;/KEY&gt;...&lt;/SECTION&gt;...&lt;/config&gt;.
 * load tries the download, then the copy cached by the last good download, then the built in
 * resource.
 */
public class Config
{
	private static final String TAG = Config.class.getSimpleName();
	private static final String CONFIG_XML = "android_config.xml";
	private Hashtable<String, Hashtable<String, String>> sections;

	public Config() {
		sections = new Hashtable<String, Hashtable<String, String>>();
	}

	/**
	 * Blocks while downloading. A download is cached only when it parses.
	 */
	public boolean load(Context context, String configURL, int configResourceId) {
		Log.d(TAG, "load (" + configURL + ")");
		try
		{
			HttpResponse response = Utils.getHttpResponse(configURL, true);
			InputStream inputStream = Utils.getHttpInputStream(response);
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] buffer = new byte[2048];
			int bytesRead;
			// Reads to end of stream in 2048-byte chunks; the whole document is held in memory.
			while ((bytesRead = inputStream.read(buffer, 0, 2048)) != -1) {
				data.write(buffer, 0, bytesRead);
			}
			inputStream.close();
			// A download that fails to parse does not return here; it falls through to the cached
			// copy below.
			if (parse(new ByteArrayInputStream(data.toByteArray())))
			{
				FileOutputStream fileOut = context.openFileOutput(CONFIG_XML, Context.MODE_PRIVATE);
				fileOut.write(data.toByteArray());
				fileOut.close();
				Log.d(TAG, configURL + " loaded and written to file system");
				return true;
			}
		}
		catch (Exception e) {
			Log.e(TAG, "Exception: " + e.getMessage());
			Utils.handleAcraException(e);
		}

		File configFile = context.getFileStreamPath(CONFIG_XML);
		// The file is absent until a first download has parsed.
		if (configFile.exists())
		{
			Log.d(TAG, "Defaulting to cached " + CONFIG_XML);
			try
			{
				// An unparsable cached file makes parse return false, and load then goes on to the
				// built in resource.
				if (parse(new FileInputStream(configFile)))
					return true;
			}
			catch (Exception e) {
				Log.e(TAG, "Cached " + CONFIG_XML + " unreadable [" + e.getMessage() + "]");
			}
		}

		Log.e(TAG, "Defaulting to built in config");
		// The last resort; its result is the result of load, so false means all three sources
		// failed.
		return parse(context.getResources().openRawResource(configResourceId));
	}

	private boolean parse(InputStream inputStream) {
		try
		{
			DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document dom = db.parse(inputStream);
			inputStream.close();
			Hashtable<String, Hashtable<String, String>> newSections = new Hashtable<String, Hashtable<String, String>>();
			// Each element child of the root is a section; text and comment nodes between sections
			// are skipped.
			NodeList sectionNodes = dom.getDocumentElement().getChildNodes();
			for (int sectionIdx = 0; sectionIdx < sectionNodes.getLength(); sectionIdx++)
			{
				Node sectionNode = sectionNodes.item(sectionIdx);
				if (sectionNode.getNodeType() != Node.ELEMENT_NODE)
					continue;
				// A section name that appears twice merges into one map, and later keys win: two
				// urls sections with a = 1 then a = 2 give urls/a = "2".
				Hashtable<String, String> keys = newSections.get(sectionNode.getNodeName());
				if (keys == null)
				{
					keys = new Hashtable<String, String>();
					newSections.put(sectionNode.getNodeName(), keys);
				}
				NodeList keyNodes = sectionNode.getChildNodes();
				for (int keyIdx = 0; keyIdx < keyNodes.getLength(); keyIdx++)
				{
					Node keyNode = keyNodes.item(keyIdx);
					if (keyNode.getNodeType() == Node.ELEMENT_NODE)
						keys.put(keyNode.getNodeName(), keyNode.getTextContent().trim());
				}
			}
			// Replaced only after the whole document has been read, so a parse error never leaves
			// a half-filled map.
			sections = newSections;
			return true;
		}
		catch (Exception e) {
			Log.e(TAG, "Failed to parse config [" + e.getMessage() + "]");
			return false;
		}
	}

	/**
	 * Null when the section or key is absent; an empty element gives "".
	 */
	public String getValue(String section, String key) {
		Hashtable<String, String> keys = sections.get(section);
		return (keys != null) ? keys.get(key) : null;
	}

	public boolean hasValue(String section, String key) {
		return getValue(section, key) != null;
	}
}
