/*
 * Draws a line chart as a Swing component, with a primary group of series on the left axis and an
 * optional secondary group on a separately scaled right axis. All series share the string x labels
 * from setXValues. paintComponent does everything on each repaint: padding, legend, axis titles, x
 * ticks, y scales, filled series, and finally a hover cursor with value boxes for the primary
 * series. The mouse handlers only record the latest pointer event and request a repaint. Callers
 * must set the x labels and every data slot before the chart becomes visible, because painting
 * reads every set and assumes each has at least as many points as it indexes.
 */
package com.seltanex.gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JComponent;
import javax.swing.JFrame;

public class JChart extends JComponent implements MouseListener, MouseMotionListener, MouseWheelListener {
	private static final long serialVersionUID = 1L;

	static final Color BACKGROUND = new Color(0xFF, 0xFF, 0xFF);
	static final Color FOREGROUND = new Color(0x00, 0x00, 0x00);
	/**
	 * Measured with the current font on each paint to reserve room for a rotated x label, whatever
	 * the actual label text is.
	 */
	private static final String representativeTimestampStringForSizing = "Ddd Mmm 88 88:88:88 ZZ 8888";
	private static final double timestampLabelAngle = Math.toRadians(40);
	/**
	 * For a string of width w rotated by the label angle, cos gives its horizontal extent and sin
	 * its vertical extent.
	 */
	private static final double tick_sin = Math.sin(timestampLabelAngle);
	private static final double tick_cos = Math.cos(timestampLabelAngle);

	private final String xLabel;
	private final String yLabel1;
	private final String yLabel2; // optional, null if unused
	private final String[] legend;
	/**
	 * Its length sets how many points are plotted and spaced across the width, and the range of
	 * hover indexes.
	 */
	private String[] xValues;
	/**
	 * One slot per primary legend entry, matched by index to colors; each slot stays null until
	 * setDataSet fills it.
	 */
	private final double[][] values;
	/**
	 * Scaled against the right axis on its own; this is empty when the single-group constructor is
	 * used, so all secondary drawing is skipped.
	 */
	private final double[][] values2;
	private final Color[] colors;
	private final Color[] colors2;
	/**
	 * Latest pointer position inside the component; null hides the hover cursor and value boxes.
	 */
	private MouseEvent lastMouseEvent = null;

	/**
	 * Used for fills only when centering is on and setCenterYAtZeroColors has been called.
	 */
	private Color centerYAtZeroPositiveColor = null;
	private Color centerYAtZeroNegativeColor = null;
	private boolean centerYAtZero = false;
	
	
	/**
	 * Single-group form: the legend length sets the number of primary slots, and colors needs at
	 * least that many entries, since the legend and series loops index into it.
	 */
	public JChart(String xLabel, String yLabel1, String yLabel2, String[] legend, Color[] colors) {
		this.xLabel = xLabel;
		
		this.yLabel1 = yLabel1;
		this.yLabel2 = yLabel2;
		
		this.legend = legend;
		this.colors = colors;
		this.values = new double[legend.length][];
		
		this.colors2 = new Color[0];
		this.values2 = new double[0][];
		
		// The component listens to itself so that pointer movement drives repaints of the hover
		// overlay.
		this.addMouseListener(this);
		this.addMouseMotionListener(this);
		this.addMouseWheelListener(this);
	}
	
	
	/**
	 * Two-group form: legend1 entries come first in the merged legend, and the legend loop
	 * switches to colors2 once an index reaches colors.length, so colors should have exactly
	 * legend1.length entries.
	 */
	public JChart(String xLabel, String yLabel1, String yLabel2, String[] legend1, Color[] colors, String[] legend2, Color[] colors2) {
		this.xLabel = xLabel;
		
		this.yLabel1 = yLabel1;
		this.yLabel2 = yLabel2;
		
		this.legend = new String[legend1.length + legend2.length];
		System.arraycopy(legend1, 0, this.legend, 0, legend1.length);
		System.arraycopy(legend2, 0, this.legend, legend1.length, legend2.length);
		
		this.colors = colors;
		this.values = new double[legend1.length][];
		
		this.colors2 = colors2;
		this.values2 = new double[legend2.length][];
		
		this.addMouseListener(this);
		this.addMouseMotionListener(this);
		this.addMouseWheelListener(this);
	}
	
