package com.seltanex.menugui;

import com.seltanex.gui.TR;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;

/**
 * A touch button, [button text="Quick Picks" action="QP" param="..." target="id" disabled/].
 * Releasing a pressed button fires its action up the tree (":ID" opens page ID, NEXT and BACK move
 * between pages, anything else goes to the console); a button with a target instead hands its
 * action to the node of that id on the same page.
 */
public class MenuNodeButton extends MenuNode
{
	final String text;
	final String action;
	final String param;
	final boolean disabled;

	private MenuNode target = null;
	boolean pressed = false;

	public MenuNodeButton(String tag, HashMap<String, String> options, MenuNode parent, MenuNodeRoot root)
	{
		super(tag, options, BUTTON, parent, root);
		text = this.options.containsKey("text") ? this.options.get("text") : "";
		action = this.options.containsKey("action") ? this.options.get("action") : "";
		param = this.options.containsKey("param") ? this.options.get("param") : "";
		disabled = "true".equals(this.options.get("disabled"));
	}

	@Override
	public void assignTargets(MenuNodePage page)
	{
		String t = options.get("target");
		if (t != null)
			target = page.ids.get(t);
		super.assignTargets(page);
	}

	@Override
	public void paint(Graphics g, Map<String, String> config)
	{
		if (!g.hitClip(x, y, width, height)) return;
		FontMetrics fm = g.getFontMetrics();
		String t = TR.get(text);

		int bx = x + 1, by = y + 1, bw = width - 3, bh = height - 3;
		if (disabled) {
			g.setColor(disabledBackgroundColor);
			g.fillRect(bx, by, bw, bh);
			g.setColor(disabledColor);
			g.drawRect(bx, by, bw, bh);
		} else if (pressed) {
			g.setColor(color);
			g.fillRect(bx, by, bw, bh);
			g.setColor(background);
		} else {
			g.setColor(background);
			g.fillRect(bx, by, bw, bh);
			g.setColor(borderColor);
			g.drawRect(bx, by, bw, bh);
			g.setColor(color);
		}
		g.drawString(t, x + ((width - fm.stringWidth(t)) >> 1), y + ((height - fm.getHeight()) >> 1) + fm.getAscent());

		if (backgroundIcon != null)
			backgroundIcon.paintIcon(root != null ? root.widget : null, g,
					x + ((width - backgroundIcon.getIconWidth()) >> 1), y + ((height - backgroundIcon.getIconHeight()) >> 1));
	}

	@Override
	public void mousePressed(MouseEvent m)
	{
		if (disabled) return;
		pressed = true;
		repaint(x, y, width, height);
	}

	@Override
	public void mouseReleased(MouseEvent m)
	{
		if (disabled || !pressed) return;
		pressed = false;
		repaint(x, y, width, height);
		press();
	}

	/** What a touch on the button does. */
	public void press()
	{
		if (disabled) return;
		if (target == null && options.containsKey("target")) {
			// Targets are found on first use: the node of that id on the button's own page.
			MenuNode n = parent;
			while (n != null && !(n instanceof MenuNodePage))
				n = n.parent;
			if (n != null) {
				MenuNodePage page = (MenuNodePage) n;
				if (page.ids.isEmpty())
					page.assignIDs(page);
				assignTargets(page);
			}
		}
		if (target != null)
			target.actionPerformed(action);
		else
			fireAction(action, param);
	}

	@Override
	public void reset()
	{
		pressed = false;
		super.reset();
	}
}
