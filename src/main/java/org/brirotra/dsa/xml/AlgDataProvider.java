package org.brirotra.dsa.xml;

import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.SignatureMethod;

import xades4j.UnsupportedAlgorithmException;
import xades4j.algorithms.Algorithm;
import xades4j.algorithms.GenericAlgorithm;
import xades4j.providers.impl.DefaultAlgorithmsProviderEx;

/**
 * Provider of algorithms identifiers and canonicalization methods for XML
 * signatures.
 * </p>
 * This implementation returns SHA-256 for the digest operations and DSA or RSA
 * with SHA-256 for signature operations; canonicalization is left to the default provider.
 * Override specific methods to make other choices.
 * 
 */
class AlgDataProvider extends DefaultAlgorithmsProviderEx {

	public Algorithm getSignatureAlgorithm(String keyAlgUri) throws UnsupportedAlgorithmException {
		// DSA, RSA only
		return new GenericAlgorithm("RSA".equals(keyAlgUri)  ? 
				SignatureMethod.RSA_SHA256 : 
				SignatureMethod.DSA_SHA256);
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
		return DigestMethod.SHA256;
	}

	public String getDigestAlgorithmForReferenceProperties() {
		return DigestMethod.SHA256;
	}

	public String getDigestAlgorithmForTimeStampProperties() {
		return DigestMethod.SHA256;
	}
}
