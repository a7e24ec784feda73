package com.seltanex.menugui;

import com.seltanex.gui.RepaintListener;
import com.seltanex.gui.ScreenKeyboard;

import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;

/**
 * The on-screen keyboard inside a menu page, [keyboard greed="3"/]. The console's ScreenKeyboard
 * is drawn in this node's rectangle and gets its touches; it types into the page's input node.
 */
public class MenuNodeKeyboard extends MenuNode implements RepaintListener
{
	private ScreenKeyboard keyboard;
	private MenuNodeInput input;
	private boolean displayed = false;

	public MenuNodeKeyboard(String tag, HashMap<String, String> options, MenuNode parent, MenuNodeRoot root)
	{
		super(tag, options, KEYBOARD, parent, root);
	}

	@Override
	public MenuNodeKeyboard getKeyboard()
	{
		return this;
	}

	public void setKeyboard(ScreenKeyboard keyboard)
	{
		this.keyboard = keyboard;
	}

	public void setInput(MenuNodeInput input)
	{
		this.input = input;
		if (displayed)
			attach();
	}

	private void attach()
	{
		if (keyboard == null)
			return;
		keyboard.setRepaintListener(this);
		if (input != null)
			keyboard.setTarget(input);
	}

	@Override
	public void startDisplay()
	{
		displayed = true;
		attach();
		super.startDisplay();
	}

	@Override
	public void stopDisplay()
	{
		displayed = false;
		if (keyboard != null) {
			keyboard.clearRepaintListener();
			keyboard.clearTarget();
		}
		super.stopDisplay();
	}

	@Override
	public void layOut(int lx, int ly, int w, int h, int xIncrement, int yIncrement, Map<String, String> config)
	{
		super.layOut(lx, ly, w, h, xIncrement, yIncrement, config);
		if (keyboard != null)
			keyboard.setSize(w, h);
	}

	@Override
	public void paint(Graphics g, Map<String, String> config)
	{
		if (keyboard == null || !g.hitClip(x, y, width, height)) return;
		Graphics kg = g.create(x, y, width, height);
		try {
			kg.setColor(background);
			kg.fillRect(0, 0, width, height);
			keyboard.paintComponent(kg);
		} finally {
			kg.dispose();
		}
	}

	private MouseEvent translate(MouseEvent m)
	{
		return new MouseEvent(keyboard, m.getID(), m.getWhen(), m.getModifiersEx(), m.getX() - x, m.getY() - y,
				m.getClickCount(), m.isPopupTrigger(), m.getButton());
	}

	@Override
	public void mousePressed(MouseEvent m)
	{
		if (keyboard != null) {
			attach();
			keyboard.mousePressed(translate(m));
		}
	}

	@Override
	public void mouseReleased(MouseEvent m)
	{
		if (keyboard != null)
			keyboard.mouseReleased(translate(m));
	}

	// RepaintListener: the keyboard draws through the menu, so its repaints become menu repaints.

	@Override
	public void repaintRequested(int rx, int ry, int rw, int rh)
	{
		repaint(x + rx, y + ry, rw, rh);
	}

	@Override
	public void repaintRequested()
	{
		repaint(x, y, width, height);
	}
}
