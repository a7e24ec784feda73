/*
 * Supplies map tiles for a JXMapViewer map from two tile sets, street and aerial, and caches the
 * tiles it fetches. Each TileFactoryInfo turns the viewer's x, y and zoom into a tile URL. Both
 * constructors install a cache that keeps images in a memory map and writes the raw bytes to files
 * under .cache/map/mapbox, relative to the working directory. A disk tile is reused for one week
 * after it was written, and older or absent tiles make get return null.
 */
package com.seltanex.commandcenter;

import com.seltanex.info.Log;
import com.seltanex.util.Utilities;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import javax.imageio.ImageIO;

import org.jxmapviewer.viewer.DefaultTileFactory;
import org.jxmapviewer.viewer.TileCache;
import org.jxmapviewer.viewer.TileFactoryInfo;

public class MapBoxTileFactory extends DefaultTileFactory
{
	public static final int MAX_ZOOM=20;
	
	static final String[] SUBDOMAINS = {"a"};
	
	public MapBoxTileFactory()
	{
		// Defaults to the street tile set.
		super(streetInfo);
		setTileCache(new MapBoxTileCache());
	}


	public MapBoxTileFactory(TileFactoryInfo info)
	{
		super(info);
		setTileCache(new MapBoxTileCache());
	}


	public static final TileFactoryInfo streetInfo = new TileFactoryInfo(1, MAX_ZOOM,MAX_ZOOM, 
	        256, true, true, // tile size is 256 and x/y orientation is normal
	        ".tiles.mapbox.com/v3/STREET_MAP_ID",
	        "x","y","z")
	{
	    @Override
	    public String getTileUrl(int x, int y, int zoom)
	    {
	        int effective_zoom = MAX_ZOOM - zoom;
			int index;
			// Rotates through SUBDOMAINS in turn, locked on this info object so concurrent callers
			// each get a valid index. With one entry, the index stays 0.
			synchronized(this)
			{
				index = subdomainIndex++;
				subdomainIndex %= SUBDOMAINS.length;
			}
	        String url = "http://" + SUBDOMAINS[index] + baseURL
				+ "/" + effective_zoom + "/" + x + "/" + y + ".png";
	        return url;
	    }
		
		int subdomainIndex = 0;
	};
	
	public static final TileFactoryInfo aerialInfo = new TileFactoryInfo(1, MAX_ZOOM,MAX_ZOOM, 
	        256, true, true, // tile size is 256 and x/y orientation is normal
	        ".tiles.mapbox.com/v3/AERIAL_MAP_ID",
	        "x","y","z")
	{
	    @Override
	    public String getTileUrl(int x, int y, int zoom)
	    {
	        // Uses the same zoom inversion and subdomain rotation as the street set; only the base
	        // URL differs.
	        int effective_zoom = MAX_ZOOM - zoom;
			int index;
			synchronized(this)
			{
				index = subdomainIndex++;
				subdomainIndex %= SUBDOMAINS.length;
			}
	        String url = "http://" + SUBDOMAINS[index] + baseURL
				+ "/" + effective_zoom + "/" + x + "/" + y + ".png";
	        return url;
	    }
		
		int subdomainIndex = 0;
	};
	
	private class MapBoxTileCache extends TileCache
	{
		final String cacheDirectoryName = ".cache" + File.separator + "map" + File.separator + "mapbox";
		final File cacheDirectory = new File(cacheDirectoryName);
		HashMap<String, BufferedImage> memCache = new HashMap<String, BufferedImage>();
		
		private static final long TILE_EXPIRATION_WINDOW = 1000l * 60 * 60 * 24 * 7; // one week
		
		@Override
		public BufferedImage get(URI uri) throws IOException
		{
			// Checks memory first, then disk. A disk hit is loaded into memory so later lookups
			// skip the file.
			String cache_name = urlToCacheName(uri);
			if(memCache.containsKey(cache_name))
				return memCache.get(cache_name);
			if(!cacheDirectory.exists())
				return null;
			
			File f = new File(cacheDirectoryName + File.separator + cache_name);
			// A file counts as fresh only if it was written less than a week ago. A file modified
			// eight days ago fails this test, and get returns null.
			if(f.canRead() && f.lastModified() + TILE_EXPIRATION_WINDOW > System.currentTimeMillis())
			{
				BufferedImage image = ImageIO.read(f);
				// If ImageIO cannot read the file, it returns null, and that result is not cached
				// in memory.
				if(image != null)
					memCache.put(cache_name, image);
				return image;
			}
			
			return null;
		}

		private String urlToCacheName(URI uri)
		{
			// Keys on the URI path only, hashed with MD5. If hashing fails, slashes become
			// underscores so the path still forms one file name.
			String cache_name = uri.getPath();
			try
			{
				cache_name = Utilities.getMD5(cache_name) + ".png";
			}
			catch(NoSuchAlgorithmException | UnsupportedEncodingException ex)
			{
				Log.error(LOG_ID, ex);
				cache_name = cache_name.replaceAll("/", "_");
			}
			return cache_name;
		}

		@Override
		public void needMoreMemory()
		{
			// Clears only the memory map; disk files stay and are reloaded on the next get.
			memCache.clear();
		}

		@Override
		public void put(URI uri, byte[] data, BufferedImage image)
		{
			String cache_name = urlToCacheName(uri);
			// The image is kept in memory even if the disk write below fails.
			memCache.put(cache_name, image);

			if(!cacheDirectory.exists())
				cacheDirectory.mkdirs();
			// Gives up on disk caching when the directory cannot be created. Errors while writing
			// the file are only logged.
			if(!cacheDirectory.exists())
				return;
			
			File f = new File(cacheDirectoryName + File.separator + cache_name);
			try (FileOutputStream out = new FileOutputStream(f))
			{
				out.write(data);
			}
			catch(IOException ex)
			{
				Log.warn(LOG_ID, ex);
			}
		}
	}
	
	public static final String LOG_ID = "MB_TF";
}
