/*
 * Reports a fold reading under the "Compass Fold" configuration ID, as the fold number or "N/A".
 */
package com.seltanex.info;

public class UnitSignFoldDatum extends UnitDatum
{
	boolean folded;
	int fold;

    /**
     * Package-private, so only classes in com.seltanex.info can create it.
     */
    UnitSignFoldDatum(boolean folded, int fold){
        dateTypeID = 21;
        this.folded = folded;
        this.fold = fold;
    }

	@Override
	public long getSendingWindow() {
		throw new UnsupportedOperationException("Unimplemented method 'getSendingWindow'");
	}

	@Override
	public String getConfigurationID() {
		return "Compass Fold";
	}

	@Override
	public String getConfigurationValue(){
		if (this.fold == -1) return "N/A"; // a fold of -1 means no reading is available
		else return Integer.toString(this.fold);
	}

	@Override
	public void replacing(UnitDatum d) {
		
	}

	@Override
	public boolean isReplaceable(UnitDatum replacement) {
		if(replacement instanceof UnitSignFoldDatum){
			UnitSignFoldDatum d = (UnitSignFoldDatum) replacement;
			// Only the folded flag is compared, so two data with different fold numbers but the
			// same folded state are replaceable.
			return d.folded == folded;
		}
		return false;
	}

}
