/*
 * A menu page container that paints its background, its children, an optional centred title and a
 * "Loading..." box, and turns horizontal swipes into page navigation. The constructor reads the
 * title, the prev and next targets and an optional hex title colour from the options, and a title
 * reserves 22 pixels at the top through getInsets. fireAction raises the loading flag for actions
 * that leave the page, and reset clears it and attaches the keyboard to the input field again.
 */
package com.seltanex.menugui;

import com.seltanex.gui.TR;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;

public final class MenuNodePage extends MenuNode {

	final String title;
	public final String previous;
	public final String next;
	
	private MouseEvent pressedEvent = null;
	
	public MenuNodeKeyboard keyboard; // inter-node link
	public MenuNodeInput input; // inter-node link
	public boolean gesturesEnabled = true;
	
	private final Color titleColor;
	private Insets insets;
		
	public HashMap<String,MenuNode> ids = new HashMap<>();

	boolean loading = false;
	
	public MenuNodePage(String tag, HashMap<String, String> options, MenuNode parent, MenuNodeRoot root) {
		
		super(tag, options, 0, parent, root);
		
		title = options.get("title");
		
		if (title != null && !"".equals(title)) {
			insets = new Insets(22, 0, 0, 0);
		}
		else {
			insets = new Insets(0, 0, 0, 0);
		}
		
		previous = options.get("prev");
		next = options.get("next");
		
		// Swipe navigation is enabled only when both prev and next are given.
		if (next == null || previous == null) {
			gesturesEnabled = false;
		}
		
		Color c;
		if ( options.containsKey("titlecolor") ) {
			try {
				String cs = options.get("titlecolor");
				// The colour is read as "#RRGGBB", with characters 1-2 for red, 3-4 for green and
				// the rest for blue, so "#FF8000" gives 255, 128, 0; any parse failure falls back
				// to the node colour.
				c = new Color(Integer.parseInt(cs.substring(1, 3), 16), Integer.parseInt(cs.substring(3, 5), 16), Integer.parseInt(cs.substring(5), 16));
			}
			catch(Exception ex) {
				c = color; 
				ex.printStackTrace();
			}
			titleColor = c;
		}
		else {
			titleColor = color;
		}
		
	}
	
	@Override
	public void fireAction(String action, String param) {
		// Actions starting with ":" and the navigation, login, redraw and logout actions skip the
		// loading overlay; every other action sets the flag and repaints before the action is
		// passed on.
		if (!action.startsWith(":") && !"NEXT".equals(action) && !"BACK".equals(action) && !"LOGIN".equals(action) && !"REDRAW".equals(action) && !"LOGOUT".equals(action)) {
			loading = true;
			repaint(x, y, width, height - 1);
		}
		super.fireAction(action, param);
	}
	
	@Override
	public void reset() {
		super.reset();
		loading = false;
		if (keyboard != null) {
			keyboard.setInput(input);
		}
	}

	@Override
	public void mousePressed(MouseEvent ev) {
		pressedEvent = ev;
		super.mousePressed(ev);
	}
	
	@Override
	public void mouseReleased(MouseEvent ev)
	{
		// A swipe must move more than 100 pixels sideways with less than 80 pixels of vertical
		// drift; a press at x = 300 released at x = 150 gives dx = -150 and goes to the next page,
		// and the release is then not passed to the children.
		if (gesturesEnabled && pressedEvent != null) {
			int dx = ev.getX() - pressedEvent.getX();
			int dy = ev.getY() - pressedEvent.getY();
			if (dx > 100 && Math.abs(dy) < 80) {
				((MenuNodeRoot)parent).previousPage();
				return;
			}
			else if (dx < -100 && Math.abs(dy) < 80) {
				((MenuNodeRoot)parent).nextPage();
				return;
			}
			pressedEvent = null;
		}
		super.mouseReleased(ev);
	}
	
	public String getInputText()
	{
		if (input != null) return input.getText();
		else return null;
	}
	
	public void setInputText(String text)
	{
		if (input != null) input.setText(text);
	}
	
	@Override
	protected Insets getInsets() {
		return insets;
	}

	@Override
	public void paint(Graphics g, Map<String,String> config)
	{
		FontMetrics fm = g.getFontMetrics();
		int ascent = fm.getAscent();

		// The background is filled before the children paint, so the title and loading box drawn
		// afterwards appear on top of them.
		g.setColor(background);
		g.fillRect(x, y, width, height);
		
		super.paint(g, config);
		
		if (title != null && !"".equals(title)) {
			g.setColor(titleColor);
			String ttl = TR.get(title);
			g.drawString(ttl, x + ((width - fm.stringWidth(ttl))>>1), y + 1 + ascent);
		}

		if (loading) {
			String loading = TR.get("Loading...");
			
			int w = fm.stringWidth(loading) + 18;
			int h = fm.getHeight() + 10;
			
			// The loading box is centred in the page; with width 480 and w = 100, xo = x + 190.
			int xo = x + ((width - w)>>1);
			int yo = y + ((height - h)>>1);
			
			g.setColor(background);
			g.fillRect(xo, yo, w, h);
			
			g.setColor(color);
			g.drawRect(xo, yo, w, h);
			g.drawString(loading, xo + 9, yo + 5 + ascent);
		}
	}
}
