package unnamed;

public interface Handler {
	public boolean handle(Frame f, Object data, boolean immed, int id,
			int type, float time, boolean loopDone); 
}
