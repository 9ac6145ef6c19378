/*
 * An object list backed by an array that grows by a percentage when full. Removal shifts later
 * items down and keeps order; find assumes every item is an Element.
 */
package unnamed;

/**
 * A growable list of objects (sprites, scenes, keys, frames).
 */
public class FrameList {
	public int size;
	private Object[] items;
	private int initialCapacity;
	private int growthPercent = 50;
	public String name;

	public FrameList() {
		this(16, 50, null);
	}

	public FrameList(int capacity) {
		this(capacity, 50, null);
	}

	public FrameList(int capacity, String name) {
		this(capacity, 50, name);
	}

	public FrameList(int capacity, int growthPercent, String name) {
		initialCapacity = Math.max(capacity, 1);
		this.growthPercent = Math.max(growthPercent, 1);
		this.name = name;
		items = new Object[initialCapacity];
	}

	public final void add(Object item) {
		if (size == items.length) {
			// The array grows by growthPercent of its size, at least by one: 16 items at 50
			// percent grow to 24.
			Object[] grown = new Object[size + Math.max(1, size * growthPercent / 100)];
			System.arraycopy(items, 0, grown, 0, size);
			items = grown;
		}
		items[size++] = item;
	}

	public final void insert(Object item, int index) {
		// Appends first to make room, then shifts the items from index on up by one. The index
		// must lie between 0 and the old size.
		add(item);
		System.arraycopy(items, index, items, index + 1, size - 1 - index);
		items[index] = item;
	}

	public final Object get(int index) {
		return items[index];
	}

	public final int indexOf(Object item) {
		for (int i = 0; i < size; i++) {
			// Compares identity, not equals.
			if (items[i] == item) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The first element whose name is the given one, or null.
	 */
	public final Element find(String elementName) {
		for (int i = 0; i < size; i++) {
			Element e = (Element) items[i];
			if (e.name.contentEquals(elementName)) {
				return e;
			}
		}
		return null;
	}

	public final void remove(int index) {
		System.arraycopy(items, index + 1, items, index, size - index - 1);
		// The freed last slot is nulled so the list holds no stale reference.
		items[--size] = null;
	}

	public final void clear() {
		for (int i = 0; i < size; i++) {
			// Keeps the current array, however large it has grown.
			items[i] = null;
		}
		size = 0;
	}

	/**
	 * Empties the list and gives back its storage.
	 */
	public final void removeAll() {
		size = 0;
		// Replaces the array with a new one of the capacity given at construction.
		items = new Object[initialCapacity];
	}
}
