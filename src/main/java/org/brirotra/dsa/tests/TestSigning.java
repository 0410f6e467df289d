/*
 * Loads a PKCS#12 key store, builds a signer context that holds only the XPath filter settings,
 * and constructs a DefaultSigner without signing. It then reads a large XML file into a string.
 */
package org.brirotra.dsa.tests;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import org.brirotra.dsa.gui.SmartCardSignerApplet;
import org.brirotra.dsa.xml.DefaultSigner;
import org.brirotra.dsa.xml.Signer;

public class TestSigning {

	public static void main(String[] args) throws Exception {
		
		
		KeyStore ks = KeyStore.getInstance("PKCS12");
		
		String alias = "test signer alias";
		String pin = "PIN_PLACEHOLDER";
		
		ks.load(new FileInputStream("c:\\cert.pfx"), pin.toCharArray());

		
		Map<String, Object> signatureContext = new HashMap<String, Object>();
		Map<String, String> nsMap = new HashMap<String, String>();
		nsMap.put("dclr", "http://ereg.egov.bg/segment/R-1060");
		nsMap.put("easf", "http://ereg.egov.bg/segment/0009-000153");
		// The filter keeps any Signature element and its descendants out of the digested content.
		signatureContext.put(Signer.SIGNATURE_XPATH_TRANSFORM_XPATH, "not(ancestor-or-self::dsig:Signature)");
		signatureContext.put(Signer.SIGNATURE_XPATH_TRANSFORM_NAMESPACES, SmartCardSignerApplet.generateNamespace("dsig:http://www.w3.org/2000/09/xmldsig#"));
		
		new DefaultSigner(signatureContext);
		
		
		String xml = "";
		try {
			FileInputStream fstream = new FileInputStream("c:\\xml_big.xml");
	
			// Get the object of DataInputStream
			DataInputStream in = new DataInputStream(fstream);
	        BufferedReader br = new BufferedReader(new InputStreamReader(in));
	        String strLine;
	        // readLine strips line terminators and nothing is added back, so xml holds the lines
	        // joined with no separator.
	        while ((strLine = br.readLine()) != null)   {
	        	xml += strLine;
	        }
	        
	        in.close();

	    } catch (Exception e) {//Catch exception if any
	    	System.err.println("Error: " + e.getMessage());
	    }
	}
}
