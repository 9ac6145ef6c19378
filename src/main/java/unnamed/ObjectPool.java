/*
 * Hands out instances of one class, moving each from a free list to a used list. When the free
 * list is empty it first reclaims used objects whose Poolable isIdle reports true, then creates
 * more by reflection.
 */
package unnamed;

public class ObjectPool {

	private FrameList freeObjs;
	private FrameList usedObjs;

	private Class objClass;
	private int poolSize;

	/**
	 * Creates a new <code>ObjectPool</code> instance.
	 */
	public ObjectPool(Class objClass, int initialSize) {
		this.objClass = objClass;
		this.poolSize = initialSize;
		this.freeObjs = new FrameList(this.poolSize, 50, "ObjPool.freeObjs");
		this.usedObjs = new FrameList(this.poolSize, 50, "ObjPool.usedObjs");
		preallocate(poolSize);
	}

	public final Object acquire() {
		if (freeObjs.size == 0) {
			// reclaim used objects that have gone idle
			for (int i = usedObjs.size - 1; i >= 0; i--) {
				Poolable p;
				// Objects in the pool must implement Poolable or this cast fails.
				if ((p = (Poolable) usedObjs.get(i)).isIdle()) {
					usedObjs.remove(i);
					freeObjs.add(p);
					p.onReleased();
				}
			}
		}
		if (freeObjs.size == 0) {
			// Grows by half the initial size, at least one: 10 gives 5, 1 gives 1.
			preallocate(Math.max(poolSize >> 1, 1));
		}
		int lastIdx;
		Object obj = freeObjs.get(lastIdx = (freeObjs.size - 1));
		freeObjs.remove(lastIdx);
		usedObjs.add(obj);
		return obj;
	}

	private void preallocate(int numObjs) {
		try {
			for (int i = 0; i < numObjs; i++) {
				// objClass needs an accessible no-argument constructor.
				freeObjs.add(objClass.newInstance());
			}
		} catch (IllegalAccessException eax) {
			eax.printStackTrace();
		} catch (InstantiationException einst) {
			einst.printStackTrace();
		}
	}

	public ObjectPool() {
	}
}
