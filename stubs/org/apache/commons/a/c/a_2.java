/*
 * Stand-in for the per-request proxy hook that the maker added to its own build of commons-httpclient (no
 * release has it). It is installed with org.apache.commons.a.e_2.a(hook).
 */
package org.apache.commons.a.c;

import org.apache.commons.httpclient.HostConfiguration;

public interface a_2 {

	/**
	 * Called with the host configuration of each request before it is sent, to set its proxy.
	 */
	void a(HostConfiguration hostConfiguration);
}
