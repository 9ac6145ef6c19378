/*
 * Callback taking a frame, target, position, time and render flags; returns boolean.
 */
package unnamed;

public interface Handler {
	public boolean handle(Frame sprite, Object target, boolean prerender, int x,
			int y, float time, boolean zoom); 
}