	public void setXValues(String[] values) {
		xValues = values;
	}
	
	public void setDataSet(int which, double[] values) {
		// The caller's array is stored, not copied, so later changes to it show on the next
		// repaint.
		this.values[which] = values;
	}
	
	public void setSecondaryDataSet(int which, double[] values) {
		this.values2[which] = values;
	}
	
	public void setCenterYAtZero(boolean center) {
		// Only takes effect when the chart is next painted.
		centerYAtZero = center;
	}
	
	/**
	 * Both colors are forced to alpha 128 so the fills are half transparent; for example, opaque
	 * Color.GREEN becomes (0, 255, 0, 128).
	 */
	public void setCenterYAtZeroColors(Color positive, Color negative) {
		if (positive.getAlpha() != 128) {
			centerYAtZeroPositiveColor = new Color(positive.getRed(), positive.getGreen(), positive.getBlue(), 128);
		} else {
			centerYAtZeroPositiveColor = positive;
		}
		
		if (negative.getAlpha() != 128) {
			centerYAtZeroNegativeColor = new Color(negative.getRed(), negative.getGreen(), negative.getBlue(), 128);
		} else {
			centerYAtZeroNegativeColor = negative;
		}
	}
	
	
	public Dimension getMinimumSize() {
		if (xValues != null) {
			// For example, 26 labels give a minimum of 86 by 73 pixels.
			return new Dimension(xValues.length + 60, ((xValues.length/2) + 60));
		} else {
			return new Dimension(500, 350);
		}
	}
	
	
	public void redraw() {
		repaint();
	}
	
	@Override
	public void mouseExited(MouseEvent ev) {
		// Clearing the event hides the cursor once the pointer leaves.
		lastMouseEvent = null;
		repaint();
	}
	
	
	@Override public void mouseClicked(MouseEvent ev) { }
	@Override public void mouseEntered(MouseEvent ev) { }
	@Override public void mousePressed(MouseEvent ev) { }
	@Override public void mouseReleased(MouseEvent ev) { }
	
	@Override
	public void mouseDragged(MouseEvent ev) {
		lastMouseEvent = ev;
		// repaint(50) lets Swing merge bursts of motion events into fewer paints.
		this.repaint(50);
	}
	
	@Override
	public void mouseMoved(MouseEvent ev) {
		lastMouseEvent = ev;
		this.repaint(50);
	}
	
	@Override
	public void mouseWheelMoved(MouseWheelEvent ev) {
		
	}
	
