/*
 * Runs the pdftransformer command of Main on sample documents copied from test resources into a
 * temporary folder. It checks that a PDF appears either at -output or beside the source, with the
 * source's base name. One test starts Main in a separate JVM with FMS_HOME removed from its
 * environment. Another checks that a missing file or a .txt file leaves the folder unchanged.
 */
package com.brabetra.transformer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PDFTransformerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Copies a classpath resource into the temporary folder, so every conversion writes next to a
	 * file the rule deletes afterwards.
	 */
	private File copy(String name) throws Exception {
		File file = new File(tmp.getRoot(), name);
		Files.copy(getClass().getResourceAsStream("/" + name), file.toPath());
		return file;
	}

	/**
	 * Checks only the first four bytes, since a PDF starts with "%PDF". A file shorter than four
	 * bytes makes arraycopy throw, which fails the test as well.
	 */
	private static void assertPdf(File pdf) throws Exception {
		byte[] head = new byte[4];
		System.arraycopy(Files.readAllBytes(pdf.toPath()), 0, head, 0, 4);
		assertEquals("%PDF", new String(head, "US-ASCII"));
	}

	@Test
	public void docxGoesToOutput() throws Exception {
		File output = new File(tmp.getRoot(), "out.pdf");
		String printed = MainTest.run("-command=pdftransformer", "-doc=" + copy("word.docx"), "-output=" + output);
		assertTrue(printed.contains("jacob-1.18-x64 ready!"));
		assertPdf(output);
	}

	@Test
	public void docWithoutOutputGoesBesideIt() throws Exception {
		MainTest.run("-command=pdftransformer", "-doc=" + copy("word.doc"));
		// With no -output, word.doc is expected to become word.pdf in the same folder.
		assertPdf(new File(tmp.getRoot(), "word.pdf"));
	}

	@Test
	public void docxConvertsWithoutFmsHome() throws Exception {
		// A child JVM with the same java binary, library path and class path, so its environment
		// can change without touching this one. The mixed-case command name is expected to work
		// like the lower-case one used elsewhere.
		ProcessBuilder main = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-Djava.library.path=" + System.getProperty("java.library.path"), "-cp", System.getProperty("java.class.path"),
				Main.class.getName(), "-command=PDFTransformer", "-doc=" + copy("word.docx"));
		main.environment().remove("FMS_HOME");
		// inheritIO sends the child's output to the test log; the child runs in the temporary
		// folder and must exit with 0.
		assertEquals(0, main.directory(tmp.getRoot()).inheritIO().start().waitFor());
		assertPdf(new File(tmp.getRoot(), "word.pdf"));
	}

	@Test
	public void xlsxGoesThroughExcel() throws Exception {
		String printed = MainTest.run("-command=pdftransformer", "-doc=" + copy("sheet.xlsx"));
		assertTrue(printed.contains("Excel转PDF完成."));
		assertTrue(printed.contains("Excel.Application quit."));
		assertPdf(new File(tmp.getRoot(), "sheet.pdf"));
	}

	@Test
	public void missingOrOtherFilesConvertNothing() throws Exception {
		String printed = MainTest.run("-command=pdftransformer", "-doc=" + new File(tmp.getRoot(), "none.docx"));
		assertTrue(printed.contains("不存在"));
		File notes = tmp.newFile("notes.txt");
		MainTest.run("-command=pdftransformer", "-doc=" + notes);
		// A listing holding only notes.txt shows that neither call wrote a PDF or any other file.
		assertArrayEquals(new String[] { "notes.txt" }, tmp.getRoot().list());
	}

}
