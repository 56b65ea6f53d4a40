/*
 * Runs a bundled Windows script on a document and an info file through a generated batch file.
 * Constructing the object copies the three bundled resources into the user's home directory when
 * they are missing. execute validates -doc and -info and rewrites the info file as GBK when its
 * detected charset differs. It then writes sign.bat, which calls MSWordScript.wsf with quoted
 * absolute paths, and runs it through cmd while echoing its output.
 */
package com.brabetra.transformer.command;

import com.brabetra.transformer.annotation.Command;
import com.brabetra.transformer.util.FileUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

@Command(name = "Signer")
public class Signer extends AbstractCommand {

	private String[] dependentNames = { "MSWordScript.wsf", "MSWordXScript.wsf", "sign.bat" };

	private Map<String, String> dependentPaths = new HashMap<>();

	/**
	 * Built lazily from dependentPath. If it were built before init sets that path, entries such
	 * as null/MSWordScript.wsf would be fixed for the object's lifetime.
	 */
	private String[] dependentFiles;

	private String dependentPath;

	public Signer() throws Exception {
		init();
	}

	protected void init() throws Exception {
		File userHome = new File(System.getProperty("user.home"));
		this.dependentPath = userHome.getAbsolutePath();
		System.out.println(this.dependentPath);
		for (String dependentFile : getDependentFiles()) {
			File file = new File(dependentFile);
			if (!file.exists()) {
				InputStream is = getClass().getResourceAsStream("/resources/" + file.getName());
				FileOutputStream fos = new FileOutputStream(dependentFile);
				FileUtil.copyFile(is, fos);
			}
		}
	}

	public String[] getDependentFiles() {
		if (dependentFiles == null) {
			dependentFiles = new String[dependentNames.length];
			for (int i = 0; i < dependentFiles.length; i++) {
				dependentFiles[i] = this.dependentPath + "/" + dependentNames[i];
			}
		}
		return dependentFiles;
	}

	/**
	 * Matches by suffix and returns the first hit, or null. It relies on init having filled
	 * dependentFiles, and full names keep MSWordScript.wsf from matching MSWordXScript.wsf.
	 */
	public String getDependentPath(String dependentName) {
		for (String dependentFile : dependentFiles) {
			if (dependentFile.endsWith(dependentName)) {
				return dependentFile;
			}
		}
		return null;
	}

	/**
	 * Only standard output is echoed, until the child closes it. The exit code from waitFor is
	 * ignored, so a failing script does not make execute throw.
	 */
	private void executeBat(String batName) throws Exception {
		String cmd = "cmd  start /c \"" + batName + "\"";
		System.out.println("execute command : " + cmd);
		Process process = Runtime.getRuntime().exec(cmd);

		BufferedReader read = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String line = null;
		while ((line = read.readLine()) != null) {
			System.out.println(line);
		}
		process.waitFor();// 先读完输出再等待，以免输出填满管道后互相等待
	}

	/**
	 * Wraps the path in quotes only when it contains a space, so C:\My Docs becomes "C:\My Docs".
	 */
	public String getPath(String path) {
		if (path.contains(" ")) {
			path = "\"" + path + "\"";
		}
		return path;
	}

	/**
	 * 生成批处理 call 行中的参数：始终加引号，并转义百分号（call 会再展开一次）
	 */
	private static String quoteForBatchCall(String path) {
		// For example, 100%.docx becomes "100%%%%.docx", quotes included.
		return "\"" + path.replace("%", "%%%%") + "\"";
	}

	/**
	 * -doc="" -info=""
	 * 
	 * @param args
	 * @throws Exception
	 * @see com.brabetra.transformer.command.AbstractCommand#execute(java.lang.String[])
	 */
	@Override
	public void execute(String[] args) throws Exception {

		System.out.println("signer start.");

		String docPath = null;// 文档
		String infoPath = null;// 水印

		for (String arg : args) {
			if (arg.startsWith("-doc=")) {
				docPath = arg.substring("-doc=".length());
			} else if (arg.startsWith("-info=")) {
				infoPath = arg.substring("-info=".length());
			}
		}

		if (docPath == null || docPath.length() == 0) {
			throw new Exception("缺失 -doc 信息！");
		}

		if (infoPath == null || infoPath.length() == 0) {
			throw new Exception("缺失 -info 信息！");
		}

		File docFile = new File(docPath);
		if (!docFile.exists()) {
			throw new Exception("路径【" + docFile + "】无效！");
		}

		File infoFile = new File(infoPath);
		if (!infoFile.exists()) {
			throw new Exception("路径【" + infoPath + "】无效！");
		}

		// 判定 infoFile 文件的编码
		String fileCharset = getFilecharset(infoFile);
		System.out.println("File charset = " + fileCharset);

		// The info file is read in the charset found and rewritten as GBK in info2.txt beside it.
		// That copy replaces it for the rest of the run.
		if (!"GBK".equals(fileCharset)) {// 不是GBK格式，进行转换
			// GBK is the default answer of getFilecharset; only a BOM or a UTF-8 three-byte
			// sequence changes it. info2.txt is created beside the info file and recreated on
			// every run.
			File gFile = new File(infoFile.getAbsoluteFile().getParent() + "/info2.txt");// 新建一个info2.txt文件
			if (gFile.exists()) {// 如果已经存在，则删除,重新生成一份
				gFile.delete();
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(infoFile), fileCharset));
			PrintWriter writer = new PrintWriter(gFile, "GBK");
			String line = reader.readLine();
			// Java decodes a leading BOM as U+FEFF under UTF-8, UTF-16LE and UTF-16BE, so without
			// this step it would be written into the GBK copy.
			if (line != null && line.startsWith("\uFEFF")) {// 去掉字节顺序标记（BOM）
				line = line.substring(1);
			}
			while (line != null) {
				System.out.println(line);
				writer.println(line);
				line = reader.readLine();
			}
			reader.close();
			writer.close();
			infoFile = gFile;
		}