	@Override
	public void paintComponent(Graphics gr) {
		// Until x labels exist nothing is painted, not even the background.
		if (xValues == null) return;
		
		Graphics2D g = (Graphics2D)gr;
		Rectangle clip = g.getClipBounds();
		
		final int width = getWidth();
		final int height = getHeight();
		
		FontMetrics fm = g.getFontMetrics();
	
		final int fontHeight = fm.getHeight();
		final int fontAscent = fm.getAscent();
		final int fontDescent = fm.getDescent();
		final int lineSpacing = fontHeight/3;
		
		int representativeTimestampLabelWidth = fm.stringWidth(representativeTimestampStringForSizing);

		// The wider of the rotated timestamp's horizontal extent and a sample y label, plus a
		// 10-pixel gap.
		final int left_padding = (int)Math.max(representativeTimestampLabelWidth * tick_cos, fm.stringWidth("XX -XXX.X")) + 10;
		final int right_padding = (yLabel2 == null && values2.length == 0) ? 32 : left_padding; // 32 for when the y2 axis scale isn't used so we can still see the border
		// Leaves room for the vertical extent of a rotated x label.
		final int bottom_padding = (int)(representativeTimestampLabelWidth * tick_sin) + 15;
		final int top_padding = 32;
		
		final int count = xValues.length;
		final int graph_height = height-top_padding-bottom_padding - 2;
		final int graph_width = width-left_padding-right_padding;
		// For example, a 600-pixel plot with 26 points gives 24 pixels per point; a single point
		// gives 0, so every point lands on the left edge.
		final double pxPerPoint = (count > 1 ? graph_width/((double)(count-1)) : 0);
		
		
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(BACKGROUND);
		g.fillRect(clip.x, clip.y, clip.width, clip.height);
		
		
		if (legend != null) {
			// Entries are laid out right to left from the right end of the plot: each step moves x
			// left by the box, the gaps and the text width, so the first entry is rightmost.
			int x = graph_width+6;
			
			for (int i=0; i<legend.length; i++) {
				final int bx = 10;
				final int sw = fm.stringWidth(legend[i]);
				x -= bx + 6 + sw + 8;
				// A child graphics whose origin is the entry's top-left corner, just above the
				// plot's top edge.
				Graphics2D tg = (Graphics2D) g.create(left_padding+x, top_padding-fontHeight-2, width, height);
				
				tg.setColor(FOREGROUND);
				tg.drawRect(0, 1, bx+1, bx+1);
				tg.setColor(i >= colors.length ? colors2[i-colors.length] : colors[i]);
				tg.fillRect(1, 2, bx, bx);
				tg.setColor(FOREGROUND);
				tg.drawString(legend[i], bx+6, fontAscent);
			}
		}
		
		g.setColor(FOREGROUND);
		int w;
		{
			// A separate graphics keeps the bold font and the rotation from affecting later
			// drawing.
			Graphics2D tg = (Graphics2D) g.create();
			tg.setFont(tg.getFont().deriveFont(Font.BOLD, 16.0f));
			FontMetrics tfm = tg.getFontMetrics();

			w = tfm.stringWidth(xLabel);
			tg.drawString(xLabel, (width - w - left_padding - right_padding)/2 + left_padding, height-tfm.getDescent());

			w = tfm.stringWidth(yLabel1);
			// Rotating by a quarter turn maps drawing point (a, b) to screen point (-b, a), so the
			// first coordinate centres the text vertically and a negative second coordinate sets
			// its distance in from the left edge.
			tg.rotate(1.570796325);
			tg.drawString(yLabel1, (height - w - top_padding - bottom_padding)/2 + top_padding, -tfm.getDescent()-1);

			if (yLabel2 != null) {
				w = tfm.stringWidth(yLabel2);
				// With the same rotation, a second coordinate near -width places this title
				// against the right edge.
				tg.drawString(yLabel2, (height - w - top_padding - bottom_padding)/2 + top_padding, -1-width + tfm.getAscent());
			}

		}
		
		int skip_count = 1;
		// Keeps minor ticks at least 8 pixels apart by rounding 8/pxPerPoint up; for example, 3 px
		// per point gives skip_count 3, so a tick every 9 pixels.
		if (pxPerPoint > 0 && pxPerPoint < 8.0)
			skip_count = (int)((8.0 + pxPerPoint-1) / pxPerPoint);
		
		// minor tick marks on x axis
		for (int i=0; i<count; i+=skip_count) {
			int x = left_padding + (int)(pxPerPoint*i);
			// A tick within half a point of the right edge snaps onto it, so rounding leaves no
			// gap before the border.
			if (graph_width - (x - left_padding) < pxPerPoint / 2.0)
				x = left_padding + graph_width;
			g.drawLine(x, height-bottom_padding, x, height-bottom_padding+4);
		}
		
		if (pxPerPoint > 0.0 && pxPerPoint < 32.0)
			skip_count = (int)((32.0 + pxPerPoint-1) / pxPerPoint);
		
		// x axis values and major tick marks
		for (int i=0; i<count; i+=skip_count) {
			int x = left_padding + (int)(pxPerPoint*i);
			if (graph_width - (x - left_padding) < pxPerPoint / 2.0)
				x = left_padding + graph_width;
			g.drawLine(x, height-bottom_padding, x, height-bottom_padding+8);
			
			String l = xValues[i];
			int sw = fm.stringWidth(l);
			int transformed_width = (int)(tick_cos * sw);
			int transformed_height = (int)(tick_sin * (sw + fontAscent));
			
			Graphics2D tg = (Graphics2D) g.create();
			// The label is shifted left by its horizontal extent and down by its vertical extent,
			// then rotated upward, so its end sits just under the tick.
			tg.translate(x - transformed_width + fontDescent, height-bottom_padding + transformed_height + 8);
			tg.rotate(-timestampLabelAngle);
			tg.drawString(l, 0, 0);
		}
		
		// The left scale comes from the primary sets only, seeded from the first value of the
		// first set, so every slot must be filled and non-empty.
		double max = values[0][0];
		double min = values[0][0];
		for (double[] set : values) {
			for (double n : set) {
				max = Math.max(max, n);
				min = Math.min(min, n);
			}
		}
		// The bounds are rounded outward to integers. With centering on, for example, a max of
		// 12.94 gives 13 and a min of -13; if every value is at most 0, a min of -4.2 gives -5 and
		// a max of 5.
		max = Math.ceil(max);
		if (centerYAtZero) {
			if (max > 0) {
				min = -max;
			} else {
				min = Math.floor(min);
				max = -min;
			}
		} else {
			min = Math.floor(min);
		}
		double range = max - min;
		
		
		// The default 0..1 scale keeps range2 nonzero when there is no secondary group, since
		// y2_skip_count divides by it.
		double max2 = 1;
		double min2 = 0;
		if (values2.length > 0) {
			max2 = values2[0][0];
			min2 = values2[0][0];
			for (double[] set : values2) {
				for (double n : set) {
					max2 = Math.max(max2, n);
					min2 = Math.min(min2, n);
				}
			}
			
			max2 = Math.ceil(max2);
			
			if (centerYAtZero) {
				if (max2 > 0) {
					min2 = -max2;
				} else {
					min2 = Math.floor(min2);
					max2 = -min2;
				}
			} else {
				min2 = Math.floor(min2);
			}
		}

		double range2 = max2 - min2;
		
		
		final double line_spacing_multiplier = 1.3;
		// Pixels per unit of y; for example, a 300-pixel plot with range 26 gives about 11.5.
		final double px_per_y_tick = (graph_height-0*fontHeight) / range;
		// Labels are at least 1.3 font heights apart even when units are denser; a 15-pixel font
		// gives 19.5.
		final double px_per_y_label = Math.max(px_per_y_tick, line_spacing_multiplier*fontHeight);
		// With the numbers above, 301/19.5 gives 15, plus 1 for 16 ticks.
		final int y_tick_count = (int)((graph_height+1)/px_per_y_label) + 1;
		final int[] y_pos = new int[y_tick_count];
		final double[] y_val = new double[y_tick_count];
		final double[] y2_val = values2.length == 0 ? null : new double[y_tick_count];
		// The value step between labels, in units; 19.5/11.5 gives about 1.7, and each tick value
		// is then rounded with rint.
		final double y_skip_count = Math.max(1.0, px_per_y_label/px_per_y_tick);
		final double y2_skip_count = Math.max(1.0, px_per_y_label/(graph_height/range2));
		
		// Offset by top_padding so that y_pos values are measured from the plot's top.
		Graphics2D tg = (Graphics2D) g.create(0, top_padding, width, height);
		
		double y = min;
		
		int zero_line_pos;
		final int midpoint = y_tick_count/2;
		// Centred: the lower half is stepped up from the bottom, the midpoint is pinned to zero at
		// mid-height, and the upper half mirrors the lower half with negated values.
		if (centerYAtZero) {
			for (int i=0; i<midpoint; i++) {
				y_pos[i] = graph_height - (int)(i * px_per_y_label) + 2;
				y_val[i] = Math.rint(min + i * y_skip_count);
				
				if (y2_val != null)
					y2_val[i] = Math.rint(min2 + i * y2_skip_count);
			}
			
			y_pos[midpoint] = graph_height/2 + 2;
			y_val[midpoint] = 0;
			
			if (y2_val != null)
				y2_val[midpoint] = 0;
			
			for (int i=midpoint+1; i<y_tick_count; i++) {
				int other = midpoint-(i-midpoint);
				y_pos[i] = graph_height - y_pos[other];
				y_val[i] = -y_val[other];
				
				if (y2_val != null)
					y2_val[i] = -y2_val[other];
			}
			
			
			zero_line_pos = y_pos[midpoint];
		} else {
			for (int i=0; i<y_tick_count; i++) {
				y_pos[i] = graph_height - (int)(i * px_per_y_label) + 2;
				y_val[i] = Math.rint(min + i * y_skip_count);
				
				if (y2_val != null)
					y2_val[i] = Math.rint(min2 + i * y2_skip_count);
			}
			
			// The last tick is pinned to the top edge with exactly max, so step rounding never
			// hides the top of the scale.
			y_pos[y_tick_count-1] = 0;
			y_val[y_tick_count-1] = max;
			
			if (y2_val != null)
				y2_val[y_tick_count-1] = max2;
			
			// Without centering, fills extend down to the bottom of the plot rather than to a zero
			// value.
			zero_line_pos = graph_height + 1;
		}
		
		for (int i=0; i<y_tick_count; i++) {
			// Ticks within a font height of the top are skipped; the top label is drawn separately
			// below.
			if (y_pos[i] > fontHeight) {
				final int ycoord = y_pos[i];
				// One decimal appears only when the left range is 1 or less; the right labels
				// reuse this choice.
				String l = String.format((range > 1) ? "%.0f" : "%.1f", y_val[i]);
				w = fm.stringWidth(l);
				tg.setColor(FOREGROUND);
				tg.drawString(l, left_padding-w-5, ycoord+fontAscent/2);
				tg.drawLine(left_padding-5, ycoord, left_padding, ycoord);
				
				if (y2_val != null) {
					tg.drawString("" + String.format((range > 1) ? "%.0f" : "%.1f", y2_val[i]), left_padding+graph_width+2, ycoord+fontAscent/2);
				}
				
				// Gray grid line across the plot at each tick.
				tg.setColor(new Color(0x60, 0x60, 0x60));
				tg.drawLine(left_padding+1, ycoord, left_padding+graph_width-1, ycoord);
			}
		}
		
		g.setColor(FOREGROUND);
		
		{
			// The top value, truncated to an integer, is placed at the plot's top edge.
			String l = Integer.toString((int)max);
			w = fm.stringWidth(l);
			g.drawString(l, left_padding-w-5, top_padding+fontAscent/2);
			g.drawLine(left_padding-5, top_padding, left_padding, top_padding);
			
			if (values2.length > 0) {
				g.drawString("" + (int)(max2), left_padding+graph_width+2, top_padding+fontAscent/2);
			}
		}
		
		
		int x_points[] = new int[4];
		int y_points[] = new int[4];
		
		// Clipped to the plot area with its origin at the plot's top-left corner, so segments
		// outside are cut off.
		Graphics2D tg2 = (Graphics2D)g.create(left_padding, top_padding+1, graph_width, graph_height+1);
		tg = tg2;
		
		
		// The secondary sets are drawn first, so the primary lines and fills end up on top.
		for (int setIndex=0; setIndex<(values.length + values2.length); setIndex++) {
			final double[] set;
			final Color color;
			
			double graph_min;
			double graph_range;
			
			if (setIndex < values2.length) {
				set = values2[setIndex];
				color = colors2[setIndex];
				
				graph_min = min2;
				graph_range = range2;
			} else {
				set = values[setIndex - values2.length];
				color = colors[setIndex - values2.length];
				
				graph_min = min;
				graph_range = range;
			}

			// Fill is the series color at alpha 0x50.
			final Color fill_color = new Color(color.getRed(), color.getGreen(), color.getBlue(), 0x50);
			
			tg.setStroke(new BasicStroke(2));
			
			
			double x = -pxPerPoint; // hack to make the first iteration through the loop calculate the first x value properly
			// The first pass therefore gives a flat segment left of the plot, which the clip
			// hides.
			int y1 = graph_height - (int)(graph_height*(set[0]-graph_min)/graph_range);
			
			for (double n : set) {
				final double new_x_val = x+pxPerPoint;
				int new_x = (int)new_x_val;
				
				
				if (graph_width - new_x < (pxPerPoint / 2.0)) {
					// The error introduced by floating-point to int conversion can cause the last point in a set of values to be drawn a couple pixels to the left of where it belongs, creating an unsightly gap at the right side of the graph that the fill color fails to fill.
					// We handle this case by detecting how far it is from the maximum x value to be drawn and if the difference is small enough, we will bump the x position up to just touch the end of the graph.
					new_x = graph_width;
				}
				
				
				// Maps a value to a pixel row; for example, graph_min -13, range 26 and height 300
				// put 0 at row 150.
				final int new_y = graph_height - (int)(graph_height*(n-graph_min)/graph_range);
				
				final int clipped_new_x = new_x;
				
				/*
				 * Segments lying entirely on one side of the zero line are filled with the positive or negative color
				 * according to the sign of the new value; segments that cross the zero line are split at the crossing
				 * and each part is colored by which side of the line it lies on.
				 */
				
				if (centerYAtZero && centerYAtZeroPositiveColor != null) {
					// Screen y grows downward, so a row at or above zero_line_pos means a value at
					// or above zero.
					if ((y1 >= zero_line_pos && new_y >= zero_line_pos) || (y1 <= zero_line_pos && new_y <= zero_line_pos)) {
						x_points[0] = (int)x; y_points[0] = zero_line_pos;
						x_points[1] = (int)x; y_points[1] = y1;
						x_points[2] = clipped_new_x; y_points[2] = new_y;
						x_points[3] = clipped_new_x; y_points[3] = zero_line_pos;
						
						if ((n>=0)) {
							tg.setColor(centerYAtZeroPositiveColor);
						} else {
							tg.setColor(centerYAtZeroNegativeColor);
						}
						
						
						tg.fillPolygon(x_points, y_points, 4);
					} else {
						/*
						 * When the line segment crosses the zero line we have to break it into two segments and recompute the intersection point and color each segment independently.
						 */
						
						// Where does the line cross the zero line?
						int mid_x_point = (int)((x*Math.abs(new_y-zero_line_pos) + clipped_new_x*Math.abs(zero_line_pos-y1)) / Math.abs(new_y - y1));
						
						// First draw the segment before the crossing
						x_points[0] = (int)x; 			y_points[0] = zero_line_pos;
						// mid_x_point is a linear interpolation weighted by each end's distance
						// from the zero line; for example, x 0 at row 100 and x 24 at row 200 with
						// zero at 150 give (0*50 + 24*50)/100 = 12.
						x_points[1] = (int)x;			y_points[1] = y1;
						x_points[2] = mid_x_point;		y_points[2] = zero_line_pos;
						
						if (y1 <= zero_line_pos) {
							tg.setColor(centerYAtZeroPositiveColor);
						} else {
							tg.setColor(centerYAtZeroNegativeColor);
						}
						
						tg.fillPolygon(x_points, y_points, 3);
						
						
						// Then draw the segment after the crossing
						x_points[0] = mid_x_point;		y_points[0] = zero_line_pos;
						x_points[1] = clipped_new_x; 	y_points[1] = new_y;
						x_points[2] = clipped_new_x; 	y_points[2] = zero_line_pos;
						
						if (new_y <= zero_line_pos) {
							tg.setColor(centerYAtZeroPositiveColor);
						} else {
							tg.setColor(centerYAtZeroNegativeColor);
						}
						
						tg.fillPolygon(x_points, y_points, 3);
					}
				} else {
					// Without centering colors, each segment fills down to zero_line_pos in the
					// translucent series color.
					tg.setColor(fill_color);
					
					x_points[0] = (int)x; 		y_points[0] = zero_line_pos;
					x_points[1] = (int)x;		y_points[1] = y1;
					x_points[2] = clipped_new_x; y_points[2] = new_y;
					x_points[3] = clipped_new_x; y_points[3] = zero_line_pos;
					
					tg.fillPolygon(x_points, y_points, 4);
				}
				
				tg.setColor(color);
				// The line is drawn after its fill so the fill never covers it.
				tg.drawLine((int)x, y1, clipped_new_x, new_y);

				// x stays a double so that rounding does not build up across points.
				x = new_x_val;
				y1 = new_y;
			}
		}
		
		
		if (lastMouseEvent != null) {
			int mx = lastMouseEvent.getX();
			int my = lastMouseEvent.getY();
			
			// The overlay appears only while the pointer is strictly inside the plot.
			if (mx > left_padding && mx < left_padding+graph_width && my > top_padding && my < top_padding+graph_height) {
				// Rounds to the nearest point; for example, 37 pixels in at 24 px per point gives
				// (37+12)/24 = 2.
				int index = pxPerPoint > 0 ? (int)((mx - left_padding + pxPerPoint/2.0) / pxPerPoint) : 0;
				int px = left_padding + 1 + (int)(index*pxPerPoint); // fool the user into thinking the line is actually through the middle of the value they are hovering over
				
				g.setColor(new Color(0, 0, 0));
				g.setStroke(new BasicStroke(0.4f));
				
				g.drawLine(px, top_padding+1,  px, top_padding+1+graph_height);
				
				// Box tops placed so far, which the loop below uses to keep boxes from
				// overlapping.
				int[] y_positions = new int[values.length];
				
				// set these to something nonsense so we know which ones to ignore when moving boxes out of the way of 
				// someone else's location.
				for (int i=0; i<y_positions.length; i++) { y_positions[i] = -1; }

				
				final int box_margin = 6;
				final int box_padding = 3;
				final int box_border_width = 1;
				final int box_height = box_border_width + box_padding + fontHeight + box_padding + box_border_width;
				for (int setIndex=0; setIndex<values.length; setIndex++) {
					final double[] set = values[setIndex];
					final Color color = colors[setIndex];
					// Lightens the series color by adding 0xA0 to each channel, capped at 255,
					// with alpha 0xC8.
					final Color fc = new Color(Math.min(0xFF, color.getRed()+0xA0), Math.min(0xFF, color.getGreen()+0xA0), Math.min(0xFF, color.getBlue()+0xA0), 0xC8);
	
					double value = set[index];
					String label = String.format("%.3f (%s)", set[index], xValues[index]);
					int sw = fm.stringWidth(label);
					
					// The point's screen row on the left scale; secondary sets get no box.
					int py = top_padding + graph_height - (int)(graph_height*(value-min)/range);
					
					int box_width = box_border_width + box_margin + sw + box_margin + box_border_width;
					
					// The box flips to the left of the cursor when it would run past the plot's
					// right edge.
					int top_left_x = (px + box_width >= left_padding + graph_width) ? px - (box_margin + box_width) : px + box_margin;
					int top_left_y = Math.max(top_padding, py - box_height);
					
					
					// The whole check repeats setIndex times, so a move that clears one earlier
					// box is checked again against the others. Each pass moves the box below or
					// above any earlier box it overlaps with a 2-pixel gap, trying the other side
					// when the first choice leaves the plot, and then pulls it up so it ends above
					// the plot bottom.
					for (int j=0; j<setIndex; j++) {
						for (int i=0; i<setIndex; i++) {
							if (y_positions[i] <= top_left_y && top_left_y <= y_positions[i] + box_height) {
								int adjustment = 2 + y_positions[i] + box_height - top_left_y;
								
								if (top_left_y + adjustment + box_height < top_padding + graph_height) {
									top_left_y += adjustment;
								} else {
									top_left_y -= 2 + top_left_y + box_height - y_positions[i];
								}
							}
							
							if (top_left_y <= y_positions[i] && y_positions[i] <= top_left_y + box_height) {
								// the higher the point is on our graph the higher it is on the image, which means it
								// has a LOWER y value, so we have to take a negative adjustment.
								
								int adjustment = 2 + top_left_y + box_height - y_positions[i];
								
								if (top_left_y - adjustment > top_padding) {
									top_left_y -= adjustment;
								} else {
									top_left_y += 2 + y_positions[i] + box_height - top_left_y;
								}
							}
						}
						
						top_left_y -= Math.max(0, (top_left_y + box_height) - (top_padding + graph_height));
					}
					
					// Recorded so that later series' boxes avoid this one.
					y_positions[setIndex] = top_left_y;
					
					
					g.setColor(fc);
					g.fillRect(top_left_x, top_left_y, box_width, box_height);
					g.setColor(color);
					g.drawRect(top_left_x, top_left_y, box_width, box_height);
					
					
					g.setColor(FOREGROUND);
					g.drawString(label, top_left_x+box_border_width+box_margin, top_left_y+box_border_width+box_padding+fontAscent);
				}
			}
		}
		
		g.setColor(FOREGROUND);
		
		// The border is drawn last so that fills and grid lines sit inside it.
		g.drawRect(left_padding, top_padding, width-left_padding-right_padding, height-top_padding-bottom_padding);
	}
	
	
	public static void main(String[] args) {
		
		JChart chart = new JChart("Date", "Voltage", null, new String[] { "Battery" }, new Color[] { new Color(0x00, 0x00, 0xFF) }, new String[] { "Photocell" }, new Color[] { new Color(0xFF, 0xFF, 0x00) });
		
		// setCenterYAtZero is never called here, so the fills use the plain translucent series
		// colors.
		chart.setCenterYAtZeroColors(Color.GREEN, Color.RED);
		
		chart.setXValues(new String[] { "9/1/2011", "9/2/2011", "9/3/2011", "9/4/2011", "9/5/2011", "9/6/2011", "9/7/2011", "9/8/2011", "9/9/2011", "9/10/2011", "9/11/2011", "9/12/2001", "9/13/2011", "9/14/2011", "9/15/2011", "9/16/2011", "9/17/2011", "9/18/2011", "9/19/2011", "9/20/2011", "9/21/2011", "9/22/2011", "9/23/2011", "9/24/2011", "9/25/2011", "9/26/2011"});
		chart.setDataSet(0, new double[] { 12.94, 12.92,   12.80,   12.54,   12.32,   12.15,   12.02,   11.90,   11.70,   11.60,   11.50,    11.40,   11.30,  11.40,  11.20,   11.00,   10.90,   10.80,   10.70,   10.60,  0, 0, 0,   10.50,   10.40,   10.30,  10.70,   11.20,   11.70,   12.10 });
		
		chart.setSecondaryDataSet(0, new double[] { 0, 10, 20 , 30,   40,    50,    60,   70,   80,   90,   100,  110,   115,  120,   115,  110,   100,   90,    80,   70,   60,   50,   40,   30,  20,   10,    0 });
	
		JFrame f = new JFrame();
		
		f.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		f.getContentPane().add(chart);
		f.setSize(800, 480);
		f.setVisible(true);
	}
}
