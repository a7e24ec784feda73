package com.seltanex.commandcenter;

import org.jxmapviewer.viewer.TileFactoryInfo;

/**
 * Tile factory of the map pages for MapTiler's street and satellite maps. It keeps the two-level
 * tile cache of {@link MapBoxTileFactory} (memory, then files under .cache/map) and only changes
 * where the tiles come from.
 * <p>
 * The tile server and the access key are settings: the system properties
 * {@code maptiler.url} (default {@link #DEFAULT_BASE_URL}) and {@code maptiler.key}.
 */
public class MapTilerFactory extends MapBoxTileFactory
{
	public static final String DEFAULT_BASE_URL = "https://api.maptiler.example";

	public MapTilerFactory(TileFactoryInfo info)
	{
		super(info);
	}

	private static String baseUrl()
	{
		String url = System.getProperty("maptiler.url", DEFAULT_BASE_URL);
		return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
	}

	private static String keyParameter()
	{
		String key = System.getProperty("maptiler.key", "");
		return key.isEmpty() ? "" : "?key=" + key;
	}

	/** jxmapviewer counts zoom levels the other way round: its 0 is the most detailed. */
	private static final class MapTilerInfo extends TileFactoryInfo
	{
		private final String path;
		private final String extension;

		MapTilerInfo(String name, String path, String extension)
		{
			super(name, 1, MAX_ZOOM, MAX_ZOOM, 256, true, true, DEFAULT_BASE_URL, "x", "y", "z");
			this.path = path;
			this.extension = extension;
		}

		@Override
		public String getTileUrl(int x, int y, int zoom)
		{
			int effective_zoom = MAX_ZOOM - zoom;
			return baseUrl() + path + "/" + effective_zoom + "/" + x + "/" + y + extension + keyParameter();
		}
	}

	public static final TileFactoryInfo streetInfo = new MapTilerInfo("MapTiler Streets", "/maps/streets", ".png");

	public static final TileFactoryInfo aerialInfo = new MapTilerInfo("MapTiler Satellite", "/tiles/satellite", ".jpg");
}
