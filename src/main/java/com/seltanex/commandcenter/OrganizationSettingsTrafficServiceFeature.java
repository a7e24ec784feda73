package com.seltanex.commandcenter;

import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.solarnetcontrol.MsgTrafficServiceSensor;
import com.seltanex.solarnet.messages.MsgTrafficServiceConfiguration;
import com.seltanex.trafficservice.TrafficServiceClientInfo;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Controls display and interactions for an organization's 
 * traffic services settings.
 */
public class OrganizationSettingsTrafficServiceFeature {
	public static final String LOG_ID = "OrganizationSettingsTrafficServiceFeature";
	/**
	 * The top-level GUI component, this contains all other GUI components.
	 */
	private Container contentPane;
	/**
	 * Organization ID the current settings apply to, used to
	 * detect changes and fetch settings for a new organization.
	 */
	private String currentOrganizationId = null;
	/**
	 * The available traffic services.
	 */
	private List<JCheckBox> providerCheckboxes = new ArrayList<>();
	/**
	 * Change history text entry box.
	 */
	private JTextArea history = new JTextArea();
	/**
	 * Scroller for the change history entry box
	 */
	private JScrollPane historyScrollPane = new JScrollPane(history);
	/**
	 * The set of traffic service providers enabled for the organization.
	 */
	private Set<String> savedProviderIdSet = new HashSet<>();

	/**
	 * Constructor.
	 */
	public OrganizationSettingsTrafficServiceFeature() {
		// Building the Swing components off the event dispatch thread is refused outright, so
		// callers must construct this on the EDT.
		if (!SwingUtilities.isEventDispatchThread())
			throw new IllegalStateException("constructor must run in EDT");

		contentPane = Box.createVerticalBox();
		createGui();
	}

	/**
	 * Set the traffic services info to be saved for the organization.
	 * This will send a message to the server.
	 */
	public synchronized void save() {
		// Only checkbox changes against the last settings received from the server count; with
		// none, nothing is sent.
		List<String> changes = detectChanges();
		if (changes != null && changes.size() > 0) {
			// create a server message with the change info
			MsgTrafficServiceSensor msg = new MsgTrafficServiceSensor();
			msg.organizationSettings = new MsgTrafficServiceConfiguration();
			// The full set of currently ticked provider IDs is sent, not only the differences;
			// each checkbox's name holds its provider ID.
			msg.organizationSettings.serviceProviderIds = providerCheckboxes.stream()
					.filter(cb -> cb.isSelected())
					.map(cb -> cb.getName())
					.toArray(i -> new String[i]);
			// Each change line becomes one history entry, e.g. "added X" and "removed Y" give two
			// entries.
			msg.organizationSettings.changeHistory = changes.stream()
					.map(s -> new MsgTrafficServiceConfiguration.ChangeHistory(s))
					.toArray(i -> new MsgTrafficServiceConfiguration.ChangeHistory[i]);
			try {
				// A send failure is only logged; the saved provider set is not updated here, so
				// the same changes are detected again on the next save.
				CommandCenter.sendControlMessage(msg);
			} catch (IOException e) {
				Log.error(LOG_ID, "sendControlMessage failed for save", e);
			}
		}
	}

	/**
	 * Set the organization ID to fetch and display settings for.
	 * Sends a request to the server to fetch the settings.
	 * This has no effect if the specified organization id is the same
	 * as the organization id for the current settings.
	 * @param orgId the organization id
	 */
	public void setOrganizationId(String orgId) {
		// Passing null throws a NullPointerException, because equals is called on orgId.
		if (orgId.equals(currentOrganizationId))
			return;

		// Clear all the current info off of the screen.
		clear();

		// Ask the server for this organization's settings.
		MsgTrafficServiceSensor msg = new MsgTrafficServiceSensor();
		// The fetch request carries no organization ID; the reply supplies the ID that becomes
		// current.
		msg.fetchOrganizationSettings = true;
		try {
			CommandCenter.sendControlMessage(msg);
		} catch (IOException e) {
			Log.error(LOG_ID, "sendControlMessage failed for fetch", e);
		}
	}

