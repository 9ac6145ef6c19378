/*
 * An ImageInfo subtype that adds no fields or behaviour of its own.
 */
package unnamed;

public class ExtendedImageInfo extends ImageInfo {
	public ExtendedImageInfo() {
	}
}
