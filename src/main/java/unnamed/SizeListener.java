/*
 * Callback receiving either two or three integer values.
 */
package unnamed;

public interface SizeListener {
	void onPair(int width, int height);
	void onTriple(int x, int y, int z);
}
