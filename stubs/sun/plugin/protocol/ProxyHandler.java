/*
 * Stand-in for the proxy handler of the Java 1.3 browser plug-in (sun.plugin.protocol), which no JDK or
 * registry serves.
 */
package sun.plugin.protocol;

import java.net.URL;

public interface ProxyHandler {

	/**
	 * The proxy to use for the URL, or null when it is reached directly.
	 */
	ProxyInfo getProxyInfo(URL url);
}
