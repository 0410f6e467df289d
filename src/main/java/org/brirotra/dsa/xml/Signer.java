package org.brirotra.dsa.xml;

import java.security.KeyStore;

import org.brirotra.dsa.SignatureException;
import org.w3c.dom.Document;

/**
 * Signer interface for providing different implementations.
 * @see DefaultSigner
 */
public interface Signer {

	public final static String SIGNATURE_PARENT_NODE = "SIGNATURE_PARENT_NODE";
	public final static String SIGNATURE_PARENT_NAMESPACES = "SIGNATURE_PARENT_NAMESPACES";
	// SIGNATURE_XPATH_TRANSFORM_XPATH - e.g. "not(ancestor-or-self::ds:Signature)"
	// (has no default so that by default it is left empty)
	public final static String SIGNATURE_XPATH_TRANSFORM_XPATH = "SIGNATURE_XPATH_TRANSFORM_XPATH";
	public final static String SIGNATURE_XPATH_TRANSFORM_NAMESPACES = "SIGNATURE_XPATH_TRANSFORM_NAMESPACES";
	// URI to calculate digest - if not provided take empty
	public final static String URI_TO_SIGN = "URI_TO_SIGN";
	/**
	 * Sign method is used to sign an XML document.
	 * 
	 * The Signature element is placed in the XML node found by XPath expression. 
	 * 
	 * @param doc: XML document to sign
	 * @param ks: keystore that holds certificates
	 * @param alias: alias of certificate used to sign (case sensitive)
	 * @param pin: password for certificate
	 * @throws SignatureException in case signing fails
	 */
	public void sign(Document doc, KeyStore ks, String alias, String pin) throws SignatureException;
}
