package com.seltanex.rstdisplay.rstpages;

import com.seltanex.rstdisplay.RSTSLTInterface;

/**
 * Excessive speeds (above the limit): the highest speed still shown, flashing, and the flash
 * rate in seconds.
 */
public class ExcessiveSpeedPage extends CharCellPage {

	private static final float[] FLASH_RATES = { 0.1f, 0.2f, 0.3f, 0.4f, 0.5f, 0.6f, 0.7f, 0.8f, 0.9f, 1.0f };

	private DisplayItem maximum;
	private DisplayItem flashRate;
	private int max;
	private int flashIndex;

	public ExcessiveSpeedPage() {
		addOption("EXCESSIVE SPEED", 1, true);
		maximum = addOption("MAX SPEED", 2, false).setEditable(true).setConfirmEdit(false);
		flashRate = addOption("FLASH RATE", 2, false).setEditable(true).setConfirmEdit(false);
		reset();
	}

	@Override
	public int edit(DisplayItem edit, int direction) {
		int step = direction == RSTSLTInterface.UP ? 1 : direction == RSTSLTInterface.DOWN ? -1 : 0;
		if (edit == maximum) {
			int limit = handler.getNormalSpeedMaximum() == 0 ? SpeedSettingsPage.NORMAL_MAX_DEFAULT : handler.getNormalSpeedMaximum();
			max = Math.max(limit + 1, Math.min(150, max + step));
			maximum.setData(max);
		} else if (edit == flashRate) {
			flashIndex = Math.max(0, Math.min(FLASH_RATES.length - 1, flashIndex + step));
			flashRate.setData(FLASH_RATES[flashIndex]);
		}
		return edit.getEditIndex();
	}

	@Override
	public int action(DisplayItem action) {
		if (action == maximum)
			handler.setExcessiveSpeed(max);
		else if (action == flashRate)
			handler.setFlashRate(FLASH_RATES[flashIndex]);
		else
			return id;
		if (!SpeedSettingsPage.apply(handler)) {
			setActionResponse("NOT SAVED");
			return -1;
		}
		setActionResponse("EXCESSIVE SPEED SET");
		return id;
	}

	@Override
	public void reset() {
		if (handler == null)
			handler = rstHandler();
		max = handler.getExcessiveSpeed() == 0 ? SpeedSettingsPage.EXCESSIVE_DEFAULT : handler.getExcessiveSpeed();
		float rate = handler.getFlashRate() == 0 ? SpeedSettingsPage.FLASH_DEFAULT : handler.getFlashRate();
		flashIndex = 0;
		for (int i = 0; i < FLASH_RATES.length; i++)
			if (Math.abs(FLASH_RATES[i] - rate) < 0.01f)
				flashIndex = i;
		maximum.setData(max);
		flashRate.setData(FLASH_RATES[flashIndex]);
	}
}
