/*
 * Stand-in for javax.jnlp.UnavailableServiceException of Java Web Start, which no registry serves.
 */
package javax.jnlp;

public class UnavailableServiceException extends Exception {

	public UnavailableServiceException(String message) {
		super(message);
	}
}
