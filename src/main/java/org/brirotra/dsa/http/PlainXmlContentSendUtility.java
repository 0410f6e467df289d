package org.brirotra.dsa.http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.brirotra.dsa.config.ProxyConfig;

public class PlainXmlContentSendUtility {

	private HttpURLConnection httpConn;
	private OutputStream outputStream;

	/**
	 * This constructor initializes a new HTTP POST request with content type set to text/xml with the given charset.
	 * 
	 * @param proxyCfg
	 * @param requestURL
	 * @param charset
	 * @throws IOException
	 */
	public PlainXmlContentSendUtility(ProxyConfig proxyCfg, String requestURL, String charset) throws IOException {
		this("text/xml; charset=\"" + charset + "\"", proxyCfg, requestURL);
	}

	/**
	 * This constructor initializes a new HTTP POST request with the given content type.
	 * 
	 * @param contentType
	 * @param proxyCfg
	 * @param requestURL
	 * @throws IOException
	 */
	protected PlainXmlContentSendUtility(String contentType, ProxyConfig proxyCfg, String requestURL) throws IOException {
		URL url = new URL(requestURL);
		if (proxyCfg.isUseProxy()) {
			Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyCfg.getHttpProxyHost(), proxyCfg.getHttpProxyPort()));
			httpConn = (HttpURLConnection) url.openConnection(proxy);
		} else {
			httpConn = (HttpURLConnection) url.openConnection();
		}

		System.out.println(httpConn.usingProxy());
		httpConn.setDoOutput(true);		// indicates POST method
		httpConn.setDoInput(true);
		httpConn.setRequestProperty("Content-Type", contentType);
		outputStream = httpConn.getOutputStream();
	}

	/**
	 * Set content
	 * 
	 * @param content
	 * @throws IOException
	 */
	public void setContent (byte [] content)throws IOException {
		outputStream.write(content);
		outputStream.flush();
	}

	/**
	 * Completes the request and receives response from the server.
	 * 
	 * @return a list of Strings as response in case the server returned status OK, otherwise an exception is thrown.
	 * @throws IOException
	 */
	public List<String> send() throws IOException {
		List<String> response = new ArrayList<String>();

		int status = httpConn.getResponseCode();
		if (status == HttpURLConnection.HTTP_OK) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(httpConn.getInputStream()));
			try {
			    String line = null;
			    while ((line = reader.readLine()) != null) {
			        response.add(line);
			    }
			} finally {
				reader.close();
			}

			httpConn.disconnect();
		} else {
			throw new IOException("Server returned non-OK status: " + status);
		}

		return response;
	}
}
