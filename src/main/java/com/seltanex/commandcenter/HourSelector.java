/*
 * Combo box for choosing one hour of the day in local time, or "none", which converts the choice
 * to and from a UTC hour through DateUtil. Index 0 is "none", and index n is local hour n-1.
 */
package com.seltanex.commandcenter;

import com.seltanex.util.DateUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

public class HourSelector extends JComboBox<String> {


	private static final long serialVersionUID = 1L;

	private DefaultComboBoxModel<String> internalModel = new DefaultComboBoxModel<String>();


	
	
	public HourSelector () {
		super();
		
		String tzIndicator = new SimpleDateFormat("zzz").format(new Date());
		
		internalModel.addElement("none");
		
		for (String ap : new String[] {"AM", "PM"}) {
			
			
			
			// The modulo loop yields 12, 1, ... 11 and stops when it wraps to 0, giving twelve
			// entries for each half of the day.
			for (int hour = 12; hour != 0; hour = (hour + 1) % 12) {
				internalModel.addElement(String.format("%2d%s %s", hour, ap, tzIndicator));
			}
		}
		
		setModel(internalModel);
	}
	
	
	
	public Integer getSelectedHourZulu () {
		Integer result = null;
		
		String s = (String)getSelectedItem();
		if ((s != null) && (! s.equals("none"))) {
			// "%2d" pads the hour to two characters, so the A or P is always at index 2. For
			// example, " 3PM" gives 3+12=15 and "12AM" gives 0.
			result = Integer.parseInt(s.substring(0, 2).trim()) % 12;
			if (s.charAt(2) == 'P') result += 12;
			result = DateUtil.localToZuluHour(result);
		}
		
		return result;
	}
	
	
	public void setSelectedHourZulu (Integer selectedHour) {
		int selectedIndex = 0;
		
		// A null or negative hour selects "none".
		if ((selectedHour != null) && (selectedHour >= 0)) {
			selectedIndex = DateUtil.zuluToLocalHour(selectedHour) + 1;
		}
		
		setSelectedIndex(selectedIndex);
	}
	
}
