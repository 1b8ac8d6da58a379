/*
 * Stand-in for the proxy entry of the Java 1.3 browser plug-in (sun.plugin.protocol), which no JDK or
 * registry serves.
 */
package sun.plugin.protocol;

public class ProxyInfo {

	private String proxy;
	private int port;

	public ProxyInfo(String proxy, int port) {
		this.proxy = proxy;
		this.port = port;
	}

	public String getProxy() {
		return proxy;
	}

	public int getPort() {
		return port;
	}
}
