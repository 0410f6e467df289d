/*
 * Loads a PKCS#12 key store from a file and configures a DefaultSigner. The signer places the
 * signature under a prefixed element path, and an XPath filter keeps any Signature element out of
 * the digest. The document is printed before and after it is signed in place.
 */
package org.brirotra.dsa.tests;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.brirotra.dsa.gui.SmartCardSignerApplet;
import org.brirotra.dsa.xml.DefaultSigner;
import org.brirotra.dsa.xml.Signer;
import org.w3c.dom.Document;

public class TestMest3 {

	public static void main(String[] args) throws Exception {
		
		Thread.sleep(1000);
		
		
		KeyStore ks = KeyStore.getInstance("PKCS12");
		
		String alias = "test signer alias";
		String pin = "PIN_PLACEHOLDER";
		
		// The same PIN opens the key store here and the key entry inside sign.
		ks.load(new FileInputStream("c:\\cert.pfx"), pin.toCharArray());
		
		Map<String, Object> signatureContext = new HashMap<String, Object>();
		// The dclr and easf prefixes resolve only through the namespace map registered below;
		// without it the path cannot be evaluated and sign throws SignatureException.
		signatureContext.put(Signer.SIGNATURE_PARENT_NODE, "/dclr:DemandCertificateLegalRestrictions/dclr:ElectronicAdministrativeServiceFooter/easf:XMLDigitalSignature2");
		Map<String, String> nsMap = new HashMap<String, String>();
		nsMap.put("dclr", "http://ereg.egov.bg/segment/R-1060");
		nsMap.put("easf", "http://ereg.egov.bg/segment/0009-000153");
		signatureContext.put(Signer.SIGNATURE_PARENT_NAMESPACES, nsMap);
		
		// The dsig prefix in this filter is bound by the namespace setting on the next line.
		signatureContext.put(Signer.SIGNATURE_XPATH_TRANSFORM_XPATH, "not(ancestor-or-self::dsig:Signature)");
		signatureContext.put(Signer.SIGNATURE_XPATH_TRANSFORM_NAMESPACES, SmartCardSignerApplet.generateNamespace("dsig:http://www.w3.org/2000/09/xmldsig#"));
		
		Signer signer = new DefaultSigner(signatureContext);
		
		FileInputStream fis = new FileInputStream("c:/test_test.txt");
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().parse(fis);
		System.out.println(DefaultSigner.generateStringFromDocument(doc));
		signer.sign(doc, ks, alias, pin);
		System.out.println(DefaultSigner.generateStringFromDocument(doc));
		
	}

}
