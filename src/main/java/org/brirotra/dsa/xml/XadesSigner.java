/*
 * Signs a DOM document in place as a XAdES-T signature using xades4j, with the certificate and
 * private key for the alias taken from the keystore through inherited helpers. The superclass
 * supplies the reference URI and the node that receives the signature. Any failure is logged and
 * rethrown as SignatureException.
 */
package org.brirotra.dsa.xml;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Map;

import org.brirotra.dsa.SignatureException;
import org.w3c.dom.Document;

import xades4j.algorithms.EnvelopedSignatureTransform;
import xades4j.production.DataObjectReference;
import xades4j.production.SignedDataObjects;
import xades4j.production.XadesSigningProfile;
import xades4j.production.XadesTSigningProfile;
import xades4j.properties.AllDataObjsCommitmentTypeProperty;
import xades4j.properties.DataObjectDesc;
import xades4j.providers.KeyingDataProvider;
import xades4j.providers.impl.DirectKeyingDataProvider;

public class XadesSigner extends DefaultSigner {
	
	public XadesSigner(Map<String,Object> signatureContext) {
		super(signatureContext);
	}
	
	@Override
	public void sign(Document doc, KeyStore ks, String alias, String pin) throws SignatureException {
		try {
			X509Certificate cert = getCertificate(ks,alias,pin);
			PrivateKey privateKey = getPrivateKey(ks,alias,pin);		
			KeyingDataProvider kp=new DirectKeyingDataProvider(cert, privateKey);
	        XadesSigningProfile p=new XadesTSigningProfile(kp);
	        p.withAlgorithmsProviderEx(new AlgDataProvider());
	        xades4j.production.XadesSigner signer = p.newSigner();
	        // The enveloped-signature transform keeps the signature element out of the digest,
	        // because the signature is written inside the document it signs. The reference also
	        // carries its own data object time stamp.
	        DataObjectDesc obj=new DataObjectReference(getUriToSign())
	        		.withDataObjectTimeStamp()
	        		.withTransform(new EnvelopedSignatureTransform());
	        
	        SignedDataObjects dataObjs=new SignedDataObjects(new DataObjectDesc[]{obj})
	        		.withCommitmentType(AllDataObjsCommitmentTypeProperty.proofOfOrigin());

	        // The signature element is written under the node that getSigningNode returns, so doc
	        // itself is changed.
	        signer.sign(dataObjs, getSigningNode(doc));
		} catch (Exception e) {
			log.error("Error...",e);
			throw new SignatureException(e);
		}
	}

}
