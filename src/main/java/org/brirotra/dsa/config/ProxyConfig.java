package org.brirotra.dsa.config;

import java.util.Properties;

/**
 * The proxy settings of the signer.
 * 
 */
public class ProxyConfig implements Cloneable{

	/** use proxy flag  */
	private boolean useProxy;

	/** property name for the use proxy flag */
	private static final String USE_PROXY_KEY = "use.proxy";

	/** property name for the http proxy host */
	private static final String HTTP_HOST_KEY = "http.proxy.host";

	/** http proxy host */
	private String httpProxyHost;
	
	/** property name for the http proxy port */
	private static final String HTTP_PORT_KEY = "http.proxy.port";

	/** http proxy port */
	private int httpProxyPort;

	/**
	 * Default constructor. Do not use proxy
	 */
	public ProxyConfig(){
		useProxy = false;
	}

	/**
	 * @param httpProxyHost
	 * @param httpProxyPort
	 */
	public ProxyConfig(String httpProxyHost, int httpProxyPort){
		// Rejects a null or empty host and port 0, so an instance built here always uses the proxy
		// with both values set.
		if(httpProxyHost != null && !httpProxyHost.equals("") && httpProxyPort != 0){
			this.httpProxyHost = httpProxyHost;
			this.httpProxyPort = httpProxyPort;
			useProxy = true;
		}else{
			throw new IllegalArgumentException("Invalid http proxy host or port");
		}
	}

	/**
	 * @param configProps
	 */
	public ProxyConfig(Properties configProps){		
		// A missing value, or anything other than "true" (case ignored), parses to false and means
		// no proxy.
		Boolean useProxy = new Boolean(configProps.getProperty(USE_PROXY_KEY));

		if(!useProxy){
			this.useProxy = false; 
		}else{
			String httpHost = configProps.getProperty(HTTP_HOST_KEY);
			int httpPort = 0;
			
			// A missing or non-numeric port becomes 0.
			try{
				httpPort = Integer.parseInt(configProps.getProperty(HTTP_PORT_KEY));
			}catch(Exception e){
				httpPort = 0;
			}
			
			// Host and port are taken only when both are present; otherwise the proxy stays off.
			if(httpHost != null && httpPort != 0){
				this.useProxy = true;
				this.httpProxyHost = httpHost;
				this.httpProxyPort = httpPort;
			}
		}
	}

	/**
	 * @param configProps
	 */
	public void save(Properties configProps){
		configProps.setProperty(USE_PROXY_KEY, Boolean.toString(useProxy));
		// When the proxy is off, any existing host and port keys in configProps are left as they
		// are.
		if(useProxy){
			configProps.setProperty(HTTP_HOST_KEY,httpProxyHost);
			configProps.setProperty(HTTP_PORT_KEY, Integer.toString(httpProxyPort));
		} 
	}

	/**
	 * @return the useProxy
	 */
	public boolean isUseProxy() {
		return useProxy;
	}

	/**
	 * @param useProxy the useProxy to set
	 */
	public void setUseProxy(boolean useProxy) {
		this.useProxy = useProxy;
	}

	/**
	 * @return the httpProxyHost
	 */
	public String getHttpProxyHost() {
		return httpProxyHost;
	}

	/**
	 * @param httpProxyHost the httpProxyHost to set
	 */
	public void setHttpProxyHost(String httpProxyHost) {
		this.httpProxyHost = httpProxyHost;
	}

	/**
	 * @return the httpProxyPort
	 */
	public int getHttpProxyPort() {
		return httpProxyPort;
	}

	/**
	 * @param httpProxyPort the httpProxyPort to set
	 */
	public void setHttpProxyPort(int httpProxyPort) {
		this.httpProxyPort = httpProxyPort;
	}
	
	/**
	 * Get a clone of this object
	 */
	@Override
	public Object clone() {
		// Built through setters, so the clone skips the checks of the two-argument constructor.
		ProxyConfig theClone = new ProxyConfig();
		
		theClone.setUseProxy(useProxy);
		theClone.setHttpProxyHost(httpProxyHost);
		theClone.setHttpProxyPort(httpProxyPort);
		
		return theClone;
	}

}
