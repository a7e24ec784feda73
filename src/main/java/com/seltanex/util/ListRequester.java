package com.seltanex.util;

import java.util.List;

/**
 * Callback that receives a list of chosen items.
 */
public interface ListRequester {

	public void handleList(List list);

}
