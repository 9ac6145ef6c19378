package unnamed;

public final class InputPad {
	public static AppListener app;

	public static void setup(String base, int color, String padImage, String buttonImage, String bigButtonImage) {
	}

	public static void showInput(SceneCanvas canvas, String code, Frame sprite, String text, String title,
			int maxLength, boolean allowEmpty) {
	}
}
