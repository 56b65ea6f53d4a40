/*
 * Stand-in for JACOB's com.jacob.com.Dispatch, with Word and Excel behind it, on machines without
 * Windows and COM. It serves only the calls PDFTransformer makes; SaveAs as PDF hands the conversion
 * to LibreOffice (soffice --headless --convert-to pdf). What Word or Excel would refuse throws.
 */
package com.jacob.com;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class Dispatch {

	public static final int Method = 1;

	/** What this stands for: Word.Application, Documents, Document, Excel.Application, Workbooks or Workbook. */
	private final String type;

	/** The opened file of a Document or Workbook. */
	private final File file;

	protected Dispatch(String type, File file) {
		this.type = type;
		this.file = file;
	}

	public static Variant call(Dispatch dispatchTarget, String name, Object... attributes) {
		return new Variant(dispatchTarget.serve(name, attributes));
	}

	public static Variant invoke(Dispatch dispatchTarget, String name, int wFlags, Object[] oArg, int[] uArgErr) {
		return call(dispatchTarget, name, oArg);
	}

	private Object serve(String name, Object[] args) {
		switch (type + "." + name) {
		case "Word.Application.Visible":
		case "Excel.Application.Visible":
		case "Document.Close":
		case "Workbook.Close":
			return null;
		case "Word.Application.Quit":
		case "Excel.Application.Quit":
			// Told on stdout, as the application's process would end here.
			System.out.println(type + " quit.");
			return null;
		case "Word.Application.Documents":
			return new Dispatch("Documents", null);
		case "Excel.Application.Workbooks":
			return new Dispatch("Workbooks", null);
		case "Documents.Open":
		case "Workbooks.Open":
			File source = new File(String.valueOf(value(args[0])));
			if (!source.isFile()) {
				throw new RuntimeException(type + ".Open: " + source + " not found");
			}
			return new Dispatch(type.equals("Documents") ? "Document" : "Workbook", source);
		case "Document.SaveAs":
		case "Workbook.SaveAs":
			// wdFormatPDF is 17 in Word, xlPDF is 57 in Excel.
			if (!Integer.valueOf(type.equals("Document") ? 17 : 57).equals(value(args[1]))) {
				throw new RuntimeException(type + ".SaveAs: format " + value(args[1]) + " not served");
			}
			toPdf(file, new File(String.valueOf(value(args[0]))));
			return null;
		default:
			throw new RuntimeException(type + " does not serve " + name);
		}
	}

	private static Object value(Object arg) {
		return arg instanceof Variant ? ((Variant) arg).value : arg;
	}

	private static void toPdf(File source, File pdf) {
		try {
			File dir = Files.createTempDirectory("soffice").toFile();
			Process soffice = new ProcessBuilder("soffice", "--headless", "--convert-to", "pdf", "--outdir", dir.getPath(),
					source.getAbsolutePath()).inheritIO().start();
			File made = new File(dir, source.getName().replaceFirst("\\.[^.]*$", "") + ".pdf");
			if (soffice.waitFor() != 0 || !made.isFile()) {
				throw new RuntimeException("SaveAs: LibreOffice could not convert " + source);
			}
			Files.move(made.toPath(), pdf.getAbsoluteFile().toPath(), StandardCopyOption.REPLACE_EXISTING);
			dir.delete();
		} catch (Exception e) {
			throw new RuntimeException("SaveAs: " + e.getMessage(), e);
		}
	}

}
