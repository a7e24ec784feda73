/*
 * Plots an array of numbers as one connected line, one pixel column per sample, with the newest
 * sample against the right edge of the component. setData stores the samples and queues a
 * preferred-size change and a repaint on the Swing event thread. paintComponent then fixes a
 * vertical range, either from the data's own minimum and maximum or from the bounds passed to a
 * constructor, scales that range to the component height and draws the line segments. When a
 * threshold value is set, a translucent green horizontal line is drawn at that level before the
 * data line. main opens a demo window with a random walk.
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

public class SimpleGraph extends JComponent{
    private static final long serialVersionUID = 1L;
    Color color = new Color(224,224,255);
    /**
     * The double[] overload keeps the caller's array itself, so later writes to that array show up
     * at the next paint.
     */
    double data[];
    private final double overrideMinimumValue;
    private final double overrideMaximumValue;
    /**
     * NaN means no threshold line is drawn; the field is not final, and main assigns it directly.
     */
    private double qualityThreshold;
    private final String xAxisLabel; // TODO : implement these labels
    private final String yAxisLabel;


    public SimpleGraph(String xAxis, String yAxis) {
        xAxisLabel = xAxis;
        yAxisLabel = yAxis;
        // A NaN maximum makes paintComponent derive the range from the data on every paint.
        overrideMaximumValue = Double.NaN;
        overrideMinimumValue = Double.NaN;
        qualityThreshold = Double.NaN;
    }

    public SimpleGraph(String xAxis, String yAxis, double min, double max) {
        xAxisLabel = xAxis;
        yAxisLabel = yAxis;
        overrideMinimumValue = min;
        overrideMaximumValue = max;
        qualityThreshold = Double.NaN;
    }

    public SimpleGraph(String xAxis, String yAxis, double min, double max, double threshold) {
        xAxisLabel = xAxis;
        yAxisLabel = yAxis;
        overrideMinimumValue = min;
        overrideMaximumValue = max;
        qualityThreshold = threshold;
    }    

    public void setXValues(String filterNames[]) {
        // TODO : update x value labels
    }
    
    public void setData(double[] newData) {
        data = newData;
        // The lambda runs later on the event thread and sets the preferred width to the sample
        // count and the height to 24.
        SwingUtilities.invokeLater(() -> {
			setPreferredSize(new Dimension(newData.length, 24));
            repaint();
		});
    }

    /**
     * Copies the ints into a fresh double array, so the caller's array is not shared.
     */
    public void setData(int[] newData) {
        data = new double[newData.length];
        for (int i=0;i<newData.length;i++) {
            data[i] = newData[i];
        }
        SwingUtilities.invokeLater(() -> {
			setPreferredSize(new Dimension(newData.length, 24));
            repaint();
		});
    }
    
    @Override
	public void setForeground(Color c) {
        // Stores the line color only; the superclass setter is not called.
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

        
        // Only the maximum is tested for NaN; when it is set, the minimum from the constructor is
        // used as given.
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
            // For example, samples {2, 5} give diff 3, samples {3, 3} give 0.01, and a single
            // sample gives 1.
            diff = (data.length > 1) ? Math.max(highest - lowest, 0.01) : 1; // make the difference at least 0.01 to avoid a divide-by-zero
            first = lowest;
        } else {
            diff = overrideMaximumValue - overrideMinimumValue;
            first = overrideMinimumValue;
        }
        
        // Values map so that first lands on row height-1 and first+diff lands on row 1. With
        // height 26 and diff 3 the factor is 8, so 2 maps to row 25 and 5 maps to row 1.
        double scale_factor = (height - 2) / diff;
        // Starting at width minus the sample count puts the last sample at x = width-1; with more
        // samples than pixels, the earliest points fall left of the visible area.
        int x = width - data.length;
        int lastY;
        int y;
        int lastX = x;
        
        double val;

        // If we should draw a quality threshold line under the sparkline...
        if (!Double.isNaN(qualityThreshold)) {
        	g.setColor(new Color(0x00, 0xff, 0x00, 0x60));
        	g.drawLine(0, height-(int)((qualityThreshold-first)*scale_factor)-1,
                width, height-(int)((qualityThreshold-first)*scale_factor)-1);;
        	g.setColor(color);
        }

        // Start the line at the first point of the sparkline
        lastY = (int) (height - (data[0] - first) * scale_factor) - 1;
        
        for (int i = 0; i < data.length; i++) {
            val = data[i];
            // Clamping keeps values outside a fixed range on the top or bottom edge; the threshold
            // line and the starting lastY are not clamped.
            y = Math.min(height, Math.max(0, (int) (height - (val - first) * scale_factor) - 1));
            g.drawLine(lastX, lastY, x, y); // draw connecting line
            lastX = x;
            lastY = y;
            x++;
        }
    }
    
    public static void main(String[] args) {
        JFrame f = new JFrame();
        SimpleGraph s = new SimpleGraph("x-axis" , "y-axis");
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
