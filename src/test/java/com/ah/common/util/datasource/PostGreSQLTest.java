/*
 * Runs query plans against a live PostgreSQL server, whose URL, user and password come from
 * environment variables with local defaults. The constructor's call to plan must lead to SQLs and
 * then to cost, since plans is already filled when the constructor returns. A bad statement must
 * surface from that same call.
 */
package com.ah.common.util.datasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class PostGreSQLTest
{
	private static String setting(String name, String value)
	{
		String setting = System.getenv(name);

		return null == setting ? value : setting;
	}

	static class Explanation extends PostGreSQL
	{
		final String[] statements;
		final List<String> plans = new ArrayList<>();

		Explanation(String... statements) throws Exception
		{
			// statements has to be set before plan runs, because the plans are collected during
			// construction and SQLs would otherwise loop over null.
			this.statements = statements;

			plan(setting("POSTGRESQL_JDBC", "jdbc:postgresql://localhost:5432/postgres"), setting("POSTGRESQL_USER", "postgres"), setting("POSTGRESQL_PASSWORD", "postgres"));
		}

		@Override
		protected void SQLs() throws Exception
		{
			for (String statement : statements)
				explain(statement);
		}

		@Override
		protected void cost(String queryPlan)
		{
			plans.add(queryPlan);
		}
	}

	@Test
	public void explainsEachStatement() throws Exception
	{
		List<String> plans = new Explanation("SELECT relname FROM pg_class WHERE oid = ?", "SELECT count(*) FROM pg_class").plans;

		assertEquals(2, plans.size());
		// The first statement keeps its ? placeholder, and a plan with a cost is still expected
		// for it.
		assertTrue(plans.get(0), plans.get(0).contains("cost="));
		assertTrue(plans.get(1), plans.get(1).contains("Aggregate") && plans.get(1).contains("cost="));
	}

	@Test
	public void syntaxErrorReachesCaller() throws Exception
	{
		try
		{
			// A misspelt keyword must fail inside the constructor, as an IOException whose cause
			// is the driver's SQLException.
			new Explanation("SELEC 1");
			fail();
		}
		catch (IOException eIO)
		{
			assertTrue(eIO.getCause() instanceof SQLException);
		}
	}
}
