package unnamed;

/**
 * A block of memory that Application._allocBlock fills: type 2 holds ints.
 */
public interface Buffer {
	/**
	 * Application._allocBlock acts only on type 2 and leaves other types unchanged.
	 */
	public int getType();

	public Object getData();

	public void setData(Object data);
}
