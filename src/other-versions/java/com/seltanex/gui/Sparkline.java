/*
 * Draws a small line chart of a numeric series, one pixel column per sample, right-aligned so the
 * newest value sits at the right edge. setData stores the series and asks for a preferred width
 * equal to its length. paintComponent scales values to the fixed range given at construction or,
 * when none was given, to the series' own minimum and maximum. An optional threshold is drawn as a
 * translucent green horizontal line under the series.
 */
package com.seltanex.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.Arrays;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;

public final class Sparkline extends JComponent
{
	
	
	
	private static final long serialVersionUID = 1L;
	Color color = new Color(224,224,255);
	/**
	 * The double[] overload of setData keeps the caller's array by reference, so later changes to
	 * that array appear on the next repaint.
	 */
	double[] data; 

	private final double minData;
	private final double maxData;	
	private double qualityThreshold;

	public Sparkline()
	{
		// NaN marks "no fixed range", which paintComponent tests to switch to auto-scaling; a NaN
		// threshold suppresses the threshold line.
		minData = maxData = Double.NaN;
		qualityThreshold = Double.NaN;
	}
	
	public Sparkline(double minData, double maxData)
	{
		this.minData = minData;
		this.maxData = maxData;
	}
	
	public Sparkline(double minData, double maxData, double qualityThreshold)
	{
		this.minData = minData;
		this.maxData = maxData;
		this.qualityThreshold = qualityThreshold;
	}
			
	public void setData(double[] data)
	{
		this.data = data;
		
		setPreferredSize(new Dimension(data.length, 24));
		revalidate();
	}
	
	public void setData(int[] data)
	{
		this.data = new double[data.length];
		for(int i=0;i<data.length;i++)
			this.data[i] = data[i];
		
		setPreferredSize(new Dimension(data.length, 24));
		revalidate();
	}
	
	@Override
	public void setForeground(Color c)
	{
		this.color = c;
	}
	
	@Override
	public void paintComponent(Graphics g)
	{
		final Graphics2D g2 = (Graphics2D)g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		
		int width  = getWidth();
		int height = getHeight();

		if (data == null || data.length <= 0) return;
		
		g2.setColor(color);
		
		double range;
		double min = Double.MAX_VALUE;
		if (Double.isNaN(maxData))
		{
			double max = -Double.MAX_VALUE;
			for (double d : data)
			{
				if (max < d) max = d;
				if (min > d) min = d;
			}
			// Flat data would give a zero range and a division by zero below, so the span is
			// floored at 0.01; a single sample gets range 1.0.
			range = data.length > 1 ? Math.max(max - min, 0.01) : 1.0;
		}
		else
		{
			range = maxData - minData;
			min = minData;
		}
		// Two pixels are kept as margin: with height 24 and range 2 the scale is 11, so the
		// minimum maps to y 23 and the maximum to 24 - 22 - 1 = 1.
		double scale_factor = (height-2) / range;
		
		if (!Double.isNaN(qualityThreshold))
		{
			g2.setColor(new Color(0, 255, 0, 96));
			g2.drawLine(0, height - (int)((qualityThreshold-min) * scale_factor)-1, width, height - (int)((qualityThreshold-min) * scale_factor)-1);

			g2.setColor(color);
		}
		
		// With more samples than pixels, the start is negative and the earliest samples fall off
		// the left edge, so only the latest width values show.
		int x = width - data.length;
		int lastX = x;
		int lastY = (int)(height - ((data[0]-min) * scale_factor))-1;
		
		for(int i=0;i<data.length;i++)
		{
			double val = data[i];
			
			int y = (int)(height - ((val-min) * scale_factor))-1;
			// Values outside a fixed range are pinned to the top or bottom edge.
			y = Math.min(height, Math.max(0, y));
			
			g2.drawLine(lastX, lastY, x, y);
			lastX = x;
			lastY = y;
			x++;
		}
	}
	
	/**
	 * Demo showing a random walk of 90 values from 12.2 against a threshold of 12.1; the later
	 * preferred size of 600x30 replaces the one setData set.
	 */
	public static void main(String[] args) {
		JFrame f = new JFrame();
		Sparkline s = new Sparkline();
		s.qualityThreshold = 12.1;
		double[] data = new double[90];
		double val = 12.2;
		for(int i=0;i<data.length;i++)
		{
			if (Math.random() > 0.5)
				val += Math.random() * .1;
			else val -= Math.random() * .1;
			data[i] = val;
		}
		System.out.println(Arrays.toString(data));
		s.setData(data);
		JPanel p = new JPanel();
		p.add(s);
		p.setBackground(Color.DARK_GRAY);
		s.setPreferredSize(new Dimension(600,30));
		f.setContentPane(p);
		f.pack();
		f.setLocationRelativeTo(null);
		f.setVisible(true);
	}
}
