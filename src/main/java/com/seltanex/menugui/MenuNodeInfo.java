package com.seltanex.menugui;

import com.seltanex.gui.TR;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.HashMap;
import java.util.Map;

/**
 * A live value, [info text="Battery" var="VOLTAGE"/]: the label followed by the value that the
 * menu's config map gives for var (for example VOLTAGE, GPS, TEMPERATURE, TIME).
 */
public class MenuNodeInfo extends MenuNode
{
	final String label;
	final String var;

	private Map<String, String> lastConfig = null;
	private String lastValue = null;

	public MenuNodeInfo(String tag, HashMap<String, String> options, MenuNode parent, MenuNodeRoot root)
	{
		super(tag, options, INFO, parent, root);
		label = this.options.get("text");
		var = this.options.get("var");
	}

	String valueOf(Map<String, String> config)
	{
		if (var == null || config == null) return "";
		String v = config.get(var);
		return v != null ? v : "";
	}

	@Override
	public void paint(Graphics g, Map<String, String> config)
	{
		lastConfig = config;
		String value = valueOf(config);
		lastValue = value;
		if (!g.hitClip(x, y, width, height)) return;

		FontMetrics fm = g.getFontMetrics();
		String text = (label != null && !"".equals(label)) ? TR.get(label) + ": " + value : value;

		g.setColor(background);
		g.fillRect(x, y, width, height);
		g.setColor(color);
		// Text too wide for one line is broken at spaces onto the following lines.
		int lineHeight = fm.getHeight();
		int lines = 1;
		int ty = y + ((height - lineHeight) >> 1) + fm.getAscent();
		if (fm.stringWidth(text) > width - 4 && height >= 2 * lineHeight) {
			lines = Math.min(height / lineHeight, 1 + fm.stringWidth(text) / Math.max(1, width - 4));
			ty = y + ((height - lines * lineHeight) >> 1) + fm.getAscent();
		}
		String rest = text;
		for (int i = 0; i < lines && rest.length() > 0; i++) {
			int cut = rest.length();
			if (i < lines - 1) {
				while (cut > 0 && fm.stringWidth(rest.substring(0, cut)) > width - 4) {
					int sp = rest.lastIndexOf(' ', cut - 1);
					cut = sp > 0 ? sp : cut - 1;
				}
				if (cut == 0) cut = rest.length();
			}
			g.drawString(rest.substring(0, cut).trim(), x + 2, ty);
			rest = rest.substring(cut).trim();
			ty += lineHeight;
		}
	}

	/** The value changed since it was painted. */
	@Override
	public boolean needRepaint()
	{
		if (lastConfig == null) return false;
		String v = valueOf(lastConfig);
		return !v.equals(lastValue);
	}
}
