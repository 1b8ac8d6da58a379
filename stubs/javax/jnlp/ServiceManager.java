/*
 * Stand-in for javax.jnlp.ServiceManager of Java Web Start, which no registry serves. Only the
 * member the editor calls. There is no Web Start launcher on JDK 17, so no program runs inside a
 * launch and no service is ever available: lookup answers as it does outside a launch.
 */
package javax.jnlp;

public final class ServiceManager {

	private ServiceManager() {
	}

	/**
	 * Looks up the named service; outside a Web Start launch none is available.
	 */
	public static Object lookup(String name) throws UnavailableServiceException {
		throw new UnavailableServiceException("Not launched by Java Web Start: " + name);
	}
}
