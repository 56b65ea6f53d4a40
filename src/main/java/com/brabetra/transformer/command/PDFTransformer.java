/*
 * Converts a Word or Excel file to PDF by driving Office over COM through JACOB. execute passes
 * -doc and -output to file2pdf. file2pdf makes sure the JACOB native library file sits in System32
 * or FMS_HOME/lib, copies the bundled one if it is absent, and then picks word2pdf or excel2pdf by
 * extension. Each converter loads the library, opens the source in a hidden Office instance, saves
 * it as PDF and quits. checkDllExist sets DLL_CUSTOM_PATH for createDll2TCLib, so the check runs
 * first.
 */
package com.brabetra.transformer.command;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.Dispatch;
import com.jacob.com.Variant;
import com.brabetra.transformer.annotation.Command;
import com.brabetra.transformer.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

@Command(name = "PDFTransformer")
public class PDFTransformer extends AbstractCommand {

	public static final int wdFormatPDF = 17;
	public static final int wdDoNotSaveChanges = 0; // 不保存待定的更改

	public final static String DLL_SYSTEM_PATH = "C:\\Windows\\System32\\";
	/**
	 * Set by checkDllExist from FMS_HOME with forward slashes plus lib/, so C:\fms becomes
	 * C:/fms/lib/. Stays null when FMS_HOME is unset, and then only System32 is used.
	 */
	public static String DLL_CUSTOM_PATH = "";
	/**
	 * This is the bare name for System.loadLibrary, which maps it to DLL_FULL_NAME on Windows.
	 */
	public final static String DLL_NAME = "jacob-1.18-x64";
	public final static String DLL_FULL_NAME = "jacob-1.18-x64.dll";

	/**
	 * When -doc= or -output= is repeated, the last one is kept; without -output the converters
	 * derive a name. The return value of file2pdf is dropped, so a null result does not make
	 * execute throw.
	 */
	@Override
	public void execute(String[] args) throws Exception {
		String filePath = null;
		String outputPath = null;
		for (String arg : args) {
			if (arg.startsWith("-doc=")) {
				filePath = arg.substring("-doc=".length());
			} else if (arg.startsWith("-output=")) {
				outputPath = arg.substring("-output=".length());
			}
		}
		if (filePath == null || filePath.length() == 0) {
			throw new Exception("缺失 -doc 信息！");
		}
		file2pdf(filePath, outputPath);
	}

	/**
	 * 把word或excel转换为PDF文件
	 * 
	 * @param filePath
	 *            文件路径
	 * @param outputPath
	 *            PDF报存路径
	 * @return String
	 */
	public static String file2pdf(String filePath, String outputPath) {
		String ret = null;
		// 先判定lib下是否存在，不存在就复制
		if (!checkDllExist()) {
			// System32 is tried first, and FMS_HOME/lib only if that copy fails. Neither outcome
			// stops the conversion, and System.loadLibrary throws later if the library still
			// cannot be found.
			if (!createDll2System32()) {
				createDll2TCLib();
			}
		} else {
			System.out.println(DLL_NAME + " ready!");
		}
		// The extension test is case-sensitive: "report.DOCX" matches no branch, so nothing is
		// converted and null is returned.
		if (filePath.endsWith(".docx") || filePath.endsWith(".doc")) {
			ret = word2pdf(filePath, outputPath);
		} else if (filePath.endsWith(".xlsx") || filePath.endsWith(".xls")) {
			ret = excel2pdf(filePath, outputPath);
		}
		return ret;
	}

	/**
	 * 检查jacob-1.18-x64.dll是否存在
	 * 
	 */
	private static boolean checkDllExist() {

		// The path is reassigned on every call. For example, FMS_HOME D:\app\ becomes D:/app/ and
		// then D:/app/lib/, since a trailing slash only gets lib/ appended. The file counts as
		// present if either location holds it.
		DLL_CUSTOM_PATH = System.getenv("FMS_HOME");
		if (DLL_CUSTOM_PATH == null) {// 未设置 FMS_HOME 时只检查 System32
			return new File(DLL_SYSTEM_PATH + DLL_FULL_NAME).exists();
		}

		DLL_CUSTOM_PATH = DLL_CUSTOM_PATH.replace("\\", "/");

		DLL_CUSTOM_PATH += DLL_CUSTOM_PATH.endsWith("/") ? "lib/" : "/lib/";

		File systemDLLFile = new File(DLL_SYSTEM_PATH + DLL_FULL_NAME);

		File customDLLFile = new File(DLL_CUSTOM_PATH + DLL_FULL_NAME);

		if (!systemDLLFile.exists() && !customDLLFile.exists()) {
			return false;
		}
		return true;
	}

	/**
	 * 复制 jacob-1.18-x64.dll 文件到 C:\Windows\System32 下面
	 * 
	 */
	private static boolean createDll2System32() {
		try {
			// The leading slash resolves the resource from the classpath root. Any failure, such
			// as no write access to System32, is caught and returns false.
			InputStream is = PDFTransformer.class.getResourceAsStream("/resources/" + DLL_FULL_NAME);
			FileOutputStream fos = new FileOutputStream(DLL_SYSTEM_PATH + DLL_FULL_NAME);
			boolean result = copyFile(is, fos);
			System.out.println("复制 " + DLL_FULL_NAME + " 文件成功！");
			return result;
		} catch (Exception e) {
			System.out.println("复制 " + DLL_FULL_NAME + " 文件出错，" + e.toString());
			return false;
		}
	}

