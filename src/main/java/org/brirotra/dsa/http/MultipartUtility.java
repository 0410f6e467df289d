package org.brirotra.dsa.http;

import java.io.IOException;
import java.util.List;

import org.brirotra.dsa.config.ProxyConfig;

/**
 * Sends files to the server as a multipart/form-data POST request, with the same proxy handling
 * and answer rule as PlainXmlContentSendUtility.
 */
public class MultipartUtility extends PlainXmlContentSendUtility {

	/** Line end of the multipart format */
	private static final String LINE_FEED = "\r\n";

	/** Separates the parts; unlikely to occur in the content */
	private final String boundary;

	/** The charset of the part headers */
	private final String charset;

	/**
	 * This constructor initializes a new HTTP POST request with content type set to
	 * multipart/form-data.
	 * 
	 * @param proxyCfg
	 * @param requestURL
	 * @param charset
	 * @throws IOException
	 */
	public MultipartUtility(ProxyConfig proxyCfg, String requestURL, String charset) throws IOException {
		this(proxyCfg, requestURL, charset, "===" + System.currentTimeMillis() + "===");
	}

	private MultipartUtility(ProxyConfig proxyCfg, String requestURL, String charset, String boundary) throws IOException {
		super("multipart/form-data; boundary=" + boundary, proxyCfg, requestURL);
		this.boundary = boundary;
		this.charset = charset;
	}

	/**
	 * Adds a file part to the request.
	 * 
	 * @param fieldName name of the form field
	 * @param fileName name of the file
	 * @param content the file's content
	 * @throws IOException
	 */
	public void addFilePart(String fieldName, String fileName, byte[] content) throws IOException {
		String header = "--" + boundary + LINE_FEED
				+ "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"" + LINE_FEED
				+ "Content-Type: text/xml; charset=" + charset + LINE_FEED
				+ "Content-Transfer-Encoding: binary" + LINE_FEED
				+ LINE_FEED;
		setContent(header.getBytes(charset));
		setContent(content);
		setContent(LINE_FEED.getBytes(charset));
	}

	/**
	 * Completes the request and receives response from the server.
	 * 
	 * @return a list of Strings as response in case the server returned status OK, otherwise an exception is thrown.
	 * @throws IOException
	 */
	public List<String> finish() throws IOException {
		setContent(("--" + boundary + "--" + LINE_FEED).getBytes(charset));
		return send();
	}
}
