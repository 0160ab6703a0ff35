package com.renvolia.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.UUID;

/**
 * An id made once per installation (a random UUID kept in a private file), so it stays the same
 * across runs and is safe inside a URL path.
 */
public class Installation
{
	private static final String INSTALLATION = "INSTALLATION";
	private static String sID = null;

	public synchronized static String id(Context context) {
		if (sID == null)
		{
			File installation = new File(context.getFilesDir(), INSTALLATION);
			try
			{
				if (!installation.exists())
				{
					FileOutputStream out = new FileOutputStream(installation);
					out.write(UUID.randomUUID().toString().getBytes());
					out.close();
				}
				RandomAccessFile f = new RandomAccessFile(installation, "r");
				byte[] bytes = new byte[(int) f.length()];
				f.readFully(bytes);
				f.close();
				sID = new String(bytes);
			}
			catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return sID;
	}
}
