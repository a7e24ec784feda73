package com.seltanex.commandcenter;
import com.seltanex.gui.TR;
import com.seltanex.gui.TransparentLabel;
import com.seltanex.info.Log;
import com.seltanex.net.DirectConnectionManager;
import com.seltanex.net.SolartechCommunicator;
import com.seltanex.protocols.events.EventsArgumentPacket;
import com.seltanex.protocols.events.EventsDataRequestPacket;
import com.seltanex.protocols.events.EventsDataSourceDescriptionPacket;
import com.seltanex.protocols.events.EventsDataSourceNotificationRequestPacket;
import com.seltanex.protocols.events.EventsDataSourceSubscriptionPacket;
import com.seltanex.protocols.events.EventsDisplayDriverDescriptionPacket;
import com.seltanex.protocols.events.EventsEventDescriptionPacket;
import com.seltanex.protocols.events.EventsEventPacket;
import com.seltanex.protocols.events.EventsEventSourceNotificationRequestPacket;
import com.seltanex.protocols.events.EventsFilterCancellationPacket;
import com.seltanex.protocols.events.EventsFilterPacket;
import com.seltanex.protocols.events.EventsGraphicsDataPacket;
import com.seltanex.protocols.events.EventsGraphicsSourceInformationPacket;
import com.seltanex.protocols.events.EventsInvalidArgumentPacket;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.events.EventsSourceConnectionRequestPacket;
import com.seltanex.protocols.events.EventsSourceUnavailablePacket;
import com.seltanex.protocols.events.EventsSubscriptionCancellationPacket;
import com.seltanex.protocols.events.EventsSubscriptionSuccessPacket;
import com.seltanex.protocols.events.EventsTextDataPacket;
import com.seltanex.protocols.events.EventsTextSourceInformationPacket;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.NetworkConnectClient;
import java.awt.Component;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.TreeSet;
import javax.swing.JLayeredPane;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class CmsNtcipUnitManagementPane extends JLayeredPane implements ControlCenterTab, MediaFetcher, NetworkConnectClient, OperatingEnvironment, EventsPacketHandler, CmsUnitManager
{

	public HashMap<String, String> configurationVariables = new HashMap<>();

	private final CommandCenter controlCenter;

	protected UnitData unitData;
	public final String unitName;
	private TransparentLabel reconnectLabel;

	private DirectConnectionManager connectionManager;

	private String LOG_ID;

	private SolartechCommunicator communicator;

	public LibrarianProtocol librarian;

	public void requestConfigurationVariable(String id)
	{
		try
		{
			communicator.requestConfigurationVariable(id);
		}
		catch (IOException ex)
		{
			// The failure is only shown to the user, so a caller waiting in waitForConfigVariable
			// for this id will time out.
			alert(TR.get("Unable to get ") + id + ": " + ex);
		}
	}

	@Override
	public boolean canDoLineEffects()
	{
		// Line effects need librarian protocol version 9 or later. This throws a
		// NullPointerException if librarian has not been set.
		if (librarian.getProtocolVersion() >= 9) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public LibrarianProtocol getLibrarian()
	{
		return librarian;
	}

	@Override
	public void doneWithLibrarian(LibrarianProtocol lp)
	{

	}

	@Override
	public String getMessageBoardType(){
		return unitData.mbType;
	}


	private final void warn(Throwable t)
	{
		Log.warn(LOG_ID, unitName+": ", t);
	}

	@Override
	public void textSourceInformationPacket(EventsTextSourceInformationPacket p) {}

	@Override
	public void graphicsSourceInformationPacket(EventsGraphicsSourceInformationPacket p) {}

	@Override
	public void descriptionPacket(EventsEventDescriptionPacket p) {}

	@Override
	public void subscriptionPacket(EventsFilterPacket p) {}

	@Override
	public void subscriptionPacket(EventsDataSourceSubscriptionPacket p) {}

	@Override
	public void subscriptionCancellationPacket(EventsFilterCancellationPacket p) {}

	@Override
	public void subscriptionCancellationPacket(EventsSubscriptionCancellationPacket p) {}

	@Override
	public void eventPacket(EventsEventPacket p) {}

	@Override
	public void sourceConnectionRequestPacket(EventsSourceConnectionRequestPacket p) {}

	@Override
	public void displayDriverDescriptionPacket(EventsDisplayDriverDescriptionPacket p) {}

	@Override
	public void dataSourceDescriptionPacket(EventsDataSourceDescriptionPacket p) {}

	@Override
	public void argumentPacket(EventsArgumentPacket p) {}

	@Override
	public void dataRequestPacket(EventsDataRequestPacket p) {}

	@Override
	public void textDataPacket(EventsTextDataPacket p) {}

	@Override
	public void graphicsDataPacket(EventsGraphicsDataPacket p) {}

	@Override
	public void sourceUnavailablePacket(EventsSourceUnavailablePacket p) {}

	@Override
	public void notificationPacket(EventsEventSourceNotificationRequestPacket p) {}

	@Override
	public void notificationPacket(EventsDataSourceNotificationRequestPacket p) {}

	@Override
	public void subscriptionSuccessPacket(EventsSubscriptionSuccessPacket p) {}

	@Override
	public void invalidArgumentPacket(EventsInvalidArgumentPacket p) {}

	@Override
	public void connectionOpened() {}

	@Override
	public void connectionClosed() {}

	public static Comparator<String> MultiStringComparator = new Comparator<String>() {
		@Override
		public int compare(String s, String s2) {
			// Both names lose the "NTCIP Library-" prefix and are ordered only by the text before
			// the first ":::". A string without ":::" makes indexOf return -1, and substring then
			// throws.
			s = s.replace("NTCIP Library-", "");
			s2 = s2.replace("NTCIP Library-", "");
			return s.substring(0, s.indexOf(":::")).compareTo(s2.substring(0, s2.indexOf(":::")));
		}
	};

	@Override
	public void close()
	{
		controlCenter.removeUnit(this);
	}


	@Override
	public void disconnect() {
		reconnectLabel.setText(TR.get("Disconnected. Click here to reconnect."));
		// The label is updated even when no connection manager exists, so the pane always reads as
		// disconnected after this call.
		if (connectionManager != null){
			connectionManager.disconnect();
		}
	}


	@Override
	public UnitData getUnitData() {
		return unitData;
	}

	@Override
	public void finish() {
	}

	@Override
	public Component getComponent()
	{
		return this;
	}

	/**
	 * Keyed by NtcipDefaultObject, which does not override equals or hashCode, so lookups match
	 * only the same instance.
	 */
	HashMap<NtcipDefaultObject, String> map_defaults = new HashMap<>();

	public static final class NtcipDefaultObject
	{

		String parameter;
		String description;
		String default_value;
		/**
		 * Entries take the form "value::::label". "INPUT::::min-max" stands for a free number in
		 * that range, and "RETRIEVE" means the choices are fetched from the sign.
		 */
		String[] accepted_values;

		public NtcipDefaultObject(String parameter, String description, String default_value, String[] accepted_values)
		{
			this.parameter = parameter;
			this.description = description;
			this.default_value = default_value;
			this.accepted_values = accepted_values;
		}
	};


	static final ArrayList<NtcipDefaultObject> default_object_info;
	static
	{
		// The entries are listed in display order; each default_value is one of the values in its
		// accepted list.
		default_object_info = new ArrayList<>();
		default_object_info.add(new NtcipDefaultObject("Default Background Color", "Indicates the color of the background shown on the sign.", "0", new String[]{"0::::Black", "1::::Red", "2::::Yellow", "3::::Green", "4::::Cyan", "5::::Blue", "6::::Magenta", "7::::White", "8::::Orange", "9::::Amber"}));
		default_object_info.add(new NtcipDefaultObject("Default Foreground Color", "Indicates the color of the foreground (the actual text) shown on the sign.", "9", new String[]{"0::::Black", "1::::Red", "2::::Yellow", "3::::Green", "4::::Cyan", "5::::Blue", "6::::Magenta", "7::::White", "8::::Orange", "9::::Amber"}));
		default_object_info.add(new NtcipDefaultObject("Default Flash On Time", "Indicates the default flash on time, in tenths of a second, for flashing text. If the time is set to zero (0), the default is NO FLASHing but the text remains visible.", "5", new String[]{"INPUT::::0-255"}));
		default_object_info.add(new NtcipDefaultObject("Default Flash Off Time", "Indicates the default flash off time, in tenths of a second, for flashing text. If the time is set to zero (0), the default is NO FLASHing but the text remains visible.", "5", new String[]{"INPUT::::0-255"}));
		default_object_info.add(new NtcipDefaultObject("Default Font", " Indicates the default font number for a message.", "1", new String[]{"RETRIEVE"}));
		default_object_info.add(new NtcipDefaultObject("Default Line Justification", "Indicates the default line justification for a message.", "3", new String[]{"2::::Left", "3::::Center", "4::::Right", "5::::Full"}));
		default_object_info.add(new NtcipDefaultObject("Default Page Justification", "Indicates the default page justification for a message.", "3", new String[]{"2::::Top", "3::::Middle", "4::::Bottom"}));
		default_object_info.add(new NtcipDefaultObject("Default Page On Time", " Indicates the default page on time, in tenths (1/10) of a second. If the message is only one page, this value is ignored, and the page is continuously displayed.", "30", new String[]{"INPUT::::0-255"}));
		default_object_info.add(new NtcipDefaultObject("Default Page Off Time", " Indicates the default page off time, in tenths (1/10) of a second. If the message is only one page, this value is ignored, and the page is continuously displayed.", "0", new String[]{"INPUT::::0-255"}));
	}

	private final Object configWaitLock = new Object();

	private final Object prefsWaitLock = new Object();

	public String waitForConfigVariable(String id)
	{
		int tries = 0;
		synchronized (configWaitLock)
		{
			// Waits at most 30 one-second rounds, about 30 seconds, for the variable to appear.
			// Whoever fills configurationVariables has to notify configWaitLock on it to end the
			// wait early; without that, each round runs its full second.
			while (tries < 30 && !configurationVariables.containsKey(id))
			{
				try
				{
					configWaitLock.wait(1000);
				}
				catch (Exception ex)
				{
					// An interrupt is only printed and still uses up a try, so the loop keeps
					// waiting and does not give up early.
					ex.printStackTrace();
				}
				tries++;
			}

			// A timeout returns "" rather than null, so callers cannot tell a missing variable
			// apart from one whose value is empty.
			if (configurationVariables.containsKey(id))
			{
				return configurationVariables.get(id);
			}
			else
			{
				return "";
			}
		}
	}

	private void adjustColumnWidthsToBestFit(JTable table){
		for (int column = 0; column < table.getColumnCount(); column++)
		{
			TableColumn tableColumn = table.getColumnModel().getColumn(column);
			// The column's minimum width is the starting point, so a column never fits narrower
			// than its current minimum.
			int preferredWidth = tableColumn.getMinWidth();
			int maxWidth = tableColumn.getMaxWidth();

			for (int row = 0; row < table.getRowCount(); row++)
			{
				TableCellRenderer cellRenderer = table.getCellRenderer(row, column);
				Component c = table.prepareRenderer(cellRenderer, row, column);
				// The intercell spacing is added so that cell text is not clipped against the grid
				// line.
				int width = c.getPreferredSize().width + table.getIntercellSpacing().width;
				preferredWidth = Math.max(preferredWidth, width);

				// We've exceeded the maximum width, no need to check other rows

				if (preferredWidth >= maxWidth)
				{
					preferredWidth = maxWidth;
					break;
				}
			}
			// This resets the minimum to 100 after measuring, so the next fit starts from 100
			// whatever the minimum was before.
			tableColumn.setMinWidth(100);
			tableColumn.setPreferredWidth(preferredWidth);
		}
	}

	private ArrayList<Integer> getSlotList(int[] array){

		// A raw ArrayList is used, so the generic type is not checked here; an empty array gives
		// an empty list.
		ArrayList<Integer> list = new ArrayList();

		for (int i = 0; i < array.length; i++){
			list.add(array[i]);
		}
		return list;
	}

	private String getSlotString(int[] slots){

		// The TreeSet sorts the slots and drops duplicates, which the range formatter depends on;
		// {5,1,2,2} becomes {1,2,5} and prints "1-2, 5".
		TreeSet<Integer> set = new TreeSet(getSlotList(slots));
		return getSlotString(set);
	}

	// Formats the sorted slot numbers as a compact list of ranges, e.g. "1-3, 5"
	private String getSlotString(TreeSet<Integer> set){

		ArrayList<Integer> list = new ArrayList(set);

		StringBuilder sb = new StringBuilder();
		boolean insideRange = false;
		ListIterator<Integer> itr = list.listIterator();
		int prev = -1;
		while (itr.hasNext()) {
			int curr = itr.next();
			// The builder is empty only before the first number, so this branch runs just once per
			// call.
			if (sb.toString().isEmpty()) {
				sb.append(curr);
			} else if (prev == curr - 1) {
				// we're inside a sequence
				if (!insideRange) {
					insideRange = true;
					sb.append('-');
				}
			} else {
				// we're leaving a sequence
				if (insideRange) {
					sb.append(prev);
					sb.append(", ");
					sb.append(curr);
					insideRange = false;
				} else {
					sb.append(", ");
					sb.append(curr);
				}
			}
			// A run that reaches the last element has no later break to close it, so its end
			// number is written here.
			if (!itr.hasNext() && list.size() > 1 && insideRange) {
				sb.append(curr);
			}
			prev = curr;
		}
		return sb.toString();
	}
}
