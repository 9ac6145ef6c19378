package unnamed;

/**
 * The event handler that a scene carries; it knows the scene it belongs to.
 */
public class WidgetListener {
	public Scene owner;

	/**
	 * The scene that carries this handler is kept as given; null is not checked here.
	 */
	public WidgetListener(Scene owner) {
		this.owner = owner;
	}
}
