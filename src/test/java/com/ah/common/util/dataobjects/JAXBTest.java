/*
 * Round-trips a JAXB subclass through XML text and back, checking that its name and value pairs
 * become XML attributes and come back as equal settings.
 */
package com.ah.common.util.dataobjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.annotation.XmlRootElement;

import org.junit.Test;

public class JAXBTest
{
	@XmlRootElement
	public static class Sub extends JAXB
	{
		/**
		 * JAXB needs this public no-argument constructor to create the object when it unmarshals.
		 */
		public Sub()
		{
		}

		Sub(String... settings)
		{
			super(settings);
		}
	}

	@Test
	public void settingsRoundTripAsAttributes() throws Exception
	{
		JAXBContext context = JAXB.context(Sub.class);
		Sub sub = new Sub("a", "1", "b", "2");

		String XML = JAXB.text(context, sub).toString();

		assertTrue(XML, XML.contains(" a=\"1\"") && XML.contains(" b=\"2\""));
		assertEquals(sub.settings, ((Sub) JAXB.unmarshal(context, XML)).settings);
	}
}
