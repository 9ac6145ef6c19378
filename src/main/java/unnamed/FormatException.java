/*
 * A checked exception for malformed or unsupported input data.
 */
package unnamed;

public class FormatException extends Exception {
	public FormatException(String message) {
		super(message);
	}
}
