/*
 * Parses a file into a namespace-aware DOM and removes LF characters from the first text child of
 * every SignatureValue and X509Certificate element. It prints each cleaned value between > and <,
 * then the serialized document.
 */
package org.brirotra.dsa.tests;

import java.io.FileInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.brirotra.dsa.xml.DefaultSigner;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class TestMest10 {

	public static void main(String[] args) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().parse(new FileInputStream("c:/test_test.txt"));
		
		// Elements are matched by their full node name, so a prefixed name such as
		// ds:SignatureValue is not listed.
		NodeList lst = doc.getElementsByTagName("SignatureValue");
		
		for (int i = 0; i < lst.getLength(); i ++) {
			lst.item(i).getFirstChild().setNodeValue(lst.item(i).getFirstChild().getNodeValue().replace("\n", ""));
			
			
			System.out.println(i+ " >" + lst.item(i).getFirstChild().getNodeValue() + "<");
		}
		
		lst = doc.getElementsByTagName("X509Certificate");
		
		for (int i = 0; i < lst.getLength(); i ++) {
			lst.item(i).getFirstChild().setNodeValue(lst.item(i).getFirstChild().getNodeValue().replace("\n", ""));
			
			System.out.println(i+ " >" + lst.item(i).getFirstChild().getNodeValue() + "<");
		}
		
		System.out.println(DefaultSigner.generateStringFromDocument(doc));
	}
}
