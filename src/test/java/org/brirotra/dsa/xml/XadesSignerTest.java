/*
 * Signs with XadesSigner while plain HTTP goes through a loopback PageServer as proxy, so the
 * time-stamp query gets its token from that server. The test then decodes the SignatureTimeStamp
 * token and checks that its imprint is the SHA-256 of the canonicalized SignatureValue element. It
 * also checks the data-object time stamp, the algorithms and the signature itself.
 */
package org.brirotra.dsa.xml;

import static org.brirotra.dsa.TestSupport.algorithm;
import static org.brirotra.dsa.TestSupport.parse;
import static org.brirotra.dsa.TestSupport.validates;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;

import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.XMLSignature;

import org.apache.xml.security.c14n.Canonicalizer;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.tsp.TimeStampToken;
import org.brirotra.dsa.TestSupport;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import stubs.PageServer;

public class XadesSignerTest {

	private static final String XADES = "http://uri.etsi.org/01903/v1.3.2#";

	/**
	 * A per-test rule, so each test gets a fresh folder.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void signsXadesTWithTimeStampsOverTheSignature() throws Exception {
		File p12 = TestSupport.keyStore(new File(folder.getRoot(), "signer.p12"), "secret", "signer", "-1d", 30);
		KeyStore ks = TestSupport.load(p12, "secret");
		PageServer tsa = new PageServer(0, folder.getRoot());
		// With the proxy set, Java's URL connections send plain HTTP to this server whatever host
		// the time-stamp URL names; port 0 asks for any free port, and start reports the one
		// taken.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(tsa.start()));
		Document doc = parse("<doc><a>text</a></doc>");
		try {
			new XadesSigner(new HashMap<String, Object>()).sign(doc, ks, "signer", "secret");
		} finally {
			tsa.stop();
		}

		Element timeStamp = (Element) doc.getElementsByTagNameNS(XADES, "SignatureTimeStamp").item(0);
		// The algorithm is read from the time stamp's own CanonicalizationMethod, so the bytes are
		// rebuilt the way the signer declared.
		String c14n = ((Element) timeStamp.getElementsByTagNameNS(XMLSignature.XMLNS, "CanonicalizationMethod").item(0)).getAttribute("Algorithm");
		// The MIME decoder skips any line breaks in the Base64 text.
		String token = timeStamp.getElementsByTagNameNS(XADES, "EncapsulatedTimeStamp").item(0).getTextContent();
		ByteArrayOutputStream signatureValue = new ByteArrayOutputStream();
		Canonicalizer.getInstance(c14n).canonicalizeSubtree(doc.getElementsByTagNameNS(XMLSignature.XMLNS, "SignatureValue").item(0), signatureValue);

		TimeStampToken stamp = new TimeStampToken(new CMSSignedData(Base64.getMimeDecoder().decode(token)));
		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(signatureValue.toByteArray()), stamp.getTimeStampInfo().getMessageImprintDigest());
		assertEquals(1, doc.getElementsByTagNameNS(XADES, "IndividualDataObjectsTimeStamp").getLength());
		assertEquals(SignatureMethod.RSA_SHA256, algorithm(doc, "SignatureMethod"));
		// Covers every ds:DigestMethod in the document, including any inside the XAdES signed
		// properties.
		NodeList digests = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "DigestMethod");
		for (int i = 0; i < digests.getLength(); i++) {
			assertEquals(DigestMethod.SHA256, ((Element) digests.item(i)).getAttribute("Algorithm"));
		}
		assertTrue(validates(doc, ks.getCertificate("signer").getPublicKey()));
	}
}
