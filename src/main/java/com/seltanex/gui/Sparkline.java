/*
 * Draws an array of numbers as a compact line chart, one pixel column per sample, right-aligned so
 * the newest sample touches the right edge. setData stores the samples, sets the preferred width
 * to the sample count and revalidates, all on the calling thread. paintComponent picks a vertical
 * range, from the data's minimum and maximum or from fixed bounds given to a constructor, and
 * scales that range into the height. It then draws an optional translucent green threshold line,
 * followed by the data line.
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

public final class Sparkline extends JComponent{

    private static final long serialVersionUID = 1L;

    Color color = new Color(224,224,255);
    /**
     * The double[] overload stores the caller's array itself, so later changes to it appear at the
     * next paint.
     */
    double data[];
    private final double overrideMinimumValue;
    private final double overrideMaximumValue;
    /**
     * NaN means no threshold line; main sets it directly because it is not final.
     */
    private double qualityThreshold;
    
    /**
     * With NaN bounds, the range is taken from the data at each paint.
     */
    public Sparkline() {
        overrideMaximumValue = Double.NaN;
        overrideMinimumValue = Double.NaN;
        qualityThreshold = Double.NaN;
    }

    public Sparkline(double min, double max) {
        overrideMinimumValue = min;
        overrideMaximumValue = max;
        qualityThreshold = Double.NaN;
    }

    public Sparkline(double min, double max, double threshold) {
        overrideMinimumValue = min;
        overrideMaximumValue = max;
        qualityThreshold = threshold;
    }
    
    public void setData(double[] newData) {
        data = newData;
        setPreferredSize(new Dimension(newData.length, 24));
        // revalidate lets the parent layout pick up the new preferred width of one pixel per
        // sample.
        revalidate();
    }
    
    public void setData(int[] newData) {
        data = new double[newData.length];
        for(int i=0;i<newData.length;i++){
            data[i] = newData[i];
        }
        setPreferredSize(new Dimension(newData.length, 24));
        revalidate();
    }
    
 
    @Override
	public void setForeground(Color c) {
        // Only the line color changes; the superclass setter is skipped.
        color = c;
    }
    
    @Override
	public void paintComponent(final Graphics gr) {
    	Graphics2D g = (Graphics2D)gr;
    	g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int width = getWidth();
        int height = getHeight();
        if (data == null || data.length <= 0) {
            return;
        }

        g.setColor(color);
        double diff;
        double first;

        
        // Only the maximum decides the branch; when a maximum is set, the minimum is used as
        // given.
        if (Double.isNaN(overrideMaximumValue)) {
            double highest = -Double.MAX_VALUE;
            double lowest = Double.MAX_VALUE;
            double val;
            for (double d : data) {
                val = d;
                if (highest < val) {
                    highest = val;
                }
                if (lowest > val) {
                    lowest = val;
                }
            }
            // For example, {4, 9} gives diff 5, {7, 7} gives 0.01, and a single sample gives 1.
            diff = (data.length > 1) ? Math.max(highest - lowest, 0.01) : 1; // make the difference at least 0.01 to avoid a divide-by-zero
            first = lowest;
        } else {
            diff = overrideMaximumValue - overrideMinimumValue;
            first = overrideMinimumValue;
        }
        
        // first maps to row height-1 and first+diff maps to row 1. With height 24 and diff 5 the
        // factor is 4.4, so 9 lands on row 1.
        double scale_factor = (height - 2) / diff;

        if (!Double.isNaN(qualityThreshold)) {
        	g.setColor(new Color(0x00, 0xff, 0x00, 0x60));
        	g.drawLine(0, height-(int)((qualityThreshold-first)*scale_factor)-1,
                width, height-(int)((qualityThreshold-first)*scale_factor)-1);;
        	g.setColor(color);
        }

        // Starting at width minus the sample count places the last sample at width-1; with more
        // samples than pixels, the first ones fall left of the visible area.
        int x = width - data.length;
        int lastY;
        int y;
        int lastX = x;
        
        double val;
        lastY = (int) (height - (data[0] - first) * scale_factor) - 1;
        
        for (int i = 0; i < data.length; i++) {
            val = data[i];
            // Clamped to 0..height so that values outside fixed bounds stick to the edges; the
            // starting lastY above is not clamped.
            y = Math.min(height, Math.max(0, (int) (height - (val - first) * scale_factor) - 1));
            g.drawLine(lastX, lastY, x, y); // draw connecting line
            lastX = x;
            lastY = y;
            x++;
        }
    }
    
    /**
     * Demo: 90 random-walk values start at 12.2 and move by less than 0.1 per step. They are
     * printed, then drawn in a 600 by 30 component with a threshold line at 12.1.
     */
    public static void main(String[] args) {
        JFrame f = new JFrame();
        Sparkline s = new Sparkline();
        s.qualityThreshold = 12.1;
        double[] data = new double[90];
        double val = 12.2;
        for (int i=0;i<data.length;i++) {
            if (Math.random()>0.5) {
                val = val + Math.random()*0.1;
                data[i] = val;
            } else {
                val = val - Math.random()*0.1;
                data[i] = val;
            }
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
