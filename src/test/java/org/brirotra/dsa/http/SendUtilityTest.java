/*
 * Tests MultipartUtility and PlainXmlContentSendUtility against a PageServer whose /process path
 * answers with one line describing what arrived. A multipart upload is answered with its field
 * name, file name and byte count, plain XML with its content type and byte count, and " through
 * the proxy" is added when a proxy was used. A part under another field name gets status 400.
 */
package org.brirotra.dsa.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.brirotra.dsa.config.ProxyConfig;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.PageServer;

public class SendUtilityTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	/**
	 * "ä" takes two bytes in UTF-8, so XML.length is 13 for 12 characters, and the answers count
	 * bytes.
	 */
	private static final byte[] XML = "<doc>ä</doc>".getBytes(StandardCharsets.UTF_8);
	private static PageServer server;
	private static String url;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new PageServer(0, folder.getRoot());
		url = "http://127.0.0.1:" + server.start() + "/process";
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Test
	public void uploadsTheFilePartAndReturnsTheAnswerLines() throws Exception {
		// A default ProxyConfig connects directly.
		MultipartUtility mp = new MultipartUtility(new ProxyConfig(), url, "UTF-8");
		mp.addFilePart("signed-xml", "signed.xml", XML);

		assertEquals(Arrays.asList("received signed-xml (signed.xml): " + XML.length + " bytes"), mp.finish());
	}

	@Test
	public void postsPlainXml() throws Exception {
		PlainXmlContentSendUtility pcu = new PlainXmlContentSendUtility(new ProxyConfig(), url, "UTF-8");
		pcu.setContent(XML);

		assertEquals(Arrays.asList("received text/xml: " + XML.length + " bytes"), pcu.send());
	}

	@Test
	public void goesThroughTheProxy() throws Exception {
		// No such host: only the proxy reaches the server.
		ProxyConfig proxy = new ProxyConfig("127.0.0.1", Integer.parseInt(url.replaceAll(".*:(\\d+)/.*", "$1")));
		// A .invalid host never resolves, so an answer can only come by way of the proxy.
		MultipartUtility mp = new MultipartUtility(proxy, "http://signer.invalid/process", "UTF-8");
		mp.addFilePart("signed-xml", "signed.xml", XML);
		PlainXmlContentSendUtility pcu = new PlainXmlContentSendUtility(proxy, "http://signer.invalid/process", "UTF-8");
		pcu.setContent(XML);

		assertTrue(mp.finish().get(0).endsWith(" through the proxy"));
		assertTrue(pcu.send().get(0).endsWith(" through the proxy"));
	}

	@Test
	public void failsOnAStatusOtherThanOk() throws Exception {
		MultipartUtility mp = new MultipartUtility(new ProxyConfig(), url, "UTF-8");
		// Only the field name signed-xml is accepted; "other" gets status 400, which finish
		// reports as an IOException naming the status.
		mp.addFilePart("other", "other.xml", XML);
		try {
			mp.finish();
			fail("no exception for status 400");
		} catch (IOException expected) {
			assertTrue(expected.getMessage().contains("400"));
		}
	}
}
