/*
 * Downloads image bytes from a URL string and wraps them in Swing icons. Each icon is cached in a
 * static concurrent map keyed by the exact URL string, so repeat calls skip the network. Errors
 * other than a missing resource are logged, return null and leave nothing cached, so the next call
 * tries again.
 */
package com.seltanex.gui;

import com.seltanex.info.Log;
import com.seltanex.util.EasyIcon;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.ImageIcon;

/**
 * This module fetches and caches images from a URL. It can then return those as
 * remote icons.
 */
public class RemoteIcons {
	
	
	private final static String LOG_ID = "RemoteIcon";
	private static ConcurrentHashMap<String, ImageIcon> memoryCache = new ConcurrentHashMap<>();


	public static ImageIcon getIcon(String url) {

		if(memoryCache.containsKey(url))
			return memoryCache.get(url);
		
		try {
			System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! Fetching "+url);
			URL target = new URL(url);
			byte[] image_data;
			try( InputStream stream = target.openStream() ) {
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				int count;
				byte[] tmp = new byte[4096];
				while((count = stream.read(tmp)) > 0) {
					buf.write(tmp, 0, count);
				}
				image_data = buf.toByteArray();
			}
			
			cacheImageData(url, image_data);

			ImageIcon icon = new ImageIcon(image_data);
			memoryCache.put(url, icon);

			return icon;
		} catch (FileNotFoundException ex) {
			// A missing resource (FileNotFoundException from openStream) gets a bundled fallback
			// icon, cached under this URL so it is not requested again.
			ImageIcon ret = EasyIcon.getIcon("images/icon_solartrak.png");
			memoryCache.put(url, ret);
			return ret;
		} catch (Exception | Error ex) {
			Log.error(LOG_ID, ex);
		}
		return null;
	}

	private static void cacheImageData(String url, byte[] data) {
	}

}
