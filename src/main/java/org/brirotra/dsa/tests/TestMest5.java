/*
 * Waits, reads a whole file into memory and writes its Base64 text, wrapped in a test element, to
 * a byte buffer. It then drops the buffer and waits again before exiting.
 */
package org.brirotra.dsa.tests;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;

import org.apache.xml.security.utils.Base64;

import sun.misc.IOUtils;

public class TestMest5 {

	public static void main(String[] args) throws Exception {
		

		Thread.sleep(10000);
		
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		
		os.write("<test>".getBytes());
		os.write(Base64.encode(IOUtils.readFully(new FileInputStream("D:/install/R264626.exe"), -1, true)).getBytes("UTF-8"));
		os.write("</test>".getBytes());
		
		os.close();
		
		os.toByteArray();
		
		os = null;
		
		Thread.sleep(100000);
		
	}
}
