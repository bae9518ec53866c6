/*
 * Opens a JDBC connection in plan and runs the subclass's SQLs while it is open, then closes it
 * even on failure. Statements that SQLs passes to explain reach go, which runs them under EXPLAIN
 * and hands the plan text to cost.
 */
package com.ah.common.util.datasource;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

abstract
public class PostGreSQL extends ExplanationSQL
{
	/**
	 * Set only by plan, so explain and go work only while SQLs runs inside plan.
	 */
	private Connection connection;

	/**
	 * Runs EXPLAIN on the statements and hands the query plan, its rows joined by "\n", to cost.
	 */
	@Override
	protected void go(CharSequence SQLs) throws IOException
	{
		try (Statement statement = connection.createStatement(); ResultSet plan = statement.executeQuery("EXPLAIN " + SQLs))
		{
			StringBuilder queryPlan = new StringBuilder();

			while (plan.next())
				(0 == queryPlan.length() ? queryPlan : queryPlan.append('\n')).append(plan.getString(1));

			cost(queryPlan.toString());
		}
		catch (SQLException eSQL)
		{
			// Wrapped because go may throw only IOException.
			throw new IOException(eSQL);
		}
	}

	protected final void plan(String JDBC, String user, String password) throws Exception
	{
		connection = DriverManager.getConnection(JDBC, user, password);

		try
		{
			SQLs();
		}
		finally
		{
			connection.close();
		}
	}
}
