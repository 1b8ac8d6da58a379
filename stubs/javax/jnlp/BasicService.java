/*
 * Stand-in for javax.jnlp.BasicService of Java Web Start, which no registry serves. Only the
 * member the editor calls.
 */
package javax.jnlp;

import java.net.URL;

public interface BasicService {

	/**
	 * The codebase of the application launched through Web Start.
	 */
	URL getCodeBase();
}
