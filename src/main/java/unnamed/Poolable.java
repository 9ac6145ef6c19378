package unnamed;

/**
 * An object an ObjectPool hands out again once it is idle.
 */
public interface Poolable {
	/**
	 * While false the object is in use and must not be handed out.
	 */
	public boolean isIdle();

	public void onReleased();
}
