package com.seltanex.commandcenter;

import java.awt.Component;

/**
 * Interface for a control center tab that can be closed.
 */
public interface CloseableControlCenterTab extends ControlCenterTab {
	
	/**
	 * Closes the tab.
	 */
	public void close();
	
	/**
	 * Gets the component associated with this tab
	 * @return the tab's component
	 */
	public Component getComponent();
}
