package com.seltanex.menugui;

import com.seltanex.util.TextEditor;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.HashMap;
import java.util.Map;

/**
 * A text field of a menu page, [input id="..." password maxlength="16" action="LOGIN" param="MAIN"/],
 * typed into by the page's keyboard. A password field shows stars. Enter fires the field's action
 * (if it has one) as a button would; the buttons that target the field can send it CLEAR and
 * BACKSPACE.
 */
public class MenuNodeInput extends MenuNode implements TextEditor
{
	private final StringBuilder text = new StringBuilder();
	private int caret = 0;
	final boolean password;
	final int maxLength;

	public MenuNodeInput(String tag, HashMap<String, String> options, MenuNode parent, MenuNodeRoot root)
	{
		super(tag, options, INPUT, parent, root);
		password = "true".equals(this.options.get("password"));
		int max;
		try {
			max = Integer.parseInt(this.options.get("maxlength"));
		} catch (Exception ex) {
			max = 32;
		}
		maxLength = max;
	}

	@Override
	public MenuNodeInput getInput()
	{
		return this;
	}

	@Override
	public void paint(Graphics g, Map<String, String> config)
	{
		if (!g.hitClip(x, y, width, height)) return;
		FontMetrics fm = g.getFontMetrics();
		String shown;
		synchronized (this) {
			shown = password ? "*".repeat(text.length()) : text.toString();
		}
		int boxH = Math.min(height - 2, fm.getHeight() + 8);
		int by = y + ((height - boxH) >> 1);
		g.setColor(background);
		g.fillRect(x + 1, by, width - 3, boxH);
		g.setColor(borderColor);
		g.drawRect(x + 1, by, width - 3, boxH);
		g.setColor(color);
		int ty = by + ((boxH - fm.getHeight()) >> 1) + fm.getAscent();
		g.drawString(shown, x + 5, ty);
		// caret
		int cx;
		synchronized (this) {
			cx = x + 5 + fm.stringWidth(shown.substring(0, Math.min(caret, shown.length())));
		}
		g.drawLine(cx, by + 3, cx, by + boxH - 3);
	}

	@Override
	public void actionPerformed(String action)
	{
		if ("CLEAR".equals(action))
			setText("");
		else if ("BACKSPACE".equals(action))
			deleteChar();
		repaint(x, y, width, height);
	}

	@Override
	public void reset()
	{
		setText("");
		super.reset();
	}

	// TextEditor -------------------------------------------------------------------------------

	@Override
	public synchronized String getText()
	{
		return text.toString();
	}

	@Override
	public boolean setText(String t)
	{
		synchronized (this) {
			text.setLength(0);
			if (t != null)
				text.append(t.length() > maxLength ? t.substring(0, maxLength) : t);
			caret = text.length();
		}
		repaintField();
		return true;
	}

	@Override
	public int getMaxSize()
	{
		return maxLength;
	}

	@Override
	public synchronized int getCaretPosition()
	{
		return caret;
	}

	@Override
	public boolean setCaretPosition(int index)
	{
		synchronized (this) {
			if (index < 0 || index > text.length())
				return false;
			caret = index;
		}
		repaintField();
		return true;
	}

	@Override
	public void moveCaretUp()
	{
		setCaretPosition(0);
	}

	@Override
	public void moveCaretDown()
	{
		setCaretPosition(getText().length());
	}

	@Override
	public boolean insertChar(char character)
	{
		return insertChar(character, getCaretPosition());
	}

	@Override
	public boolean insertChar(char character, int index)
	{
		if (character == '\n' || character == '\r') {
			String a = options.get("action");
			if (a != null)
				fireAction(a, options.containsKey("param") ? options.get("param") : "");
			return a != null;
		}
		synchronized (this) {
			if (text.length() >= maxLength || index < 0 || index > text.length())
				return false;
			text.insert(index, character);
			caret = index + 1;
		}
		repaintField();
		return true;
	}

	@Override
	public void deleteChar()
	{
		deleteChar(1);
	}

	@Override
	public boolean deleteChar(int length)
	{
		synchronized (this) {
			if (caret < length)
				return false;
			text.delete(caret - length, caret);
			caret -= length;
		}
		repaintField();
		return true;
	}

	private void repaintField()
	{
		if (parent != null && root != null && root.widget != null)
			repaint(x, y, width, height);
	}
}
