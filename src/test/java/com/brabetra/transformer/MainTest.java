/*
 * Captures what Main prints by swapping System.out for a UTF-8 buffer, and checks that an
 * unrecognized command makes Main throw; the other test classes use run as their helper.
 */
package com.brabetra.transformer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class MainTest {

	/**
	 * Runs Main as the FMS does and gives back what it printed.
	 */
	static String run(String... args) throws Exception {
		// Keeps the real stream so finally can restore it even when main throws; otherwise later
		// tests would print into a dead buffer.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			Main.main(args);
		} finally {
			System.setOut(out);
			// Echoes the captured text to the real stream, so it still shows in the test log when
			// main fails.
			out.print(printed.toString("UTF-8"));
		}
		return printed.toString("UTF-8");
	}

	@Test
	public void unknownCommandFails() {
		Exception e = assertThrows(Exception.class, () -> run("-command=nothing", "-doc=a.docx"));
		assertEquals("unknow command.", e.getMessage());
	}

}
