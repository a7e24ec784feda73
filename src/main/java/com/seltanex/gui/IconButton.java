package com.seltanex.gui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.DefaultButtonModel;
import javax.swing.Icon;

/**
 * This is a button with a mouse over highlight, which can be horizontal or
 * vertical.
 */

public class IconButton
    extends AbstractButton
    implements MouseListener
{
	private static final long serialVersionUID = 1L;

	Icon icon;
	final int iconHeight;
	final int iconWidth;

	String text;

	boolean highlight = false;
	int gap = 4;
	boolean haveBeenNotified = false;

	String[] lines;
	final boolean vertical;
	boolean wrapText = true;

	/**
	 * Creates a button with text next to the icon. Horizontal buttons just make
	 * the text appear to the right. In Vertical orientation, the text is
	 * wrapped onto multiple lines if it's too long.
	 */

	public IconButton(String text, Icon icon, boolean horizontal) {
		this.text = text;
		this.icon = icon;

		vertical = !horizontal;

		iconHeight = icon.getIconHeight();
		iconWidth = icon.getIconWidth();

		setMargin(new Insets(4,4,4,4));

		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		setModel(new DefaultButtonModel());

		addMouseListener(this);
	}

	/**
	 * Creates a vertically oriented icon button with no label.
	 */

	public IconButton(Icon icon) {
		text = null;
		this.icon = icon;

		vertical = true;
		iconHeight = icon.getIconHeight();
		iconWidth = icon.getIconWidth();

		setMargin(new Insets(4,4,4,4));

		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		setModel(new DefaultButtonModel());

		addMouseListener(this);
	}

	public void setWrapText(boolean wrap) {
		wrapText = wrap;
	}

	/**
	 * Font metrics need a displayable component with a graphics context, so text layout and sizing
	 * wait until the button is added to a hierarchy.
	 */
	public void addNotify() {
		super.addNotify();
		haveBeenNotified = true;
		layoutText();
		calculateSizeInfo();
	}

	/**
	 * Calculates the minimum, maximum, and preferred sizes so that we can size
	 * the button.
	 */

	private void calculateSizeInfo() {
		Insets in = getMargin();

		int height;
		int width;

		if (text!=null) {
			if (vertical) {
				// Vertical buttons are as wide as the widest wrapped line or the icon, whichever
				// is larger. The height stacks the icon, the gap and one font line height per text
				// line.
				FontMetrics fm = getGraphics().getFontMetrics();
				int tw = 0;
				for (String line : lines)
					tw = Math.max(tw, fm.stringWidth(line));

				// This relies on lines having been set by layoutText, which addNotify always runs
				// first.
				height = in.top + iconHeight + gap + lines.length * fm.getHeight() + in.bottom;
				width=Math.max(iconWidth + in.left + in.right, tw+in.left+in.right);
			} else {
				FontMetrics fm = getGraphics().getFontMetrics();

				height = in.top + iconHeight + in.bottom;
				// This 4 must match the text x offset of iconWidth + 4 used in paintComponent.
				width = in.left + iconWidth + 4 + fm.stringWidth(text) + in.right;
			}
		} else {
			height=in.top + iconHeight + in.bottom;
			width=in.left + iconWidth + in.right;
		}

		Dimension d = new Dimension(width,height);

		setMinimumSize(d);
		setPreferredSize(d);
		// Setting the minimum, preferred and maximum sizes to the same value stops layouts from
		// stretching or squeezing the button.
		setMaximumSize(d);
	}

	/**
	 * Lay out the text in the button's label so that it is split up into lines
	 * which are no longer than twice the width of the icon.
	 */

	private void layoutText() {
		if (text==null || !haveBeenNotified) return;

		// For example, a 32-pixel icon wraps its label at about 64 pixels. Lines are broken at
		// spaces, so a single word wider than this stays whole on one line.
		int targetWidth = iconWidth * 2;

		FontMetrics fm = getGraphics().getFontMetrics();

		int sw = fm.stringWidth(text);
		if (sw>targetWidth && wrapText) {
			ArrayList<String> l = new ArrayList<String>();
			int index = 0;
			int wi = 0;

			int textLength = text.length();

			while (index<textLength) {
				int endIndex;
				if (index<textLength-1) {
					wi = index + 1;
					while (wi<textLength && fm.stringWidth(text.substring(index,wi))<targetWidth) {
						// The line grows one word at a time and stops before the next word would
						// reach targetWidth.
						int nextSpace = text.indexOf(' ', wi + 1);
						if (nextSpace > -1) {
							if (fm.stringWidth(text.substring(index,nextSpace)) >= targetWidth) {
								if (wi == index + 1)
									wi = nextSpace + 1;
								break;
							}
						} else {
							if (fm.stringWidth(text.substring(index,textLength)) < targetWidth)
								wi = textLength - 1;
							else if (wi == index + 1)
								wi = textLength + 1;
							break;
						}

						wi = nextSpace + 1;
					}
					// The line ends just before the space that follows it, but always takes at
					// least one character, so index keeps moving forward and the loop ends.
					endIndex = Math.max(index + 1, wi - 1);
					if (wi == textLength - 1 && fm.stringWidth(text.substring(index,wi)) <= targetWidth )
						endIndex = textLength;
				} else
					endIndex = textLength;

				l.add(text.substring(index, endIndex).trim());

				index = endIndex;
			}

			lines = l.toArray(new String[] {});
		} else
			lines = new String[] { text };
    }

	/**
	 * Sets the button mouse-over highlight.
	 */

	public void mouseEntered(MouseEvent ev) {
		highlight = true;
		repaint();
	}

	/**
	 * Clears the button mouse-over highlight.
	 */

	public void mouseExited(MouseEvent ev) {
		highlight = false;
		repaint();
	}

    public void mouseClicked(MouseEvent ev) {}

	/**
	 * Show the button as being pressed.
	 */

	public void mousePressed(MouseEvent ev) {
		// The armed state is painted at once, before pressed is set, so the pressing overlay shows
		// even if the release comes before the next repaint.
		final ButtonModel model = getModel();

		model.setArmed(true);
		paintImmediately(0,0,getWidth(),getHeight());
		model.setPressed(true);

		repaint();
    }

	/**
	 * Show the button as not being pressed.
	 */

	public void mouseReleased(MouseEvent ev) {
		final ButtonModel model = getModel();

		model.setPressed(false);
		model.setArmed(false);
		paintImmediately(0,0,getWidth(),getHeight());
	}

	/**
	 * Returns the button's text label.
	 */

	public String getText() {
		return text;
	}

	/**
	 * Sets the button's text label.
	 */

	public void setText(String text) {
		this.text = text;

		// Before addNotify there are no font metrics, so layout and sizing are left for addNotify.
		if (haveBeenNotified) {
			layoutText();
			calculateSizeInfo();
			revalidate();
		}
    }

	/**
	 * Returns the button icon's height.
	 */

	public int getIconHeight() {
    	return iconHeight;
    }

	/**
	 * Returns the button icon's width.
	 */

	public int getIconWidth() {
    	return iconWidth;
    }

	final Color bgNormalColor = new Color(32, 32, 32, 128);
	final Color fgNormalColor = new Color(208, 208, 208);

	final Color bgHighlightColor = new Color( 160, 160, 160, 128);
	final Color fgHighlightColor = Color.WHITE;

	final Color pressingColor = new Color(255, 255, 255, 96);

    public void paintComponent(Graphics g) {
		Graphics2D g2d = (Graphics2D) g.create();
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		final Insets in = getMargin();
		final int width = getWidth();
		final int height = getHeight();

		if ( highlight )
			g2d.setColor(bgHighlightColor);
		else
			g2d.setColor(bgNormalColor);

		g2d.fillRoundRect(0, 0, width, height, 12, 12);

		// In vertical mode the icon is centred horizontally. The >> 1 halves the spare width, for
		// example (60-32)>>1 = 14.
		final int x_offset = vertical ? ((width - iconWidth) >> 1) : 0;
		icon.paintIcon(this, g, x_offset, in.top);

		if (text!=null) {
			if ( highlight )
				g2d.setColor(fgHighlightColor);
			else
				g2d.setColor(fgNormalColor);

			if (vertical) {
				int y_offset = in.top + iconHeight + gap;
				final FontMetrics fm = g2d.getFontMetrics();

				// drawString places the text by its baseline, so the ascent is added to start the
				// first line below the icon and the gap.
				y_offset += fm.getAscent();

				for (String line : lines) {
					int sw = fm.stringWidth(line);
					final int xo = (width-sw) >> 1;

					g2d.drawString(line, xo, y_offset);

					y_offset += fm.getHeight();
				}
			} else
				g2d.drawString(text, iconWidth + 4, iconHeight);
		}

		final ButtonModel model = getModel();
		// The translucent overlay is drawn last so that it lightens the icon and the text while
		// the button is armed.
		if (model.isArmed()) {
			g2d.setColor(pressingColor);
			g2d.fillRoundRect(0, 0, width, height, 12, 12);
		}
	}
}
