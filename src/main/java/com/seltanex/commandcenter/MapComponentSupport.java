package com.seltanex.commandcenter;

import com.seltanex.formats.Sequence;
import com.seltanex.render.OperatingEnvironment;

import java.awt.Color;
import java.awt.Image;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

/**
 * Keeps a unit's map markers (the one on the map page and the one on the SmartZone map page)
 * in step: each update is passed to every marker that has registered, on the event thread.
 * The unit's network threads call it directly.
 */
public class MapComponentSupport
{
	private volatile AbstractMapComponent mapComponent;
	private volatile AbstractMapComponent smartZoneMapComponent;

	public void setMapComponent(AbstractMapComponent component)
	{
		mapComponent = component;
	}

	public void setSmartZoneMapComponent(AbstractMapComponent component)
	{
		smartZoneMapComponent = component;
	}

	private void forEach(Consumer<AbstractMapComponent> update)
	{
		Runnable r = () -> {
			AbstractMapComponent mc = mapComponent;
			if (mc != null)
				update.accept(mc);
			AbstractMapComponent szmc = smartZoneMapComponent;
			if (szmc != null)
				update.accept(szmc);
		};
		if (SwingUtilities.isEventDispatchThread())
			r.run();
		else
			SwingUtilities.invokeLater(r);
	}

	public void repaint()
	{
		forEach(AbstractMapComponent::repaint);
	}

	public void setIdLabel(String label)
	{
		forEach(mc -> mc.setIdLabel(label));
	}

	public void setStatusLabel(String string, Color color, boolean visible)
	{
		forEach(mc -> mc.setStatusLabel(string, color, visible));
	}

	public void setStatusLabel(String string)
	{
		forEach(mc -> mc.setStatusLabel(string));
	}

	public void setStatusLabelForegroundColor(Color color)
	{
		forEach(mc -> mc.setStatusLabelForegroundColor(color));
	}

	public void setMessageLabel(String string, Color color, boolean visible)
	{
		forEach(mc -> mc.setMessageLabel(string, color, visible));
	}

	public void setMessageLabel(String string)
	{
		forEach(mc -> mc.setMessageLabel(string));
	}

	public void setVoltageLabel(String string, Color color, boolean visible)
	{
		forEach(mc -> mc.setVoltageLabel(string, color, visible));
	}

	public void setVoltageLabel()
	{
		forEach(AbstractMapComponent::setVoltageLabel);
	}

	public void setBandwidthLabel(String string)
	{
		forEach(mc -> mc.setBandwidthLabel(string));
	}

	public void setThumbnailImage(Image image)
	{
		forEach(mc -> mc.setThumbnailImage(image));
	}

	public void previewSetPattern(int pattern)
	{
		forEach(mc -> mc.previewSetPattern(pattern));
	}

	public void previewNowPlaying(Sequence message)
	{
		forEach(mc -> mc.previewNowPlaying(message));
	}

	public void previewResizeBoard(int width, int height)
	{
		forEach(mc -> mc.previewResizeBoard(width, height));
	}

	public void previewSetType(OperatingEnvironment env)
	{
		forEach(mc -> mc.previewSetType(env));
	}
}
