/*
 * Drives the signing applet end to end through the Browser stub: each test builds a page with
 * TestSupport.page, clicks the sign button on the event thread, answers the PIN and certificate
 * dialogs, then waits on the browser's recorded calls or on a shown message. setUp runs once and
 * shares its result with every test: a temporary user.home, a PKCS#12 key "signer", a sample.xml
 * file, a PageServer on a free port and a settings file naming that keystore and the server as the
 * proxy. Signed output is checked by validating its XML signature against the key's public
 * certificate key.
 */
package org.brirotra.dsa.gui;

import static org.brirotra.dsa.TestSupport.answerPinAndCertificate;
import static org.brirotra.dsa.TestSupport.await;
import static org.brirotra.dsa.TestSupport.click;
import static org.brirotra.dsa.TestSupport.confirmCertificate;
import static org.brirotra.dsa.TestSupport.message;
import static org.brirotra.dsa.TestSupport.page;
import static org.brirotra.dsa.TestSupport.parse;
import static org.brirotra.dsa.TestSupport.signButton;
import static org.brirotra.dsa.TestSupport.signedCall;
import static org.brirotra.dsa.TestSupport.signedXml;
import static org.brirotra.dsa.TestSupport.validates;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.PublicKey;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.border.BevelBorder;
import javax.swing.border.LineBorder;
import javax.xml.crypto.dsig.XMLSignature;

import org.brirotra.dsa.TestSupport;
import org.brirotra.dsa.config.AppResources;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import stubs.Browser;
import stubs.PageServer;

