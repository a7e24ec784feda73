package com.seltanex.util;

import com.seltanex.formats.DataSource;

/**
	Interface for being a DataSource requester.
*/
public interface DataSourceRequester
{
	/**
	 * Called with a DataSource supplied in answer to a request.
	 */
	public void handleDataSource(DataSource dataSource);
}
