package com.seltanex.menugui;

import java.awt.Graphics;
import java.awt.Insets;
import java.util.HashMap;
import java.util.Map;

public final class MenuNodeBox extends MenuNode
{
	public MenuNodeBox(String tag, HashMap<String,String> options, MenuNode parent, MenuNodeRoot root)
	{
		super(tag,options,BOX,parent,root);
	}

	/** Gets the insets for this node. Typically only boxes are inset. */
	protected Insets getInsets()
	{
		return insets;
	}
	/**
	 * A two-pixel inset on every side keeps children inside the one-pixel border drawn in paint.
	 */
	private Insets insets = new Insets(2,2,2,2); // this is the default indent for boxes

	public void paint (Graphics g, Map<String,String> config)
	{
		if(!g.hitClip(x,y,width,height)) return; // don't paint what's not visible...
		g.setColor(borderColor);
		// Draws at width-1 and height-1 so the border stays inside the node's own rectangle.
		g.drawRect(x,y,width-1,height-1);
		super.paint(g,config);
	}


}
