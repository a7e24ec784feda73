package com.seltanex.menugui;

import com.seltanex.gui.TR;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.HashMap;
import java.util.Map;

/**
 * Fixed text, [label text="..." align="left|center|right"/]. The text is translated when painted
 * and centred unless align says otherwise.
 */
public class MenuNodeLabel extends MenuNode
{
	final String text;
	final String align;

	public MenuNodeLabel(String tag, HashMap<String, String> options, MenuNode parent, MenuNodeRoot root)
	{
		super(tag, options, LABEL, parent, root);
		text = this.options.containsKey("text") ? this.options.get("text") : "";
		align = this.options.containsKey("align") ? this.options.get("align") : "center";
	}

	@Override
	public void paint(Graphics g, Map<String, String> config)
	{
		if (!g.hitClip(x, y, width, height)) return;
		FontMetrics fm = g.getFontMetrics();
		String t = TR.get(text);
		int tx;
		if ("left".equals(align)) tx = x + 2;
		else if ("right".equals(align)) tx = x + width - fm.stringWidth(t) - 2;
		else tx = x + ((width - fm.stringWidth(t)) >> 1);
		g.setColor(color);
		g.drawString(t, tx, y + ((height - fm.getHeight()) >> 1) + fm.getAscent());
	}
}
