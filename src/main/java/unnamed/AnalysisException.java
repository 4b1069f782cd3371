/*
 * Checked exception with a message; ShellUtils.execute throws it on non-zero exit.
 */
package unnamed;

public class AnalysisException extends Exception {

	public AnalysisException(String message) {
		super(message);
	}
}