		File docScriptFile = new File(getDependentPath("MSWordScript.wsf"));

		String scriptPathTemp = quoteForBatchCall(docScriptFile.getAbsolutePath());
		String docPathTemp = quoteForBatchCall(docFile.getAbsolutePath());
		String infoPathTemp = quoteForBatchCall(infoFile.getAbsolutePath());

		// The resulting file holds call and the three quoted paths on one line, then CRLF, then
		// exit.
		String tempinfo = "call " + scriptPathTemp + " " + docPathTemp + " " + infoPathTemp + "\r\n" + "exit";

		// The batch file is rewritten on every run in the script's directory, replacing any
		// sign.bat that init copied there.
		File batFile = new File(docScriptFile.getParent() + File.separator + "sign.bat");
		if (!batFile.exists()) {
			batFile.createNewFile();
		}
		FileOutputStream fostemp = null;
		fostemp = new FileOutputStream(batFile);
		fostemp.write(tempinfo.getBytes());
		fostemp.close();

		executeBat(batFile.getAbsolutePath());

		System.out.println("signer finished.");

	}

	/**
	 * BOMs are checked first: FF FE gives UTF-16LE, FE FF gives UTF-16BE and EF BB BF gives UTF-8.
	 * Otherwise the scan starts from the beginning, skips ASCII and valid two-byte sequences, and
	 * stops at a byte of 0xF0 or more or at a stray continuation byte. It reports UTF-8 at the
	 * first valid three-byte sequence. For example, 中 in UTF-8 (E4 B8 AD) gives UTF-8, while in
	 * GBK (D6 D0) the scan stops at D0 and GBK stays. An empty file returns GBK; an exception is
	 * printed and the value found so far is returned.
	 */
	private static String getFilecharset(File sourceFile) {
		String charset = "GBK";
		byte[] first3Bytes = new byte[3];
		BufferedInputStream bis = null;
		try {
			boolean checked = false;
			bis = new BufferedInputStream(new FileInputStream(sourceFile));
			bis.mark(0);
			int read = bis.read(first3Bytes, 0, 3);
			if (read == -1) {
				return charset;
			}
			if (first3Bytes[0] == (byte) 0xFF && first3Bytes[1] == (byte) 0xFE) {
				charset = "UTF-16LE";
				checked = true;
			} else if (first3Bytes[0] == (byte) 0xFE && first3Bytes[1] == (byte) 0xFF) {
				charset = "UTF-16BE";
				checked = true;
			} else if (first3Bytes[0] == (byte) 0xEF && first3Bytes[1] == (byte) 0xBB && first3Bytes[2] == (byte) 0xBF) {
				charset = "UTF-8";
				checked = true;
			}
			bis.reset();
			if (!checked) {
				int loc = 0;
				while ((read = bis.read()) != -1) {
					loc++;
					if (read >= 0xF0) {
						break;
					}
					// single byte word:first byte heades with 0 occupy 1 byte:OXXXXXXX
					if (0x80 <= read && read <= 0xBF) {// second, third or fourth byte, UTF-8
						break;
					}
					if (0xC0 <= read && read <= 0xDF) {// 2-byte word,first byte heades with 110:110XXXXX
						read = bis.read();
						if (0x80 <= read && read <= 0xBF) {// 10XXXXXX
							continue;
						} else {
							break;
						}
					} else if (0xE0 <= read && read <= 0xEF) {// 3-byte word,first byte heades with 1110:1110XXXX
						read = bis.read();
						if (0x80 <= read && read <= 0xBF) {
							read = bis.read();
							if (0x80 <= read && read <= 0xBF) {
								charset = "UTF-8";
								break;
							} else {
								break;
							}
						} else {
							break;
						}
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (bis != null) {
				try {
					bis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return charset;
	}

}
