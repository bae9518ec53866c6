/*
 * Base for JAXB-bound objects whose unmapped XML attributes land in the settings map, with static
 * helpers that build contexts and marshal to or unmarshal from strings.
 */
package com.ah.common.util.dataobjects;

import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlAnyAttribute;
import javax.xml.namespace.QName;
import javax.xml.ws.WebServiceException;

public class JAXB
{
	@XmlAnyAttribute
	public Map<QName, String> settings;

	/**
	 * Reads settings as key, value pairs: ("a","1","b") stores a=1 and drops the unpaired "b". A
	 * null in a key slot is skipped, which shifts the pairing. settings stays null unless at least
	 * one pair is found.
	 */
	protected JAXB(String... settings)
	{
		String key = null;

		for (String setting : settings)
		{
			if (null == key)
				key = setting;
			else
			{
				if (null == this.settings)
					this.settings = new HashMap<QName, String>();

				this.settings.put(new QName(key), setting);

				key = null;
			}
		}
	}

	protected JAXB()
	{
	}

	/**
	 * JAXBException is rethrown unchecked as WebServiceException, so the call can initialise
	 * static fields such as CONTEXT.
	 */
	public static JAXBContext context(Class... classes)
	{
		try
		{
			return JAXBContext.newInstance(classes);
		}
		catch (JAXBException eJAXB)
		{
			throw new WebServiceException(eJAXB);
		}
	}

	public static JAXBContext CONTEXT = context();

	/**
	 * Returns the StringWriter itself; its toString gives the XML, which is how
	 * MessageService.setMessageText uses the result.
	 */
	public static Object text(JAXBContext context, Object jaxb) throws JAXBException
	{
		Writer buffer = new StringWriter();
		context.createMarshaller().marshal(jaxb, buffer);
		return buffer;
	}

	public static Object unmarshal(JAXBContext context, String XML) throws JAXBException
	{
		return context.createUnmarshaller().unmarshal(new StringReader(XML));
	}
}
