package unnamed;

import java.util.Hashtable;

/**
 * A Hashtable of objects; TextBuffer keys match by content.
 */
public class ObjectHashtable extends Hashtable {
	public ObjectHashtable() {
		super();
	}

	/**
	 * The capacity is only the table's first size; it grows as needed.
	 */
	public ObjectHashtable(int capacity) {
		super(capacity);
	}
}
