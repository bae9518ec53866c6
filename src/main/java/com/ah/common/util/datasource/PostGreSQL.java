package com.ah.common.util.datasource;

import java.io.IOException;

abstract
public class PostGreSQL extends ExplanationSQL
{
	/**
	 * Does nothing; subclasses override it to run the statements.
	 */
	@Override
	protected void go(CharSequence SQLs) throws IOException
	{
	}

	protected final void plan(String JDBC, String user, String password) throws Exception
	{
	}
}
