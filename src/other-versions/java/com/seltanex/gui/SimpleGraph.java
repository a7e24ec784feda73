/*
 * Draws a series of numbers as a connected line chart with one pixel column per sample,
 * right-aligned so the last sample sits at the right edge. setData stores the values and queues a
 * preferred-size update and repaint on the event thread. paintComponent scales samples vertically,
 * either to the data's own lowest value and range or to a fixed minimum and maximum given at
 * construction, and can add a translucent green threshold line.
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
import javax.swing.SwingUtilities;

public class SimpleGraph extends JComponent {

	private static final long serialVersionUID = 1L;
	Color color = new Color(224, 224, 255);
	double[] data;
	private final double overrideMinimumValue;
	private final double overrideMaximumValue;
	private double qualityThreshold;
	@SuppressWarnings("unused") private final String xAxisLabel, yAxisLabel;
	public SimpleGraph(String xAxis, String yAxis) {
		xAxisLabel = xAxis;
		yAxisLabel = yAxis;
		
		// NaN means no override; paintComponent checks the maximum with isNaN to choose
		// auto-scaling.
		this.overrideMaximumValue = Double.NaN;
		this.overrideMinimumValue = Double.NaN;
		this.qualityThreshold = Double.NaN;
	}
	
	public SimpleGraph(String xAxis, String yAxis, double min, double max) {
		xAxisLabel = xAxis;
		yAxisLabel = yAxis;
		
		this.overrideMinimumValue = min;
		this.overrideMaximumValue = max;
	}
	
	public SimpleGraph(String xAxis, String yAxis, double min, double max, double threshold) {
		xAxisLabel = xAxis;
		yAxisLabel = yAxis;
		
		this.overrideMinimumValue = min;
		this.overrideMaximumValue = max;
		this.qualityThreshold = threshold;
	}
	
	public void setXValues(String[] values) {
		
	}
	
	public void setData(double[] values) {
		data = values;
		SwingUtilities.invokeLater(() -> {
			setPreferredSize(new Dimension(values.length, 24));
			repaint();
		});
	}
	
	public void setData(int[] values) {
		data = new double[values.length];
		for(int i = 0; i < values.length; i++) 
			data[i] = values[i];
		SwingUtilities.invokeLater(() -> {
			setPreferredSize(new Dimension(values.length, 24));
			repaint();
		});
	}
	
	@Override public void setForeground(Color c) { color = c; }
	
	@Override
	public void paintComponent(Graphics gr) {
		Graphics2D g = (Graphics2D) gr;
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		
		int width = getWidth();
		int height = getHeight();
		
		if(data != null && data.length > 0) {
			
			g.setColor(color);
			
	      	int x;
	      	int lastX;
	      	int lastY;
	      	int y;
	      	
			double range;
			double minimum;

			if(Double.isNaN(overrideMaximumValue)) {
				double highest = -Double.MAX_VALUE;
				double lowest = Double.MAX_VALUE;
				for(double value : data) {
					if(highest < value)
						highest = value;
					if(lowest > value)
						lowest = value;
				}
				
				// A single sample gets range 1.0, and equal samples would give zero range, so the
				// range is floored at 0.01. For example, samples from 12.0 to 12.5 give range 0.5,
				// and at height 30 scale_factor is 56.
				range = data.length > 1 ? Math.max(highest - lowest, 0.01) : 1.0;
				minimum = lowest;
			}
			else {
				range = overrideMaximumValue - overrideMinimumValue;
				minimum = overrideMinimumValue;
			}
			
			// With height - 2, the minimum maps to row height-1 and the maximum to row 1, so
			// neither is drawn outside the component.
			double scale_factor = (height - 2) / range;
			
			if(!Double.isNaN(qualityThreshold)) {
				g.setColor(new Color(0, 255, 0, 96));
				g.drawLine(0, height - (int)((qualityThreshold - minimum) * scale_factor) - 1, width, height - (int)((qualityThreshold - minimum) * scale_factor) - 1);
				g.setColor(color);
			}
			
			// With width 600 and 90 samples, x starts at 510 and the last sample lands at 599;
			// with more samples than pixels the oldest fall left of zero.
			x = width  - data.length;
			lastX = x;
			// Seeded from the first sample so the first drawLine is a single point.
			lastY = (int) (height - (data[0] - minimum) * scale_factor) - 1;
	      
			for ( int i=0;  i<data.length;  i++ ) {
				double value = data[i];
				
				// Clamped so values outside a fixed range draw at the edges.
				y = Math.min( height, Math.max( 0, (int) (height - (value - minimum) * scale_factor) - 1) );

				g.drawLine(lastX, lastY, x, y);
				lastX = x;
				lastY = y;
				x++;
			}
	    }
		
	}
	
	/**
	 * Demo: a 90-step random walk from 12.2 with a threshold at 12.1.
	 */
	public static void main(String[] args)
	{
		JFrame f = new JFrame();
		SimpleGraph s = new SimpleGraph("x-axis", "y-axis");
		s.qualityThreshold=12.1;
		
		double[] data = new double[90];

		double val = 12.2;
		// random walk around the starting value
		for ( int i=0;  i<data.length;  i++ )
		{
			if ( Math.random() > 0.5 )
				data[i] = val += Math.random()*0.1;
			else
				data[i] = val -= Math.random()*0.1;
		}
		
		System.out.println(Arrays.toString(data));
		
		s.setData(data);

		
		JPanel p = new JPanel();
		p.add(s);

		p.setBackground( Color.DARK_GRAY );
		
		s.setPreferredSize(new Dimension(600, 30));
		
		f.setContentPane(p);
		f.pack();
		f.setLocationRelativeTo(null);
		f.setVisible(true);
	}

}
