/*
 * Stand-in for the browser Java plug-in's proxy API (com.sun.java.browser.net), which no JDK or registry
 * serves. It hands on to java.net.ProxySelector.
 */
package com.sun.java.browser.net;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ProxyService {

	/**
	 * The HTTP proxies to use for the URL, in order; none when it is reached directly.
	 */
	public static ProxyInfo[] getProxyInfo(URL url) throws IOException {
		List proxies;
		try {
			proxies = ProxySelector.getDefault().select(url.toURI());
		} catch (URISyntaxException e) {
			throw new IOException(e.getMessage());
		}
		List result = new ArrayList();
		for (Iterator i = proxies.iterator(); i.hasNext();) {
			Proxy proxy = (Proxy) i.next();
			if (proxy.type() == Proxy.Type.HTTP && proxy.address() instanceof InetSocketAddress) {
				InetSocketAddress address = (InetSocketAddress) proxy.address();
				result.add(new ProxyInfo(address.getHostString(), address.getPort()));
			}
		}
		return (ProxyInfo[]) result.toArray(new ProxyInfo[result.size()]);
	}
}
