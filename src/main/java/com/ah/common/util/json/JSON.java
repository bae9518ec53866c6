/*
 * Reads and writes JSON with a single shared Jackson mapper, either through readers and writers or
 * straight from servlet request and response bodies.
 */
package com.ah.common.util.json;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.codehaus.jackson.map.AnnotationIntrospector;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.introspect.JacksonAnnotationIntrospector;
import org.codehaus.jackson.xc.JaxbAnnotationIntrospector;

public class JSON
{
	/**
	 * Configured once in the static block before any use, then shared by every call.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();

	static
	{
		// Jackson annotations are tried first and JAXB's as a fallback, so either annotation style
		// drives the mapping.
		AnnotationIntrospector annotations = new AnnotationIntrospector.Pair(new JacksonAnnotationIntrospector(), new JaxbAnnotationIntrospector());
		MAPPER.getDeserializationConfig().setAnnotationIntrospector(annotations);
		MAPPER.getSerializationConfig().setAnnotationIntrospector(annotations);
	}

	public static <T> T read(Reader stream, Class<T> type) throws IOException
	{
		return MAPPER.readValue(stream, type);
	}

	public static <T> T read(ServletRequest stream, Class<T> type) throws IOException
	{
		// Reads the body through the request's reader, so the request's character encoding
		// applies; the servlet API refuses this once getInputStream was used.
		return read(stream.getReader(), type);
	}

	public static void write(Writer stream, Object jaxb) throws IOException
	{
		// Under Jackson's default settings the writer is closed once the value is written.
		MAPPER.writeValue(stream, jaxb);
	}

	public static void write(ServletResponse stream, Object jaxb) throws IOException
	{
		write(stream.getWriter(), jaxb);
	}
}
