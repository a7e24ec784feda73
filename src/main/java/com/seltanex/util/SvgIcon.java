package com.seltanex.util;

import com.seltanex.info.Log;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.ImageIcon;

import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.ImageTranscoder;

/**
 * An icon made from an SVG image (images/*.svg), loaded from the class path first and then from
 * the working directory, like {@link EasyIcon}. An image that is found nowhere or cannot be read
 * gives a blank square icon, so that a screen still opens. Icons made by
 * {@link #getIcon(String, int, Color)} are cached by path, size and colour.
 */
public class SvgIcon extends ImageIcon
{
	private static final long serialVersionUID = 1L;

	private static final String LOG_ID = "SvgIcon";

	/** Size of an SVG image that says nothing about its own size. */
	private static final int DEFAULT_SIZE = 32;

	private static final ConcurrentHashMap<String, ImageIcon> cache = new ConcurrentHashMap<>();

	/**
	 * The image at the size it declares; a blank icon when the file is found nowhere.
	 *
	 * @throws TranscoderException when the file exists but is no readable SVG image
	 */
	public SvgIcon(String path) throws TranscoderException
	{
		super(loadOrThrow(path));
	}

	private static java.awt.Image loadOrThrow(String path) throws TranscoderException
	{
		URL url = find(path);
		if (url == null)
			return new BufferedImage(DEFAULT_SIZE, DEFAULT_SIZE, BufferedImage.TYPE_INT_ARGB);
		try {
			BufferedImage image = render(url, -1);
			if (image == null)
				throw new TranscoderException("no image in " + path);
			return image;
		} catch (TranscoderException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new TranscoderException(ex);
		}
	}

	private static URL find(String path)
	{
		URL url = SvgIcon.class.getClassLoader().getResource(path);
		if (url == null && new File(path).isFile()) {
			try {
				url = new File(path).toURI().toURL();
			} catch (java.net.MalformedURLException ex) {
				return null;
			}
		}
		return url;
	}

	/**
	 * @param path the SVG file
	 * @param size the width in pixels; the height follows the image's proportions (0 or less:
	 *            the size the image declares)
	 * @param color when not null, every pixel takes this colour and keeps its own transparency
	 */
	public static ImageIcon getIcon(String path, int size, Color color)
	{
		String key = path + "|" + size + "|" + (color == null ? "" : Integer.toHexString(color.getRGB()));
		return cache.computeIfAbsent(key, k -> load(path, size, color));
	}

	private static ImageIcon load(String path, int size, Color color)
	{
		try {
			URL url = find(path);
			if (url != null) {
				BufferedImage image = render(url, size);
				if (image != null) {
					ImageIcon icon = new ImageIcon(image);
					if (color != null)
						icon = new ImageIcon(EasyIcon.filterImage(icon, color.getRed(), color.getGreen(), color.getBlue()));
					return icon;
				}
			}
		} catch (Exception ex) {
			Log.warn(LOG_ID, "Unable to load " + path, ex);
		}
		int s = size > 0 ? size : DEFAULT_SIZE;
		return new ImageIcon(new BufferedImage(s, s, BufferedImage.TYPE_INT_ARGB));
	}

	private static BufferedImage render(URL url, int size) throws Exception
	{
		final BufferedImage[] result = new BufferedImage[1];
		ImageTranscoder transcoder = new ImageTranscoder() {
			@Override
			public BufferedImage createImage(int width, int height)
			{
				return new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			}

			@Override
			public void writeImage(BufferedImage image, TranscoderOutput output) throws TranscoderException
			{
				result[0] = image;
			}
		};
		if (size > 0)
			transcoder.addTranscodingHint(ImageTranscoder.KEY_WIDTH, (float) size);
		try (InputStream in = url.openStream()) {
			TranscoderInput input = new TranscoderInput(in);
			input.setURI(url.toString());
			transcoder.transcode(input, null);
		}
		return result[0];
	}
}
