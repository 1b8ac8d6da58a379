/*
 * Stand-in for the static slot that the maker added to its own build of the Slide WebDAV library (no release
 * has it): a holds the program's shared HttpClient. As a WebdavResource of slide-webdavlib 2.1 it makes its
 * WebDAV requests, and those of its child resources, on that client rather than on a client of its own.
 * The shared client's state must be a WebdavState.
 */
package org.apache.b.a;

import java.io.IOException;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpURL;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.webdav.lib.WebdavResource;

public class g extends WebdavResource {

	/**
	 * The shared client; without one a resource makes its own, as WebdavResource does.
	 */
	public static HttpClient a;

	public g(HttpURL httpURL) throws HttpException, IOException {
		super(httpURL);
	}

	public g(HttpURL httpURL, Credentials credentials, int action, int depth) throws HttpException, IOException {
		super(httpURL, credentials, action, depth);
	}

	protected g(HttpClient client) {
		super(client);
	}

	protected WebdavResource createWebdavResource(HttpClient client) {
		return new g(client);
	}

	public HttpClient getSessionInstance(HttpURL httpURL, boolean reset) throws IOException {
		if (a == null) {
			return super.getSessionInstance(httpURL, reset);
		}
		if (reset || client == null) {
			client = a;
			client.getHostConfiguration().setHost(httpURL);
			String userName = httpURL.getUser();
			if (hostCredentials == null && userName != null && userName.length() > 0) {
				hostCredentials = new UsernamePasswordCredentials(userName, httpURL.getPassword());
			}
			if (hostCredentials != null) {
				client.getState().setCredentials(null, httpURL.getHost(), hostCredentials);
			}
		}
		return client;
	}

	/**
	 * The shared client's connections stay open for the rest of the program.
	 */
	public void closeSession() throws IOException {
		if (client == a) {
			client = null;
		} else {
			super.closeSession();
		}
	}
}
