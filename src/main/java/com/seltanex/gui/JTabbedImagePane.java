/*
 * Tabbed pane that paints an image loaded from the classpath, stretched to its full size, behind
 * the normal tab painting. The scaled copy is cached and rebuilt only when the pane's size
 * changes.
 */
package com.seltanex.gui;

import java.awt.Graphics;
import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.JTabbedPane;

public class JTabbedImagePane extends JTabbedPane
{
	Image backgroundImage;
	Image image;
	int imageWidth = -1;
	int imageHeight = -1;

	public JTabbedImagePane(String imageFileName) throws IOException
	{
		InputStream in = getClass().getClassLoader().getResourceAsStream(imageFileName);
		backgroundImage = ImageIO.read(in);
		image = null;
	}

	
	@Override
	public void paintComponent(Graphics g) {
		int width = getWidth();
		int height = getHeight();
		
		// The null image and -1 sizes force scaling on the first paint.
		if (image == null || imageWidth != width || imageHeight != height) {
			image = backgroundImage.getScaledInstance(width, height, Image.SCALE_SMOOTH);
			imageWidth = width;
			imageHeight = height;
		} 
		
		g.drawImage(image, 0, 0, this);
		super.paintComponent(g);
	}
}
