/*
 * Stand-in for the HttpClient of the maker's own build of commons-httpclient, which ran a proxy hook
 * (org.apache.commons.a.c.a_2) for each request. The requests are made by commons-httpclient 2.0.2.
 */
package org.apache.commons.a;

import java.io.IOException;

import org.apache.commons.a.c.a_2;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpState;

public class e_2 extends HttpClient {

	private a_2 proxyHook;

	public e_2(HttpConnectionManager connectionManager) {
		super(connectionManager);
	}

	/**
	 * Installs the hook that sets the proxy of each request.
	 */
	public void a(a_2 proxyHook) {
		this.proxyHook = proxyHook;
	}

	/**
	 * executeMethod(HttpMethod) and executeMethod(HostConfiguration, HttpMethod) both come here, with the
	 * method's own host configuration or else the client's.
	 */
	public int executeMethod(HostConfiguration hostConfiguration, HttpMethod method, HttpState state)
		throws IOException, HttpException
	{
		if (proxyHook != null && hostConfiguration != null && hostConfiguration.isHostSet()) {
			if (hostConfiguration == getHostConfiguration()) {
				// The client's own configuration serves every request: the proxy goes on a copy.
				hostConfiguration = new HostConfiguration(hostConfiguration);
			}
			proxyHook.a(hostConfiguration);
		}
		return super.executeMethod(hostConfiguration, method, state);
	}
}
