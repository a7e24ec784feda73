package com.seltanex.util;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;

import javax.swing.ImageIcon;

/**
 * Loads the program's icons by path, from the class path first and then from the working
 * directory. An image that is found nowhere gives a blank 1x1 icon, so that a screen still opens.
 */
public final class EasyIcon {

	private EasyIcon() {
	}

	public static ImageIcon getIcon(String path) {
		URL url = EasyIcon.class.getClassLoader().getResource(path);
		if (url != null)
			return new ImageIcon(url);
		if (new File(path).isFile())
			return new ImageIcon(path);
		return new ImageIcon(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB));
	}

	/**
	 * @return a copy of the icon's image in one colour: every pixel takes the given red, green and
	 *         blue and keeps its own transparency.
	 */
	public static Image filterImage(ImageIcon icon, int red, int green, int blue) {
		int w = Math.max(1, icon.getIconWidth()), h = Math.max(1, icon.getIconHeight());
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		image.getGraphics().drawImage(icon.getImage(), 0, 0, null);
		int rgb = ((red & 0xFF) << 16) | ((green & 0xFF) << 8) | (blue & 0xFF);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				image.setRGB(x, y, (image.getRGB(x, y) & 0xFF000000) | rgb);
		return image;
	}
}
