/*
 * Checked exception with a message; the finder throws it on an unreadable dot graph.
 */
package unnamed;

public class GraphLoadException extends Exception {

	public GraphLoadException(String message) {
		super(message);
	}
}