	/**
	 * 复制 jacob-1.18-x64.dll 文件到 fms/lib 下面
	 * 
	 */
	private static boolean createDll2TCLib() {
		try {
			// DLL_CUSTOM_PATH is null here when FMS_HOME is unset, or empty if checkDllExist never
			// ran; in both cases no copy is attempted.
			if (DLL_CUSTOM_PATH == null || DLL_CUSTOM_PATH.length() < 1) {
				return false;
			}
			InputStream is = PDFTransformer.class.getResourceAsStream("/resources/" + DLL_FULL_NAME);
			FileOutputStream fos = new FileOutputStream(DLL_CUSTOM_PATH + DLL_FULL_NAME);
			boolean result = copyFile(is, fos);
			System.out.println("复制 " + DLL_FULL_NAME + "到" + DLL_CUSTOM_PATH + DLL_FULL_NAME + " 文件成功！");
			return result;
		} catch (Exception e) {
			System.out.println("复制 " + DLL_FULL_NAME + "到" + DLL_CUSTOM_PATH + DLL_FULL_NAME + " 失败！\n" + e.toString());
			return false;
		}
	}

	/**
	 * Kept for its callers; the copy itself is FileUtil's.
	 */
	public static boolean copyFile(InputStream is, FileOutputStream fos) {
		return FileUtil.copyFile(is, fos);
	}

	public static String excel2pdf(String filePath, String outputPath) {
		System.out.println("excel转PDF启动...");
		System.loadLibrary(DLL_NAME);
		String tofilename = outputPath;
		if (tofilename == null || tofilename.length() == 0) {
			// The default target swaps the last extension for .pdf, so C:/data/sales.xlsx gives
			// C:/data/sales.pdf.
			tofilename = filePath.substring(0, filePath.lastIndexOf(".")) + ".pdf";
		}
		if (!filePath.endsWith("xlsx") && !filePath.endsWith("xls")) {
			return null;
		}

		// The component is created outside the try, so if Excel cannot start nothing is quit; once
		// it exists, the finally always quits it.
		ActiveXComponent ax = new ActiveXComponent("Excel.Application"); // 启动excel
		try {
			ax.setProperty("Visible", false);
			Dispatch excels = ax.getProperty("Workbooks").toDispatch();

			// 这里以外部的excel文件为模板，即excel必须存在
			Dispatch excel = Dispatch.invoke(excels, "Open", Dispatch.Method, new Object[] { filePath, new Variant(false), new Variant(false) },
					new int[3]).toDispatch();

			Dispatch.invoke(excel, "SaveAs", Dispatch.Method,
					new Object[] { tofilename, // FileName
							new Variant(57), // FileFormat
							new Variant(false), // Password
							new Variant(57), // WriteResPassword
							new Variant(57), // ReadOnlyRecommended
							new Variant(false), // CreateBackup
							new Variant(true), // AccessMode
							new Variant(57), new Variant(true), new Variant(true), new Variant(true) },
					new int[1]);

			// 关闭当前excel的工作对象
			Variant f = new Variant(false);
			System.out.println("Excel转PDF完成.");
			System.out.println("Success to PDF :" + tofilename);
			// Close gets false, so changes to the workbook are not saved. Unlike word2pdf, any
			// failure in this method propagates to the caller after the finally runs.
			Dispatch.call(excel, "Close", new Object[] { f });
			return tofilename;
		} finally {
			// Excel is quit even when conversion fails, so no hidden Excel process is left behind.
			ax.invoke("Quit");
		}
	}

	public static String word2pdf(String filePath, String outputPath) {
		System.out.println("Word转PDF启动...");
		File file = new File(filePath);
		if (!file.exists()) {
			System.out.println("文件：(" + filePath + ") 不存在!");
			return null;
		}
		System.loadLibrary(DLL_NAME);

		String tofilename = outputPath;

		if (tofilename == null || tofilename.length() == 0) {
			tofilename = filePath.substring(0, filePath.lastIndexOf(".")) + ".pdf";
		}

		ActiveXComponent app = null;
		try {
			app = new ActiveXComponent("Word.Application"); // 启动word
			app.setProperty("Visible", false);
			Dispatch docs = app.getProperty("Documents").toDispatch();
			// The positional arguments are FileName, ConfirmConversions false and ReadOnly true,
			// so the source is opened read-only.
			Dispatch doc = Dispatch.call(docs, "Open", new Object[] { filePath, false, true }).toDispatch();
			File tofile = new File(tofilename);
			// An old PDF is removed only after Open has succeeded, so a document that fails to
			// open leaves it in place.
			if (tofile.exists()) {
				tofile.delete();
			}

			Dispatch.call(doc, "SaveAs", new Object[] { tofilename, wdFormatPDF });
			Dispatch.call(doc, "Close", new Object[] { false });
			System.out.println("Word转PDF完成.");
			System.out.println("Success to PDF :" + tofilename);
			return tofilename;

		} catch (Exception e) {
			// Every failure here is printed and turned into a null result instead of an exception.
			e.printStackTrace();
			System.out.println("Word转PDF出错：" + e.getMessage());
			return null;
		} finally {
			if (app != null) {
				app.invoke("Quit", wdDoNotSaveChanges);
			}
		}
	}

}
