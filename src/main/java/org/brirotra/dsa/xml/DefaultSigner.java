/*
 * Creates an enveloped XML-DSig signature inside a DOM document, driven by a context map. The map
 * gives the parent node for the signature, the reference URI and an optional XPath filter. sign
 * reads the map, gets the key and certificate from a key store, and picks the signature method
 * from the key type. It then appends the Signature element under the chosen node and strips line
 * breaks from the Base64 text it produced. Static helpers serialize documents to bytes or UTF-8
 * strings and parse bytes with external entities disabled.
 */
package org.brirotra.dsa.xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.crypto.dsig.spec.XPathFilterParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.brirotra.dsa.SignatureException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Default implementation of signer
 */
public class DefaultSigner implements Signer {

	/**
	 * Shared by all instances and set once in the static initializer.
	 */
	protected static Logger log;
	private Map<String, Object> signatureContext;
	
	static {
		// Set when the class loads, before anything here signs; line breaks are still stripped
		// after signing.
		System.setProperty("org.apache.xml.security.ignoreLineBreaks", "true");
		log = Logger.getLogger(DefaultSigner.class);
	}

	public DefaultSigner(Map<String, Object> signatureContext) {
		this.signatureContext = signatureContext;
	}

	 /**
	  * Signs the XML document. The XML signature is placed in node obtained with XPath expression (the value is taken from Map) in the provided document.
	  * The actual signing is done with the PrivateKey of the provided KeyStore
	  */
	@Override
	public void sign(Document doc, KeyStore ks, String alias, String pin) throws SignatureException {
		// Every failure is logged and rethrown as SignatureException, including a missing key, a
		// bad XPath or a null signing node.
		try {
			XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
			
			List<Transform> transforms = new ArrayList<Transform>();
			// The enveloped transform comes first, so the Signature element being created is
			// dropped from the digested content before any XPath filter runs.
			transforms.add(fac.newTransform(Transform.ENVELOPED,(TransformParameterSpec) null));

			// add XPATH transform if applicable 
			String xpath = (String)signatureContext.get(SIGNATURE_XPATH_TRANSFORM_XPATH);

			// When the context has no XPath, only the enveloped transform is applied.
			if(xpath != null) {
				@SuppressWarnings("unchecked")
				Map<String, String> xpathNamespaces = (Map<String, String>)signatureContext.get(SIGNATURE_XPATH_TRANSFORM_NAMESPACES);
				XPathFilterParameterSpec spec;
				if(xpathNamespaces == null) {
					spec = new XPathFilterParameterSpec(xpath);
				} else {
					spec = new XPathFilterParameterSpec(xpath, xpathNamespaces);
				}

				transforms.add(fac.newTransform(Transform.XPATH, spec));
			}

			// An empty URI, the default from getUriToSign, refers to the whole document holding
			// the signature.
			Reference ref = fac.newReference(getUriToSign(), fac.newDigestMethod(DigestMethod.SHA256, null), transforms, null, null);
			// Both helpers fetch the same entry again, with the PIN as the entry password.
			PrivateKey privateKey = getPrivateKey(ks, alias, pin);
			X509Certificate cert = getCertificate(ks, alias, pin);

			String algorithm = privateKey.getAlgorithm();
			String sigAlgorithm = null;
			// RSA maps to RSA-SHA256 and EC to ECDSA-SHA256; any other name, such as DSA, falls
			// through to DSA-SHA256.
			if(algorithm.equals("RSA"))
				sigAlgorithm = SignatureMethod.RSA_SHA256;
			else if(algorithm.equals("EC"))
				sigAlgorithm = SignatureMethod.ECDSA_SHA256;
			else
				sigAlgorithm = SignatureMethod.DSA_SHA256;

			// Create the SignedInfo.
			SignedInfo si = fac.newSignedInfo(
					fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE,(C14NMethodParameterSpec) null), 
					fac.newSignatureMethod(sigAlgorithm, null), Collections.singletonList(ref));
			
			// Create KeyInfo object
			KeyInfoFactory kif = fac.getKeyInfoFactory();
			// X509Data carries the subject distinguished name as a string and the certificate
			// itself.
			List<Object> x509Content = new ArrayList<Object>();
			x509Content.add(cert.getSubjectX500Principal().getName());
			x509Content.add(cert);
			
			X509Data xd = kif.newX509Data(x509Content);

			KeyInfo ki = kif.newKeyInfo(Collections.singletonList(xd));
			
			Node nodeToPlace = getSigningNode(doc);

			// Given only a parent node, the Signature element is appended as that node's last
			// child.
			DOMSignContext dsc = new DOMSignContext(privateKey, nodeToPlace);

			XMLSignature signature = fac.newXMLSignature(si, ki);
			
			signature.sign(dsc);

			// This runs after signing, which works because both elements sit inside the Signature
			// element. The enveloped transform excludes that element from the digest, and
			// SignatureValue lies outside SignedInfo. Removing whitespace from their Base64 text
			// therefore leaves the decoded values unchanged.
			removeLineBreaksInsideTag(doc, "SignatureValue");
			removeLineBreaksInsideTag(doc, "X509Certificate");
		} catch (Exception e) {
			log.error("Error...", e);
			throw new SignatureException("Cannot sign XML document", e);
		}
	}

	/**
	 * Return the URI to sign as provided from caller or empty string if no URI is available in signature context
	 * 
	 * @return the URI to sign
	 */
	protected String getUriToSign() {
		// A missing entry yields an empty string.
		return signatureContext.get(Signer.URI_TO_SIGN) == null ? "" : (String)signatureContext.get(Signer.URI_TO_SIGN);
	}

	/**
	 * Generates byte array from document
	 * 
	 * @param doc
	 * @return
	 * @throws UnsupportedEncodingException
	 * @throws TransformerException
	 */
	public static byte[] generateByteArrayFromDocument(Document doc) throws UnsupportedEncodingException, TransformerException {
		ByteArrayOutputStream os = null;

		try {
			TransformerFactory tf = TransformerFactory.newInstance();
			os = new ByteArrayOutputStream();

			Transformer t = tf.newTransformer();
			// Indentation is off so that no whitespace is added to signed content.
			t.setOutputProperty(OutputKeys.INDENT, "no");  
			t.transform(new DOMSource(doc), new StreamResult(os));

			return os.toByteArray();
		} finally {
			try { os.close(); } catch(Exception e) { log.error(e); }
		}
	}

	/**
	 * Generates string from Document
	 * 
	 * @param doc
	 * @return
	 * @throws SignatureException 
	 */
	public static String generateStringFromDocument(Document doc) throws SignatureException {
		ByteArrayOutputStream os = null;
		try {
			TransformerFactory tf = TransformerFactory.newInstance();
			os = new ByteArrayOutputStream();

			Transformer t = tf.newTransformer();
			t.setOutputProperty(OutputKeys.INDENT, "no");  
			t.transform(new DOMSource(doc), new StreamResult(os));

			// Decoded as UTF-8, the default output encoding of the XML transformer.
			return os.toString("UTF-8");
		} catch (TransformerException e) {
			throw new SignatureException("Cannot convert org.w3c.dom.Docment to String", e);
		} catch (UnsupportedEncodingException e) {
			throw new SignatureException(e);
		} finally {
			try { os.close(); } catch(Exception e) { log.error(e); }
		}
	}

	protected static Document generateDocumentFromByteArray(byte[] content) throws SAXException, IOException, ParserConfigurationException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Namespace awareness is needed for prefixed XPath and signature elements; the next
		// features stop external entities and DTDs from loading.
		dbf.setNamespaceAware(true);
		// do not resolve external entities or DTDs
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		dbf.setExpandEntityReferences(false);
		return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(content));
	}

	protected static X509Certificate getCertificate(KeyStore ks, String alias, String pin) throws NoSuchAlgorithmException, UnrecoverableEntryException, KeyStoreException {
		// For an absent alias getEntry returns null and the next line throws NullPointerException;
		// an entry that is not a private key entry fails the cast.
		KeyStore.PrivateKeyEntry keyEntry = (KeyStore.PrivateKeyEntry)ks.getEntry(alias, 
				new KeyStore.PasswordProtection(pin.toCharArray()));
		return (X509Certificate)keyEntry.getCertificate();
	}

	protected static PrivateKey getPrivateKey(KeyStore ks, String alias, String pin) throws NoSuchAlgorithmException, UnrecoverableEntryException, KeyStoreException {
		KeyStore.PrivateKeyEntry keyEntry = (KeyStore.PrivateKeyEntry)ks.getEntry(alias, 
				new KeyStore.PasswordProtection(pin.toCharArray()));
		return keyEntry.getPrivateKey();
	}

	protected Node getSigningNode(Document doc) throws XPathExpressionException {
		// find out the signature parent node
		String signatureXPath = (String)signatureContext.get(Signer.SIGNATURE_PARENT_NODE);
		Node nodeToPlace;
		
		// A null or empty path places the signature under the document element.
		if(signatureXPath != null && !"".equals(signatureXPath)) {
			// this might not be most effective way to do XPath
			XPath xpath = XPathFactory.newInstance().newXPath();
			@SuppressWarnings("unchecked")
			Map<String, String> nsMap = (Map<String, String>)signatureContext.get(Signer.SIGNATURE_PARENT_NAMESPACES);
			if(nsMap != null) {
				xpath.setNamespaceContext(new NSContext(nsMap));
			}
			XPathExpression xexpr = xpath.compile(signatureXPath);
			// The first matching node in document order is used, and a match that is not an
			// element fails the cast.
			nodeToPlace = (Element)xexpr.evaluate(doc, XPathConstants.NODE);
		} else {
			nodeToPlace = doc.getDocumentElement();
		}

		// Reached when the XPath matches nothing.
		if(nodeToPlace == null) {
			throw new RuntimeException("Node to place cannot be null...(check signatureXPath and signatureNapespaces values)");
		}

		return nodeToPlace;
	}
	
	private static void removeLineBreaksInsideTag(Document doc, String tagName) {
		NodeList lst = doc.getElementsByTagName(tagName);
		
		for (int i = 0; i < lst.getLength(); i ++) {
			// Only the first child of each element is changed. An element with no child makes item
			// null, and the next line then throws NullPointerException.
			Node item = lst.item(i).getFirstChild();
			String content = item.getNodeValue();
			content = content.replace("\r", "");
			content = content.replace("\n", "");
			
			item.setNodeValue(content);
		}
	}
	
}
