/*
 * Checks the Stream helpers: file name escaping, and object serialisation, directory creation,
 * listing and deletion inside a temporary folder that JUnit removes after each test. It also
 * checks that a PortableDocumentFormat subclass's drawing lands on a page of the requested size.
 */
package com.ah.common.util.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics2D;

import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StreamTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void fileNamesEncodeAndDecode()
	{
		String characters = "$\\/:*?\"<>|";

		for (int i = 0; i < characters.length(); i++)
		{
			// Each special character encodes to $ followed by its index in the string, from $0 for
			// $ itself to $9 for |; escaping $ as well keeps decoding unambiguous.
			String c = characters.substring(i, i + 1), encoded = "$" + i;

			assertEquals(encoded, Stream.encodeFileName(c));
			assertEquals(c, Stream.decodeFileName(Paths.get(encoded)));
			assertEquals("a" + encoded + "b", Stream.encodeFileName("a" + c + "b"));
			assertEquals("a" + c + "b", Stream.decodeFileName(Paths.get("a" + encoded + "b")));
		}
	}

	private static List<String> names(DirectoryStream<Path> paths) throws Exception
	{
		List<String> names = new ArrayList<>();

		// Using the existing variable as the resource closes the directory stream once it has been
		// read.
		try (paths)
		{
			for (Path path : paths)
				names.add(Stream.getFileName(path));
		}

		return names;
	}

	@Test
	public void filesAndDirectories() throws Exception
	{
		Path root = folder.getRoot().toPath(), file = root.resolve("object"), directory = root.resolve("folder");

		Stream.serialize(new ArrayList<>(Arrays.asList("a", 1)), file);
		assertEquals(Arrays.asList("a", 1), Stream.input(file));

		Stream.createDirectory(directory);
		// A second createDirectory on a folder that already exists must not throw.
		Stream.createDirectory(directory);
		// files lists only the regular file, and directories lists only the folder.
		assertEquals(Arrays.asList("object"), names(Stream.files(root)));
		assertEquals(Arrays.asList("folder"), names(Stream.directories(root)));

		Stream.delete(file);
		// Deleting the file again, once it is gone, must not throw either.
		Stream.delete(file);
		assertEquals(false, Files.exists(file));
	}

	@Test
	public void pdfPageHasGivenSize() throws Exception
	{
		String pdf = folder.newFile("page.pdf").getPath();

		new PortableDocumentFormat()
		{
			@Override
			protected void port(Graphics2D graphics)
			{
				graphics.drawRect(72, 72, 200, 100);
				graphics.drawString("Letter page", 100, 120);
			}
		}.write(pdf, PortableDocumentFormat.LETTER_WIDTH, PortableDocumentFormat.LETTER_HEIGHT);

		PdfReader reader = new PdfReader(pdf);
		// PdfReader numbers pages from 1.
		Rectangle page = reader.getPageSize(1);

		// Letter is 8.5 × 11 inches, which at 72 points per inch is 612 × 792.
		assertEquals(612, page.getWidth(), 0);
		assertEquals(792, page.getHeight(), 0);
		assertTrue(PdfTextExtractor.getTextFromPage(reader, 1).contains("Letter page"));
	}
}