public class AppletTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static AppResources res = AppResources.getInstance();
	private static PageServer server;
	private static int port;
	private static String base;
	private static PublicKey key;

	@BeforeClass
	public static void setUp() throws Exception {
		// Set first, because TestSupport.settings and the setup dialog keep the
		// .smart_card_signer_applet.config file under user.home.
		System.setProperty("user.home", folder.getRoot().getPath());
		// The "-1d" start date makes the certificate valid from a day back, so it is already valid
		// now and stays so for 30 days.
		File p12 = TestSupport.keyStore(new File(folder.getRoot(), "signer.p12"), "secret", "signer", "-1d", 30);
		key = TestSupport.publicKey(p12, "secret", "signer");
		Files.write(new File(folder.getRoot(), "sample.xml").toPath(), "<order><item>Pen</item></order>".getBytes(StandardCharsets.UTF_8));
		server = new PageServer(0, folder.getRoot());
		// start returns the port used in every URL below and as the proxy port, so port 0 can ask
		// for any free one.
		port = server.start();
		base = "http://127.0.0.1:" + port;
		// Read back from the settings file: the keystore and the page server as the proxy.
		TestSupport.settings(p12.getPath(), "127.0.0.1", port);
	}

	@AfterClass
	public static void tearDown() {
		server.stop();
	}

	@Test
	public void signsThroughTheDialogsSendsAndRemembersTheCertificate() throws Exception {
		// beforeXmlProcessFunction makes the page record beforeSend() before the upload, so two
		// calls are expected: beforeSend() then signed(...).
		Browser browser = new Browser(page(port, "param.xmlProcessingUrl=" + base + "/process", "param.beforeXmlProcessFunction=beforeSend"));
		click(signButton(browser));
		// remember is false, so the next click must show the certificate selector again.
		assertEquals("signer", answerPinAndCertificate("secret", false));
		await(() -> browser.calls.size() == 2 ? browser.calls : null);

		String signed = signedXml(browser);
		assertTrue(validates(parse(signed), key));
		// The answer carries the UTF-8 byte count of the signed XML, the field name signed-xml
		// with file name signed.xml, and " through the proxy", which shows it went as a multipart
		// upload over the configured proxy.
		assertEquals(Arrays.asList("beforeSend()", "signed(received signed-xml (signed.xml): "
				+ signed.getBytes(StandardCharsets.UTF_8).length + " bytes through the proxy)"), browser.calls);

		// Not remembered: the selector opens again, with no PIN dialog before it.
		click(signButton(browser));
		// This time the choice is remembered, so the third click below needs no dialog.
		confirmCertificate(true);
		// Calls 3 and 4 are the second beforeSend() and signed(...).
		await(() -> browser.calls.size() == 4 ? browser.calls : null);
		// Remembered: no dialog at all.
		assertTrue(signedCall(browser).startsWith("signed(received signed-xml"));
	}

	@Test
	public void takesTheXmlFromEachSourceAndSendsItAsAsked() throws Exception {
		// The same Properties object stays with the browser, and the later setProperty and remove
		// calls change what the next click does, so each step builds on the parameters left by the
		// one before.
		Properties page = page(port);
		Browser browser = new Browser(page);
		click(signButton(browser));
		answerPinAndCertificate("secret", true);
		await(() -> browser.calls.isEmpty() ? null : browser.calls);
		// With no xmlProcessingUrl nothing is sent, so the callback gets null.
		assertEquals("signed(null)", browser.calls.get(0));
		assertTrue(signedXml(browser).contains("<a>text</a>"));

		// A relative URL; the 404 message further down names base + "/missing.xml", which shows
		// such a path is resolved against the page's codebase.
		page.setProperty("param.xmlContentUrl", "/sample.xml");
		signedCall(browser);
		assertTrue(signedXml(browser).contains("<item>Pen</item>"));
		page.setProperty("param.xmlContentUrl", base + "/sample.xml");
		page.setProperty("param.xmlProcessingUrl", base + "/process");
		page.setProperty("param.postXml", "true");
		// length() counts chars, which matches the byte count only while the signed text is ASCII.
		assertEquals("signed(received text/xml: " + signedXml(browser).length() + " bytes through the proxy)", signedCall(browser));

		page.setProperty("param.xmlContentUrl", "/missing.xml");
		click(signButton(browser));
		assertEquals(MessageFormat.format(res.getString("getcontent.wrong.status.code"), base + "/missing.xml", 404), message());
		int closed;
		// Opening and closing a socket on a free loopback port leaves a port with no listener, so
		// reading from it must fail with getcontent.couldnot.read.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closed = socket.getLocalPort();
		}
		page.setProperty("param.xmlContentUrl", "http://127.0.0.1:" + closed + "/sample.xml");
		click(signButton(browser));
		assertEquals(MessageFormat.format(res.getString("getcontent.couldnot.read"), "http://127.0.0.1:" + closed + "/sample.xml"), message());

		page.remove("param.xmlContentUrl");
		// Only /process answers as the send utilities expect; another path makes sending fail with
		// httpsend.problem naming the URL.
		page.setProperty("param.xmlProcessingUrl", base + "/nowhere");
		click(signButton(browser));
		assertEquals(MessageFormat.format(res.getString("httpsend.problem"), base + "/nowhere"), message());

		page.remove("param.xmlProcessingUrl");
		Browser.Element field = (Browser.Element) browser.form.getMember("xml");
		field.setMember("value", "<doc>not closed");
		// With no URL, the content comes from the xml field, and this unclosed element must give
		// wrong.xml.
		click(signButton(browser));
		assertEquals(res.getString("wrong.xml"), message());
		// A field of type file gives a path, and the content is read from that file.
		field.setMember("type", "file");
		field.setMember("value", new File(folder.getRoot(), "sample.xml").getPath());
		signedCall(browser);
		assertTrue(signedXml(browser).contains("<item>Pen</item>"));
		// Content set on the applet wins over the file field still in place, and the output is
		// reserialised with an XML declaration.
		browser.applet.setContent("<script>given</script>");
		signedCall(browser);
		assertTrue(signedXml(browser).startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?><script>given"));

		// Where the signature goes and what it covers.
		browser.applet.setContent("<!DOCTYPE o:order [<!ATTLIST o:item Id ID #IMPLIED>]>"
				+ "<o:order xmlns:o='urn:o'><o:item Id='i1'>1</o:item><o:footer/></o:order>");
		page.setProperty("param.sigParentXPath", "/o:order/o:footer");
		// Namespaces are given as prefix:URI; the URI may itself contain colons, as the ds one
		// does.
		page.setProperty("param.sigParentNamespaces", "o:urn:o");
		// The XPath transform keeps the Signature element out of what is digested, since it now
		// sits inside the signed document.
		page.setProperty("param.xpathTransformXPath", "not(ancestor-or-self::ds:Signature)");
		page.setProperty("param.xpathTransformNamespaces", "ds:" + XMLSignature.XMLNS);
		page.setProperty("param.uriToSign", "#i1");
		signedCall(browser);
		Document doc = parse(signedXml(browser));
		Element signature = (Element) doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
		// sigParentXPath placed the signature inside o:footer.
		assertEquals("footer", signature.getParentNode().getLocalName());
		assertEquals("#i1", ((Element) signature.getElementsByTagNameNS(XMLSignature.XMLNS, "Reference").item(0)).getAttribute("URI"));
		assertEquals("not(ancestor-or-self::ds:Signature)", signature.getElementsByTagNameNS(XMLSignature.XMLNS, "XPath").item(0).getTextContent());
		assertTrue(validates(doc, key));

		// XAdES-T, with the page server as the time-stamp authority.
		System.setProperty("http.proxyHost", "127.0.0.1");
		// Routes the time-stamp request through the page server, which stands in as the time-stamp
		// authority.
		System.setProperty("http.proxyPort", Integer.toString(port));
		page.setProperty("param.signerType", "XadesSigner");
		// The placement options are dropped so the XAdES signer runs with its own defaults.
		page.remove("param.sigParentXPath");
		page.remove("param.xpathTransformXPath");
		page.remove("param.uriToSign");
		signedCall(browser);
		// A SignatureTimeStamp element marks the XAdES-T form.
		assertTrue(signedXml(browser).contains("SignatureTimeStamp"));
		assertTrue(validates(parse(signedXml(browser)), key));
	}

	@Test
	public void stylesTheSignButton() throws Exception {
		AbstractButton plain = signButton(new Browser(page(port)));
		// Without a style the caption is plain text.
		assertEquals("Sign", plain.getText());

		// background-color goes to the button background, the border-top colour to the bevel's
		// outer highlight and the border-right colour to its inner one.
		String style = "background-color: #112233; border-top: 1px solid #445566; border-right: 1px solid #778899;";
		AbstractButton bevel = signButton(new Browser(page(port, "param.signButtonStyle=" + style,
				"param.signButtonIcon=" + AppResources.class.getResource("/resources/blank.png"))));
		// The caption is wrapped in an HTML span carrying the whole style string.
		assertEquals("<html><span style='" + style + "'>Sign</span></html>", bevel.getText());
		assertEquals(new Color(0x112233), bevel.getBackground());
		assertEquals(new Color(0x445566), ((BevelBorder) bevel.getBorder()).getHighlightOuterColor());
		assertEquals(new Color(0x778899), ((BevelBorder) bevel.getBorder()).getHighlightInnerColor());
		// The icon comes from the URL in signButtonIcon; blank.png is 16 pixels wide.
		assertEquals(16, bevel.getIcon().getIconWidth());

		AbstractButton line = signButton(new Browser(page(port, "param.signButtonStyle=border: 2px solid #ABCDEF;")));
		// A single border shorthand gives a LineBorder in that colour instead of a bevel.
		assertEquals(new Color(0xABCDEF), ((LineBorder) line.getBorder()).getLineColor());
	}
}
