/*
 * Stand-in for the default proxy handler of the Java 1.3 browser plug-in (sun.plugin.protocol), which no JDK
 * or registry serves. It hands on to java.net.ProxySelector through com.sun.java.browser.net.ProxyService.
 */
package sun.plugin.protocol;

import java.io.IOException;
import java.net.URL;

import com.sun.java.browser.net.ProxyService;

public class PluginProxyHandler implements ProxyHandler {

	private static PluginProxyHandler defaultHandler = new PluginProxyHandler();

	public static ProxyHandler getDefaultProxyHandler() {
		return defaultHandler;
	}

	public ProxyInfo getProxyInfo(URL url) {
		try {
			com.sun.java.browser.net.ProxyInfo[] proxies = ProxyService.getProxyInfo(url);
			if (proxies.length > 0) {
				return new ProxyInfo(proxies[0].getHost(), proxies[0].getPort());
			}
		} catch (IOException e) {
			// Treated as reached directly.
		}
		return null;
	}
}
