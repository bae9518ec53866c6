/*
 * Checks that JSON.write honours both Jackson and JAXB annotations. In each bean the field is
 * renamed to nick and the secret field is left out, and JSON.read restores the name from that
 * text.
 */
package com.ah.common.util.json;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.junit.Test;

public class JSONTest
{
	public static class Jackson
	{
		@JsonProperty("nick")
		public String name;

		@JsonIgnore
		public String secret;
	}

	public static class Jaxb
	{
		@XmlElement(name = "nick")
		public String name;

		@XmlTransient
		public String secret;
	}

	/**
	 * Writes the object, whose name is "a" and secret is set, checks the JSON text and reads it back.
	 */
	private static <T> T roundTrip(T object) throws Exception
	{
		StringWriter writer = new StringWriter();
		JSON.write(writer, object);

		assertEquals("{\"nick\":\"a\"}", writer.toString());
		// The class is taken from the object, so each bean reads back as its own type; the cast to
		// T is unchecked.
		return (T) JSON.read(new StringReader(writer.toString()), object.getClass());
	}

	@Test
	public void jacksonAnnotations() throws Exception
	{
		Jackson jackson = new Jackson();
		jackson.name = "a";
		jackson.secret = "s";

		assertEquals("a", roundTrip(jackson).name);
	}

	@Test
	public void jaxbAnnotations() throws Exception
	{
		Jaxb jaxb = new Jaxb();
		jaxb.name = "a";
		jaxb.secret = "s";

		assertEquals("a", roundTrip(jaxb).name);
	}
}
