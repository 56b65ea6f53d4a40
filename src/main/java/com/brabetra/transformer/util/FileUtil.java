/*
 * Streams every byte from an input stream into a file output stream, then closes both.
 */
package com.brabetra.transformer.util;

import java.io.FileOutputStream;
import java.io.InputStream;

public class FileUtil {

	public static boolean copyFile(InputStream is, FileOutputStream fos) {
		try {
			int byteread = 0; // 读取的字节数
			byte[] buffer = new byte[1444];
			while ((byteread = is.read(buffer)) != -1) {
				fos.write(buffer, 0, byteread);
			}
			is.close();
			fos.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

}
