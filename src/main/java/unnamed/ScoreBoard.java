package unnamed;

public final class ScoreBoard {
	public static boolean enabled;

	public static void init(int size) {
	}

	public static boolean qualifies(int score) {
		return false;
	}

	public static void save(String name, int score, String date, String note) {
	}

	public static void setup(Frame sprite, int columns, String[] fields, String[] titles, int[] widths,
			int[] alignments, String emptyText) {
	}
}