	/**
	 * Callback for when the server sends back data for this feature's requests.
	 * Will contain updated info for the traffic services providers and the
	 * details for the organization selected via {@link #setOrganizationId(String)}.
	 * @param msg the server's message
	 */
	public void trafficServiceSensorResponse(MsgTrafficServiceSensor msg) {
		// A reply lacking either the provider map or the organization settings is ignored and
		// leaves the screen as it is.
		if (msg.providerMap == null || msg.organizationSettings == null)
			return;

		// Remove the old info.
		clear();

		// Order the available services by their description.
		Map<String, TrafficServiceClientInfo> providersOrderedByDescription = new TreeMap<>();
		// Keyed by description, so two providers with the same description collapse into one
		// checkbox, and the last one put wins.
		msg.providerMap
		    .forEach((id, info) -> providersOrderedByDescription.put(info.description, info));

		// Create GUI components and populate with info from the server.
		SwingUtilities.invokeLater(() -> {
			// Add a checkbox for each traffic service provider.
			providersOrderedByDescription.forEach((desc, info) -> {
				JCheckBox cb = new JCheckBox(desc,
						// mark the checkbox if this service is enabled for the organization
                        (msg.organizationSettings.serviceProviderIds != null &&
                         Arrays.stream(msg.organizationSettings.serviceProviderIds)
                               .anyMatch(s -> s.equals(info.providerId))));
				// Save the real provider ID in the name field so it can be retrieved later.
				cb.setName(info.providerId);
				providerCheckboxes.add(cb);
			});

			// Add the change history entries to the history text box
			history.setText(MsgTrafficServiceConfiguration.ChangeHistory
					.formatHistory(msg.organizationSettings.changeHistory));

			// Redo the GUI to reflect the updated info.
			createGui();

			// Locked on this object because save() and clear() are synchronized and read or reset
			// the same fields.
			synchronized (this) {
				// Save the organization id and the set of enabled services.
				currentOrganizationId = msg.organizationSettings.organizationId;
				// Replaced rather than merged, so detectChanges compares against exactly this
				// reply's enabled providers.
				savedProviderIdSet.clear();
				if (msg.organizationSettings.serviceProviderIds != null)
					Arrays.stream(msg.organizationSettings.serviceProviderIds)
					      .forEach(id -> savedProviderIdSet.add(id));
			}

			// scroll the change history to the top.
			SwingUtilities.invokeLater(() -> history.scrollRectToVisible(new Rectangle(0, 0, 1, 1)));
		});
	}

	/**
	 * @return Top level GUI container for this feature's components.
	 */
	public Container getContainer() {
		return contentPane;
	}

	/**
	 * Fill the GUI container with updated components.
	 */
	private void createGui() {
		// Rebuilds from scratch, so calling this again after the checkbox list changes does not
		// duplicate components.
		contentPane.removeAll();
		JComponent comp = new JLabel(TR.get("Select Traffic Services For Organization"));
		comp.setAlignmentX(Component.LEFT_ALIGNMENT);
		contentPane.add(comp);
		contentPane.add(Box.createVerticalStrut(8));
		providerCheckboxes.forEach(cb -> contentPane.add(cb));
		comp = new SeparatorTitled("History");
		// Limit the separator's maximum height to its preferred height.
		comp.setMaximumSize(new Dimension(comp.getMaximumSize().width, comp.getPreferredSize().height));
		contentPane.add(comp);
		contentPane.add(historyScrollPane);
	}

	/**
	 * Clear the GUI and remove existing data.
	 */
	private synchronized void clear() {
		// Indicate that the GUI has been cleared.
		currentOrganizationId = null;
		// Remove all components and reset the traffic service providers list
		// and history entry box.
		SwingUtilities.invokeLater(() -> {
			// Queued on the EDT, so it runs before the rebuild that trafficServiceSensorResponse
			// queues afterwards, which keeps the old checkboxes out of the new list.
			contentPane.removeAll();
			providerCheckboxes.clear();
			history.setText("");
		});
	}

	/**
	 * Detect user changes in the traffic services settings.
	 * @return a list of strings describing each change
	 */
	private List<String> detectChanges() {
		List<String> changes = new ArrayList<>();
		// check for changes in the checkboxed traffic services
		providerCheckboxes.forEach(cb -> {
			// A checkbox counts as changed only when its state differs from savedProviderIdSet;
			// the reported text is the visible description, not the ID.
			if (cb.isSelected()) {
				if (!savedProviderIdSet.contains(cb.getName()))
					changes.add(new StringBuilder().append("added ").append(cb.getText()).toString());
			} else {
				if (savedProviderIdSet.contains(cb.getName()))
					changes.add(new StringBuilder().append("removed ").append(cb.getText()).toString());
			}
		});

		return changes;
	}
}
