/*
 * Runs the signer command of Main with an info file encoded as UTF-8, as UTF-16LE with a byte
 * order mark, or as GBK. It checks the printed Word calls to see that the document was opened, got
 * a text effect holding the info text, and was saved. For each test user.home points at a
 * temporary folder, and tearDown restores it.
 */
package com.brabetra.transformer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SignerTest {

	/**
	 * Mixes Chinese characters and digits, so a wrong charset guess shows up as a mismatch in the
	 * printed AddTextEffect call.
	 */
	private static final String TEXT = "机密文件 张三 2026-12-17";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String home;

	private File doc;

	@Before
	public void setUp() throws Exception {
		home = System.getProperty("user.home");
		// Redirects user.home so anything Main writes there lands in the temporary folder; the
		// saved value goes back in tearDown.
		System.setProperty("user.home", tmp.newFolder("home").getPath());
		// The percent sign, the spaces and the non-ASCII name check that the path reaches
		// Documents.Open unchanged.
		doc = new File(tmp.newFolder("50% off"), "合同 1.docx");
		// Writes only the two leading bytes of a zip file, which a .docx is; the test needs the
		// document to exist, not to be complete.
		Files.write(doc.toPath(), new byte[] { 'P', 'K' });
	}

	@After
	public void tearDown() {
		System.setProperty("user.home", home);
	}

	/**
	 * Signs doc with an info file holding these bytes and gives back what Word was asked to do.
	 */
	private String sign(byte[] info) throws Exception {
		File infoFile = tmp.newFile("info.txt");
		Files.write(infoFile.toPath(), info);
		return MainTest.run("-command=signer", "-doc=" + doc, "-info=" + infoFile);
	}

	@Test
	public void utf8InfoSignsTheDocument() throws Exception {
		String printed = sign(TEXT.getBytes("UTF-8"));
		assertTrue(printed.contains("Word: Documents.Open(\"" + doc.getAbsolutePath() + "\")"));
		assertTrue(printed.contains("Word: Shapes.AddTextEffect(0, \"" + TEXT + "\""));
		assertTrue(printed.contains("Word: Document.Save()"));
		// For UTF-8 input, an info2.txt holding the same text in GBK is expected beside info.txt;
		// trim drops any surrounding line break or spaces.
		byte[] copy = Files.readAllBytes(new File(tmp.getRoot(), "info2.txt").toPath());
		assertEquals(TEXT, new String(copy, "GBK").trim());
	}

	@Test
	public void utf16InfoLosesItsByteOrderMark() throws Exception {
		byte[] text = TEXT.getBytes("UTF-16LE");
		// Makes room for two extra bytes, the FF FE mark that flags little-endian UTF-16; the text
		// must come through without them.
		byte[] info = new byte[text.length + 2];
		info[0] = (byte) 0xFF;
		info[1] = (byte) 0xFE;
		System.arraycopy(text, 0, info, 2, text.length);
		assertTrue(sign(info).contains("Word: Shapes.AddTextEffect(0, \"" + TEXT + "\""));
	}

	@Test
	public void gbkInfoIsUsedAsItIs() throws Exception {
		assertTrue(sign(TEXT.getBytes("GBK")).contains("Word: Shapes.AddTextEffect(0, \"" + TEXT + "\""));
		// GBK input is used as it is, so no info2.txt copy is expected.
		assertFalse(new File(tmp.getRoot(), "info2.txt").exists());
	}

	@Test
	public void missingInfoOrDocFails() throws Exception {
		// Without -info, Main must throw with exactly this message.
		Exception e = assertThrows(Exception.class, () -> MainTest.run("-command=signer", "-doc=" + doc));
		assertEquals("缺失 -info 信息！", e.getMessage());
		File info = tmp.newFile("info.txt");
		// The appended x names a file that does not exist; only the end of the message, which
		// follows the bad path, is checked.
		e = assertThrows(Exception.class, () -> MainTest.run("-command=signer", "-doc=" + doc + "x", "-info=" + info));
		assertTrue(e.getMessage().endsWith("x】无效！"));
	}

}
