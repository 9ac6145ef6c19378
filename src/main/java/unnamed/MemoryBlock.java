/*
 * A block with an id, a size and a data object. allocate records the size and asks Application to
 * allocate. free asks it to release only when data is set, then clears data. getType always
 * returns 2.
 */
package unnamed;

import com.dorrenix.minifc.miniawt.Application;

public final class MemoryBlock implements Buffer {
	public int id;
	private int kind = 2;
	private int size;
	public Object data;

	public MemoryBlock(int seed) {
	}

	public final void allocate(int bytes) {
		size = bytes;
		Application._allocBlock(this, size, false);
	}

	public final void free() {
		if (data != null) {
			Application._freeBlock(this);
			data = null;
		}
	}

	public final int getType() {
		return kind;
	}

	public final Object getData() {
		return data;
	}

	public final void setData(Object value) {
		data = value;
	}

	public final int getId() {
		return id;
	}

	public final void setId(int newId) {
		id = newId;
	}

	public final int getSize() {
		return size;
	}

	public final void setSize(int bytes) {
		size = bytes;
	}
}
