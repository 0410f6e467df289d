package org.brirotra.dsa.xml;

import xades4j.UnsupportedAlgorithmException;
import xades4j.algorithms.Algorithm;
import xades4j.algorithms.GenericAlgorithm;
import xades4j.providers.impl.DefaultAlgorithmsProviderEx;

/**
 * Provider of algorithms identifiers and canonicalization methods for XML
 * signatures.
 * </p>
 * This implementation returns SHA1 for the digest operations and DSA or RSA for
 * signature operations; canonicalization is left to the default provider.
 * Override specific methods to make other choices.
 * 
 */
class AlgDataProvider extends DefaultAlgorithmsProviderEx {

	public Algorithm getSignatureAlgorithm(String keyAlgUri) throws UnsupportedAlgorithmException {
		// DSA, RSA only
		return new GenericAlgorithm("RSA".equals(keyAlgUri)  ? 
				"http://www.w3.org/2000/09/xmldsig#rsa-sha1" : 
				"http://www.w3.org/2000/09/xmldsig#dsa-sha1");
	}

	@Override
	public Algorithm getCanonicalizationAlgorithmForSignature() {
		return super.getCanonicalizationAlgorithmForSignature();
	}

	@Override
	public Algorithm getCanonicalizationAlgorithmForTimeStampProperties() {
		return super.getCanonicalizationAlgorithmForTimeStampProperties();
	}

	public String getDigestAlgorithmForDataObjsReferences() {
		return "http://www.w3.org/2000/09/xmldsig#sha1";
	}

	public String getDigestAlgorithmForReferenceProperties() {
		return "http://www.w3.org/2000/09/xmldsig#sha1";
	}

	public String getDigestAlgorithmForTimeStampProperties() {
		return "http://www.w3.org/2000/09/xmldsig#sha1";
	}
}
