package com.seltanex.commandcenter;

import com.seltanex.formats.Sequence;
import com.seltanex.render.OperatingEnvironment;

import java.awt.Color;
import java.awt.Image;
import java.awt.Point;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Base of the markers shown on the map pages for units, sensors and traffic sources.
 * <p>
 * A marker has two views: the small pin view ({@link #pinContentPanel}) and the detail view
 * ({@link #detailContentPanel}); {@link #pinMode} tells which one shows. The map pages
 * activate a marker while their tab is showing and inactivate it otherwise, so that live
 * previews only draw when they can be seen.
 * <p>
 * The label and preview setters are called through {@link MapComponentSupport} for every
 * marker of a unit; a marker overrides the ones it has labels for, the others do nothing.
 */
public abstract class AbstractMapComponent extends JComponent implements MapComponentInterface
{
	private static final long serialVersionUID = 1L;

	/** True while the pin view shows, false while the detail view shows. */
	protected boolean pinMode = true;

	/** True while the page that shows the marker is the active tab. */
	protected boolean active;

	/** Holds the pin view. */
	protected JPanel pinContentPanel;

	/** Holds the detail view. */
	protected JPanel detailContentPanel;

	/** The part of the pin view that the marker keeps for later updates. */
	protected JComponent pinComponent;

	/** The part of the detail view that the marker keeps for later updates. */
	protected JComponent detailComponent;

	public AbstractMapComponent()
	{
		setOpaque(false);
	}

	/** The panel holding the pin view. */
	public JComponent getPinContentPanel()
	{
		return pinContentPanel;
	}

	/** The panel of the view that shows now: the pin view in pin mode, else the detail view. */
	public JComponent getVisibleContentPanel()
	{
		return pinMode ? pinContentPanel : detailContentPanel;
	}

	/** Shows the pin view (true) or the detail view (false). */
	public abstract void setPinMode(boolean pinMode);

	public boolean isPinMode()
	{
		return pinMode;
	}

	public abstract void setSelected(boolean selected);

	public abstract boolean isSelected();

	/** Whether what the marker shows is active; inactive markers ignore the mouse. */
	public abstract boolean isActive();

	/**
	 * True while the map wants the mouse for itself (e.g. while drawing on it); the mouse
	 * handler then passes the marker's mouse events on to the map.
	 */
	public abstract boolean isMouseCapturing();

	/** The page showing the marker became the active tab. */
	public void activate()
	{
		active = true;
		managePreview();
		repaint();
	}

	/** The page showing the marker is no longer the active tab. */
	public void inactivate()
	{
		active = false;
		managePreview();
	}

	/** Starts or stops the marker's live previews after a change of activation or view. */
	protected void managePreview()
	{
	}

	/**
	 * The container that other providers add their small sub-components to (e.g. a sensor's
	 * readings under a unit pin).
	 *
	 * @throws UnsupportedOperationException if the marker has none
	 */
	public JComponent getSubComponentContainer()
	{
		throw new UnsupportedOperationException(getClass().getName() + " has no sub-component container");
	}

	/**
	 * A unit was attached to the unit this marker shows (e.g. a camera or sensor on a sign);
	 * markers that show attached units override this.
	 */
	public void addAttachedUnit(PowerUnit unit)
	{
	}

	/** A unit was detached from the unit this marker shows. */
	public void removeAttachedUnit(PowerUnit unit)
	{
	}

	/** The markers of attached units shown inside this marker, by unit. */
	private final java.util.Map<PowerUnit, AbstractMapComponent> attachedComponents = new java.util.LinkedHashMap<>();

	/**
	 * Shows the marker of an attached unit inside this marker, below the own content; the map
	 * pages do not place markers of attached units themselves.
	 *
	 * @param smartZone whether the markers belong to the SmartZone map page
	 */
	protected void addAttachedComponents(PowerUnit unit, AbstractMapComponent component, boolean smartZone)
	{
		if (component == null || component == this)
			return;
		AbstractMapComponent previous = attachedComponents.put(unit, component);
		if (previous != null && previous != component)
			remove(previous);
		if (component.getParent() != null && component.getParent() != this)
			component.getParent().remove(component);
		if (component.getParent() != this)
			add(component);
		component.setPinMode(pinMode);
		component.setVisible(true);
		if (active)
			component.activate();
		revalidate();
		repaint();
	}

	/** Takes the marker of a detached unit out of this marker. */
	protected void removeAttachedComponents(PowerUnit unit)
	{
		AbstractMapComponent component = attachedComponents.remove(unit);
		if (component == null)
			return;
		if (component.getParent() == this)
			remove(component);
		revalidate();
		repaint();
	}

	/** The unit whose marker holds this one, or null when the marker stands on the map itself. */
	public PowerUnit getHost()
	{
		return null;
	}

	/** Stores the marker's arrow position so that it is placed the same way next time. */
	public void savePositionHint()
	{
	}

	@Override
	public JComponent asJComponent()
	{
		return this;
	}

	@Override
	public Point getArrowPosition()
	{
		return null;
	}

	@Override
	public void setArrowPosition(int x, int y)
	{
	}

	@Override
	public Point getPositionOffset()
	{
		return null;
	}

	@Override
	public void setPositionOffset(int x, int y)
	{
	}

	public void setIdLabel(String label)
	{
	}

	public void setStatusLabel(String string, Color color, boolean visible)
	{
	}

	public void setStatusLabel(String string)
	{
	}

	public void setStatusLabelForegroundColor(Color color)
	{
	}

	public void setMessageLabel(String string, Color color, boolean visible)
	{
	}

	public void setMessageLabel(String string)
	{
	}

	public void setVoltageLabel(String string, Color color, boolean visible)
	{
	}

	/** Rebuilds the voltage label from the unit's battery voltage and projected runtime. */
	public void setVoltageLabel()
	{
	}

	public void setBandwidthLabel(String string)
	{
	}

	public void setThumbnailImage(Image image)
	{
	}

	public void previewSetPattern(int pattern)
	{
	}

	public void previewNowPlaying(Sequence message)
	{
	}

	public void previewResizeBoard(int width, int height)
	{
	}

	public void previewSetType(OperatingEnvironment env)
	{
	}
}
