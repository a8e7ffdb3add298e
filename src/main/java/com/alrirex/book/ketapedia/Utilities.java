/*
 * Reads and writes whole files as UTF-8 text. On an IOException it logs the message under the tag
 * "error" and does not throw, so a failed read returns "" and a failed write returns with nothing
 * said.
 */
package com.alrirex.book.ketapedia;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Utilities 
{
	// Writes data to the file at path, replacing what it held
	public static void writeToFile(String data, String path)
	{
		try
		{
			OutputStream out = new FileOutputStream(path);
			out.write(data.getBytes("UTF-8"));
			out.close();
		}
		catch (IOException e)
		{
			Log.v("error", e.getMessage());
		}
	}
	
	// The whole text of the file at path, or "" when it can't be read
	public static String readFromFile(String path)
	{
		try
		{
			InputStream in = new FileInputStream(path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, read);
			}
			in.close();
			// Decoding once, after all the bytes are collected, keeps a multi-byte character that
			// is split across two 1024-byte reads intact.
			return out.toString("UTF-8");
		}
		catch (IOException e)
		{
			Log.v("error", e.getMessage());
			return "";
		}
	}
}
