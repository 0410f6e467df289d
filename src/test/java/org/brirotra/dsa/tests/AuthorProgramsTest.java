/*
 * Writes the files the check programs read, runs TestMest5 on its own thread and the other four in
 * turn with System.out captured, then judges them by the captured text: the extracted signature
 * values, no "Error", and a final XML document whose signature validates with the key of the made
 * PFX.
 */
package org.brirotra.dsa.tests;

import static org.brirotra.dsa.TestSupport.parse;
import static org.brirotra.dsa.TestSupport.validates;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.brirotra.dsa.TestSupport;
import org.junit.Test;

/**
 * The author's check programs, with the files they name made under the working folder.
 */
public class AuthorProgramsTest {

	/**
	 * The absolute form is taken so a bare name still has a parent folder to create, and UTF-8
	 * bytes are written, replacing any file already there.
	 */
	private static void write(String name, String content) throws Exception {
		File file = new File(name);
		file.getAbsoluteFile().getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void runWithTheFilesTheyName() throws Exception {
		write("D:/install/R264626.exe", "MZ");
		// A checked exception is wrapped so the lambda compiles; it surfaces at the final get as
		// an ExecutionException.
		CompletableFuture<Void> testMest5 = CompletableFuture.runAsync(() -> {
			try {
				TestMest5.main(new String[0]);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		write("c:/testmest.txt", "<t><SignatureValue>ab\ncd</SignatureValue></t>");
		write("c:/test_test.txt", "<dclr:DemandCertificateLegalRestrictions xmlns:dclr='http://ereg.egov.bg/segment/R-1060'"
				+ " xmlns:easf='http://ereg.egov.bg/segment/0009-000153'><SignatureValue>efgh</SignatureValue>"
				+ "<dclr:ElectronicAdministrativeServiceFooter><easf:XMLDigitalSignature2/></dclr:ElectronicAdministrativeServiceFooter>"
				+ "</dclr:DemandCertificateLegalRestrictions>");
		write("c:\\xml_big.xml", "<big/>");
		File pfx = TestSupport.keyStore(new File("c:\\cert.pfx"), "PIN_PLACEHOLDER", "test signer alias", "-1d", 30);
		pfx.deleteOnExit();

		PrintStream console = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			TestMest.main(new String[0]);
			TestMest10.main(new String[0]);
			TestMest3.main(new String[0]);
			TestSigning.main(new String[0]);
		} finally {
			// Restored in finally so a failing program does not leave later output captured.
			System.setOut(console);
		}
		String printed = out.toString("UTF-8");
		assertTrue(printed.contains("<SignatureValue>abcd</SignatureValue>"));
		assertTrue(printed.contains("0 >efgh<"));
		assertFalse(printed.contains("Error"));
		// The signed document is taken from the last XML declaration printed; with none,
		// lastIndexOf gives -1 and substring throws.
		String signed = printed.substring(printed.lastIndexOf("<?xml")).trim();
		assertTrue(signed.contains("<easf:XMLDigitalSignature2><Signature"));
		assertTrue(validates(parse(signed), TestSupport.publicKey(pfx, "PIN_PLACEHOLDER", "test signer alias")));

		testMest5.get(150, TimeUnit.SECONDS);
	}
}
