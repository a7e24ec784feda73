package com.seltanex.gui;

import com.seltanex.util.EasyIcon;

import java.awt.Graphics;
import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

/**
 * A panel with a background picture (an image resource path, or null for none), scaled to cover the
 * whole panel while keeping its proportions and centred.
 */
public class ImagePanel extends JPanel
{
	private static final long serialVersionUID = 1L;

	private Image image;

	/** The picture shown (null for none), for subclasses that size themselves by it. */
	protected Image backgroundImage;

	public ImagePanel(String imagePath)
	{
		setImage(imagePath);
	}

	public void setImage(String imagePath)
	{
		ImageIcon icon = (imagePath == null) ? null : EasyIcon.getIcon(imagePath);
		image = (icon == null || icon.getIconWidth() <= 0) ? null : icon.getImage();
		backgroundImage = image;
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		if (image == null)
			return;
		int iw = image.getWidth(null), ih = image.getHeight(null);
		if (iw <= 0 || ih <= 0)
			return;
		double scale = Math.max((double) getWidth() / iw, (double) getHeight() / ih);
		int w = (int) Math.ceil(iw * scale), h = (int) Math.ceil(ih * scale);
		g.drawImage(image, (getWidth() - w) / 2, (getHeight() - h) / 2, w, h, this);
	}
}
