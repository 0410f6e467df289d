package org.brirotra.dsa.xml;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

/**
 * Namespace context for XPath expressions, built from a map of prefix to namespace URI.
 */
public class NSContext implements NamespaceContext {

	/** prefix -> namespace URI */
	private Map<String, String> nsMap;

	/**
	 * @param nsMap prefix -> namespace URI
	 */
	public NSContext(Map<String, String> nsMap) {
		this.nsMap = nsMap;
	}

	@Override
	public String getNamespaceURI(String prefix) {
		String uri = nsMap.get(prefix);
		return uri == null ? XMLConstants.NULL_NS_URI : uri;
	}

	@Override
	public String getPrefix(String namespaceURI) {
		Iterator<String> prefixes = getPrefixes(namespaceURI);
		return prefixes.hasNext() ? prefixes.next() : null;
	}

	@Override
	public Iterator<String> getPrefixes(String namespaceURI) {
		List<String> prefixes = new ArrayList<String>();
		for (Map.Entry<String, String> entry : nsMap.entrySet()) {
			if (entry.getValue().equals(namespaceURI)) {
				prefixes.add(entry.getKey());
			}
		}
		return prefixes.iterator();
	}
}
