/*
 * Prompts for HTTP credentials through a single shared instance. For each request it first looks
 * up what the HttpClient state already holds for the realm. It then hands those back, returns null
 * at once for realms the user already cancelled, or shows an AuthDialog on the Swing event thread
 * and returns what was typed. Results pass from the dialog runnable back to the caller through
 * static fields, so the synchronized authenticate method on the one instance keeps concurrent
 * callers from overwriting each other's values.
 */
package com.lorvoria.editlive.java2.http;

import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;
import java.util.Set;

import javax.swing.SwingUtilities;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AuthManager {
	
	private static final Log logger = LogFactory.getLog("com.lorvoria.editlive.java2.http");
		
	private static AuthManager instance = new AuthManager();
	
	private static NTCredentials credentials;
	private static UsernamePasswordCredentials storedCredentials;
	/**
	 * Realms whose prompt was cancelled; nothing in this class removes entries, so later calls for
	 * such a realm return null without prompting.
	 */
	private static Set failedRealms = new HashSet();
	
	private AuthManager() { } 
	
	public static AuthManager getInstance() {
		
		return instance;
		
	}
	
	/**
	 * Same as the full overload, with a null host.
	 */
	public Credentials authenticate(String p_realm, Credentials currentCredentials, boolean ntlm, boolean proxy, String msg, HttpClient client) {
		
		return authenticate(p_realm, null, currentCredentials, ntlm, proxy, msg, client);
	}
	
	public synchronized Credentials authenticate(String p_realm, String host, Credentials currentCredentials, boolean ntlm, boolean proxy, String msg, HttpClient client) {
		
		final String realm = p_realm;
		
		logger.debug("Realm: "+realm);
		storedCredentials = (UsernamePasswordCredentials)client.getState().getCredentials(realm, host);
		// For proxy challenges the proxy entry replaces the server lookup above.
		if (proxy) {
			storedCredentials = (UsernamePasswordCredentials)client.getState().getProxyCredentials(realm);
		}

		// A reference comparison: if the state holds a different object from the one the caller
		// just used, that object is returned for the caller to try. When both are the same object,
		// or both null, the user is asked.
		if (currentCredentials != storedCredentials) {
			return storedCredentials;
		}
		
		// fail faster, don't cause repeated dialogs upon failure
		if (failedRealms.contains(realm)) {
			return null;
		}
		
		final String message = msg;
		final boolean isNTLM = ntlm;
		credentials = null;
		
		// Must show the dialog synchronously
		try {			
			Runnable dialogRunnable = new Runnable() {
				
				public void run() {
					AuthDialog loginDialog = new AuthDialog(null, message, realm);

					if (storedCredentials != null) {
						String username = storedCredentials.getUserName();
						String password = storedCredentials.getPassword();
						String domain = "";
						if (storedCredentials instanceof NTCredentials) {
							domain = ((NTCredentials) storedCredentials).getDomain();
						}
						
						loginDialog.setContents(username, password, domain);
					}
						
					logger.debug("Showing dialog.");
					loginDialog.showDialog(isNTLM);
					logger.debug("Returned.");
					
					if (loginDialog.okay()) {
						// Always builds NTCredentials, with the realm passed as the host argument.
						credentials = new NTCredentials(loginDialog.getUsername(), loginDialog.getPassword(), realm, loginDialog.getDomain());
					} else {
						failedRealms.add(realm);
						credentials = null;
					}
					
				}
				
			};
			// invokeAndWait cannot be called from the event thread itself, so in that case the
			// runnable runs directly.
			if(SwingUtilities.isEventDispatchThread())
			{				
				dialogRunnable.run();
			}
			else
			{
				SwingUtilities.invokeAndWait(dialogRunnable);
			}
		} catch (InterruptedException ie) {
			//ignore, two dialogs will just pop up
			logger.debug("Interrupted while waiting for user input.  Multiple auth dialogs may be shown.");
		} catch (InvocationTargetException ex) {
			logger.error("Exception thrown when prompting user for authentication.", ex);
		}
		
		// Null unless the dialog was accepted before this point.
		return credentials;
	}

}
