/*
 * Signs with a key held on a SoftHSM2 token reached through PKCS#11. It needs SOFTHSM2_CONF set in
 * the environment and the SoftHSM2 library at LIBRARY: it rewrites that config file to keep tokens
 * in the test's folder, initialises a token, has keytool create key "card" on it, and then signs
 * through the applet with keystoreType PKCS11. The result is checked with the certificate embedded
 * in the signature.
 */
package org.brirotra.dsa.gui;

import static org.brirotra.dsa.TestSupport.answerPinAndCertificate;
import static org.brirotra.dsa.TestSupport.await;
import static org.brirotra.dsa.TestSupport.click;
import static org.brirotra.dsa.TestSupport.parse;
import static org.brirotra.dsa.TestSupport.signButton;
import static org.brirotra.dsa.TestSupport.signedXml;
import static org.brirotra.dsa.TestSupport.validates;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.xml.crypto.dsig.XMLSignature;

import org.brirotra.dsa.TestSupport;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

import stubs.Browser;

public class SmartCardTest {

	private static final String LIBRARY = "/usr/lib/softhsm/libsofthsm2.so";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void signsWithTheKeyOnTheCard() throws Exception {
		// A SoftHSM2 token with a key and its certificate stands for the card.
		String conf = System.getenv("SOFTHSM2_CONF");
		// Overwrites the file SOFTHSM2_CONF names, so every run starts from an empty token
		// directory in this test's temporary folder.
		Files.write(Paths.get(conf), ("directories.tokendir = " + folder.newFolder("tokens") + "\nobjectstore.backend = file\n").getBytes(StandardCharsets.UTF_8));
		// --free takes the first free slot; the SO PIN is only needed to initialise the token, the
		// user PIN 1234 for signing.
		TestSupport.run(conf, "softhsm2-util", "--init-token", "--free", "--label", "card", "--pin", "1234", "--so-pin", "5678");
		File p11 = folder.newFile("p11.cfg");
		// slotListIndex 0 selects the first slot, which holds the token just made.
		Files.write(p11.toPath(), ("name = SoftHSM\nlibrary = " + LIBRARY + "\nslotListIndex = 0\n").getBytes(StandardCharsets.UTF_8));
		// A PKCS11 keystore has no file, hence "NONE"; the store password is the token's user PIN,
		// and keytool also gets SOFTHSM2_CONF so it finds the token.
		TestSupport.keytool(conf, "-genkeypair", "-alias", "card", "-dname", "CN=card", "-keystore", "NONE", "-storetype", "PKCS11",
				"-addprovider", "SunPKCS11", "-providerArg", p11.getPath(), "-storepass", "1234");

		System.setProperty("user.home", folder.getRoot().getPath());
		// The library path goes into last-PKCS11-file-name, the file the PIN dialog will use.
		TestSupport.settings(LIBRARY, null, 0);
		Browser browser = new Browser(TestSupport.page(0, "param.keystoreType=PKCS11"));
		click(signButton(browser));
		assertEquals("card", answerPinAndCertificate("1234", true));
		await(() -> browser.calls.isEmpty() ? null : browser.calls);

		Document doc = parse(signedXml(browser));
		String certificate = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "X509Certificate").item(0).getTextContent();
		// The MIME decoder accepts the line breaks that base64 text in XML may contain.
		X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(certificate)));
		assertEquals("CN=card", cert.getSubjectX500Principal().getName());
		// The key never leaves the token, so the signature is checked with the certificate's own
		// public key.
		assertTrue(validates(doc, cert.getPublicKey()));
	}
}
