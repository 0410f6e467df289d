/*
 * Signs small XML documents in place with DefaultSigner, using an RSA key made once into a PKCS#12
 * file, and checks where the Signature lands, which algorithms it names, and which later edits
 * break validation. Each test steers the signer through a context map keyed by Signer's constants:
 * a parent XPath with its namespaces, an XPath filter transform, or a URI to sign.
 */
package org.brirotra.dsa.xml;

import static org.brirotra.dsa.TestSupport.algorithm;
import static org.brirotra.dsa.TestSupport.parse;
import static org.brirotra.dsa.TestSupport.validates;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PublicKey;
import java.util.HashMap;
import java.util.Map;

import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.XMLSignature;

import org.brirotra.dsa.SignatureException;
import org.brirotra.dsa.TestSupport;
import org.brirotra.dsa.gui.SmartCardSignerApplet;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DefaultSignerTest {

	/**
	 * A class rule, so the folder exists before makeKey runs and lasts for all the tests.
	 */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Loaded once in makeKey and only read by the tests.
	 */
	private static KeyStore ks;
	private static PublicKey key;

	@BeforeClass
	public static void makeKey() throws Exception {
		File p12 = TestSupport.keyStore(new File(folder.getRoot(), "signer.p12"), "secret", "signer", "-1d", 30);
		ks = TestSupport.load(p12, "secret");
		key = ks.getCertificate("signer").getPublicKey();
	}

	/**
	 * The alias and password must match those makeKey used; the document is changed in place and
	 * returned.
	 */
	private static Document sign(String xml, Map<String, Object> context) throws Exception {
		Document doc = parse(xml);
		new DefaultSigner(context).sign(doc, ks, "signer", "secret");
		return doc;
	}

	private static Element signature(Document doc) {
		return (Element) doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
	}

	@Test
	public void signsEnvelopedUnderTheRootByDefault() throws Exception {
		Document doc = sign("<doc><a>text</a></doc>", new HashMap<String, Object>());

		assertEquals(doc.getDocumentElement(), signature(doc).getParentNode());
		assertTrue(validates(doc, key));
		assertEquals(SignatureMethod.RSA_SHA256, algorithm(doc, "SignatureMethod"));
		assertEquals(DigestMethod.SHA256, algorithm(doc, "DigestMethod"));
		// What other code sends on: the text and the bytes of the signed document.
		assertTrue(validates(parse(DefaultSigner.generateStringFromDocument(doc)), key));
		assertTrue(validates(parse(new String(DefaultSigner.generateByteArrayFromDocument(doc), StandardCharsets.UTF_8)), key));

		// An edit to signed text must fail validation, showing the default reference covers the
		// whole document.
		doc.getElementsByTagName("a").item(0).setTextContent("changed");
		assertFalse(validates(doc, key));
	}

	@Test
	public void placesTheSignatureUnderTheParentXPath() throws Exception {
		Map<String, Object> context = new HashMap<String, Object>();
		context.put(Signer.SIGNATURE_PARENT_NODE, "/o:order/o:footer");
		// The entry "o:urn:example:order" maps prefix o to everything after the first colon, which
		// is what lets /o:order resolve.
		context.put(Signer.SIGNATURE_PARENT_NAMESPACES, SmartCardSignerApplet.generateNamespace("o:urn:example:order x:urn:x"));
		Document doc = sign("<o:order xmlns:o='urn:example:order'><o:item/><o:footer/></o:order>", context);

		assertEquals("footer", signature(doc).getParentNode().getLocalName());
		assertTrue(validates(doc, key));
		// Extra spaces and an entry with no colon are passed over.
		assertEquals(context.get(Signer.SIGNATURE_PARENT_NAMESPACES), SmartCardSignerApplet.generateNamespace(" o:urn:example:order  x:urn:x y "));

		// The same context keeps its namespaces, so only the missing node makes signing fail with
		// SignatureException.
		context.put(Signer.SIGNATURE_PARENT_NODE, "/o:order/o:missing");
		try {
			sign("<o:order xmlns:o='urn:example:order'/>", context);
			fail("signed with no parent node");
		} catch (SignatureException expected) {
		}
	}

	@Test
	public void leavesWhatTheXPathTransformDropsOutOfTheDigest() throws Exception {
		Map<String, Object> context = new HashMap<String, Object>();
		// The filter keeps the nodes for which the expression is true, so o:note and everything
		// below it are left out of the digest.
		context.put(Signer.SIGNATURE_XPATH_TRANSFORM_XPATH, "not(ancestor-or-self::o:note)");
		context.put(Signer.SIGNATURE_XPATH_TRANSFORM_NAMESPACES, SmartCardSignerApplet.generateNamespace("o:urn:example:order"));
		Document doc = sign("<o:order xmlns:o='urn:example:order'><o:item>1</o:item><o:note>free</o:note></o:order>", context);

		doc.getElementsByTagNameNS("urn:example:order", "note").item(0).setTextContent("changed");
		assertTrue(validates(doc, key));
		doc.getElementsByTagNameNS("urn:example:order", "item").item(0).setTextContent("2");
		assertFalse(validates(doc, key));
	}

	@Test
	public void signsOnlyTheUriToSign() throws Exception {
		Map<String, Object> context = new HashMap<String, Object>();
		context.put(Signer.URI_TO_SIGN, "#p1");
		// The internal DTD declares Id as an ID attribute, without which the same-document
		// reference #p1 could not find the part element.
		Document doc = sign("<!DOCTYPE doc [<!ATTLIST part Id ID #IMPLIED>]><doc><part Id='p1'>signed</part><other>free</other></doc>", context);

		assertEquals("#p1", ((Element) doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Reference").item(0)).getAttribute("URI"));
		// Only p1 is digested, so editing a sibling outside it leaves the signature valid.
		doc.getElementsByTagName("other").item(0).setTextContent("changed");
		assertTrue(validates(doc, key));
	}
}
