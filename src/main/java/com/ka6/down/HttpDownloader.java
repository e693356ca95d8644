package com.ka6.down;

import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpDownloader {

	/**
	 * Returns the body of url as UTF-8 text, or "" when the download fails.
	 */
	public static String downloadXML(String url) {
		try {
			InputStream in = getInputStreamFromUrl(url);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Returns the image at url, or null when it cannot be loaded.
	 */
	public static Drawable getURLDrawable(String url) {
		try {
			InputStream in = getInputStreamFromUrl(url);
			Drawable drawable = Drawable.createFromStream(in, url);
			in.close();
			return drawable;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static InputStream getInputStreamFromUrl(String url) throws MalformedURLException,
			IOException {
		return new URL(url).openConnection().getInputStream();
	}
}
