/*
 * Checked exception type that carries only a text message for its callers.
 */
package unnamed;

public class AnalysisTimeoutException extends Exception {

	public AnalysisTimeoutException(String message) {
		super(message);
	}
}
