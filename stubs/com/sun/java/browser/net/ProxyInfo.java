/*
 * Stand-in for the proxy entry of the browser Java plug-in's proxy API (com.sun.java.browser.net), which no
 * JDK or registry serves.
 */
package com.sun.java.browser.net;

public class ProxyInfo {

	private String host;
	private int port;

	public ProxyInfo(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}
}
