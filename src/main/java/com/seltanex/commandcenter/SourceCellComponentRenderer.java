package com.seltanex.commandcenter;

import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * One instance is reused to paint every list cell; its fields are reset on each call. It paints
 * data sources (MsgItsDataSources.ItsSource) and scenario actions (MsgScenarioList.ScenarioAction);
 * T is the element type of the list it serves.
 */
public class SourceCellComponentRenderer<T> extends JComponent implements ListCellRenderer<T> 
{
    private static final long serialVersionUID = 1L;
    public boolean selected;
	public MsgItsDataSources.ItsSource s;
	public MsgScenarioList.ScenarioAction a;
	protected boolean focused;

	/**
	 * Selection fill goes first so the focus outline, icon and text draw over it.
	 */
	protected void paintComponent( Graphics _g ) 
	{
		Graphics2D g = (Graphics2D)_g;
		g.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );

	    int width = getWidth();
	    int height = getHeight();
	    
	    if ( selected )
	    {
			g.setColor( new Color(176, 176, 192) );
			g.fillRect( 0, 0, width, height );
			g.setColor( getForeground() );
	    }

	    if ( focused )
	    {
			g.setColor( new Color( 32, 32, 64 ) );
			g.drawRect( 0, 0, width-1, height-1 );
	    }

		FontMetrics fm = g.getFontMetrics();
		
		if ( s != null )
		{
			Icon icon = SmartZoneIcons.getSourceIcon( s.readingType );
			if ( icon != null ) 
				icon.paintIcon( this, g, 0, 0 );
			// Text starts at x=32, past the icon, with the baseline at about the vertical centre.
			// For a 32-pixel row and ascent 12, the baseline is at 16+6=22.
			g.drawString( s.name, 32, getHeight() / 2 + fm.getAscent() / 2 );
		}
		
		if ( a != null )
		{
			Icon icon = SmartZoneIcons.getActionIcon( a.type );
			if ( icon != null ) 
				icon.paintIcon( this, g, 0, 0 );
			
			g.drawString( a.targetName, 32, getHeight() / 2 + fm.getAscent() / 2 );
		}
	}
	
	@Override
	public Dimension getPreferredSize()
	{
		// The fixed 32-pixel height fits the icon drawn at 0,0 beside the text.
		return new Dimension( 400, 32 );
	}

	
	@Override
	public Component getListCellRendererComponent(JList<? extends T> list, T value, int index,
			boolean isSelected, boolean cellHasFocus) {

		selected = isSelected;
		focused = cellHasFocus;
		// Only one of s and a is set, so an item left from the previous cell is not painted over
		// this one.
		s = (value instanceof MsgItsDataSources.ItsSource) ? (MsgItsDataSources.ItsSource) value : null;
		a = (value instanceof MsgScenarioList.ScenarioAction) ? (MsgScenarioList.ScenarioAction) value : null;
		
		return this;
	}

}
