/*
 * Puts null in place of every ? placeholder so that explain can pass a statement to go, which
 * reports its plan through cost; SQLs drives the calls.
 */
package com.ah.common.util.datasource;

import java.io.IOException;

abstract class ExplanationSQL
{
	protected final void explain(String SQLs) throws IOException
	{
		go(SQLs.replace("?", "null"));
	}

	protected abstract void go(CharSequence SQLs) throws IOException;

	protected abstract void SQLs() throws Exception;

	protected abstract void cost(String queryPlan);
}
