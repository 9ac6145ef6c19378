package unnamed;

import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.Desktop;

/**
 * The best scores, highest first, kept in the record store "ScoreBoard": each entry holds a name,
 * a score, a date and a note. The sprite that setup names draws them as a table.
 */
public final class ScoreBoard implements Handler {
	private static final String STORE = "ScoreBoard";
	private static final String[] FIELDS = { "name", "score", "date", "note" };
	private static final int[] ANCHORS = { Graphics.LEFT, Graphics.HCENTER, Graphics.RIGHT };

	public static boolean enabled;

	/**
	 * The list never holds more than size entries.
	 */
	private static int size;
	/** String[] entries in FIELDS order. */
	private static Vector entries = new Vector();
	private static int[] columnFields, widths, alignments;
	private static String[] titles;
	private static String emptyText;

	/**
	 * Keeps the best size entries, starting from those kept before.
	 */
	public static void init(int size) {
		ScoreBoard.size = size;
		entries.removeAllElements();
		String kept = PropertiesFile.readStore(STORE);
		String[] lines = kept == null ? new String[0] : StringUtil.split(kept, '\n');
		// Kept lines are taken in their stored order, which save writes highest first; blank lines
		// are skipped.
		for (int i = 0; i < lines.length && entries.size() < size; i++) {
			if (lines[i].length() != 0) {
				entries.addElement(StringUtil.split(lines[i], '\t'));
			}
		}
		enabled = true;
	}

	/**
	 * True when the score would enter the list: a tie with the last entry of a full list does not.
	 */
	public static boolean qualifies(int score) {
		// With room left any score enters. Otherwise it must beat the last, e.g. a full list
		// ending at 500 takes 501, not 500.
		return entries.size() < size || score > scoreAt(size - 1);
	}

	/**
	 * Enters the score below those of equal or higher score; a null date is today's.
	 */
	public static void save(String name, int score, String date, String note) {
		int at = 0;
		// Stepping past equal scores keeps earlier entries above the new one.
		while (at < entries.size() && scoreAt(at) >= score) {
			at++;
		}
		entries.insertElementAt(new String[] { name, String.valueOf(score), date != null ? date : today(),
				note != null ? note : "" }, at);
		if (entries.size() > size) {
			// Cutting to size drops the lowest entry, which may be the new one.
			entries.setSize(size);
		}
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < entries.size(); i++) {
			String[] entry = (String[]) entries.elementAt(i);
			for (int field = 0; field < entry.length; field++) {
				// Fields joined by tabs and entries by newlines, as init splits them.
				out.append(entry[field]).append(field < entry.length - 1 ? '\t' : '\n');
			}
		}
		try {
			PropertiesFile.writeStore(STORE, out.toString());
		} catch (Exception e) {
			Application.println("Scores not saved: " + e);
		}
	}

	/**
	 * Shows the list in the sprite: a row of titles, then a row for each entry, its columns the
	 * named fields in widths shared out over the sprite's width. Alignments (null: all left) are
	 * 0 left, 1 centre, 2 right; emptyText (or nothing) stands for an empty list.
	 */
	public static void setup(Frame sprite, int columns, String[] fields, String[] titles, int[] widths,
			int[] alignments, String emptyText) {
		columnFields = new int[columns];
		for (int column = 0; column < columns; column++) {
			// A name not in FIELDS stays -1, and its column is drawn empty.
			columnFields[column] = -1;
			for (int field = 0; field < FIELDS.length; field++) {
				if (FIELDS[field].equals(fields[column])) {
					columnFields[column] = field;
				}
			}
		}
		ScoreBoard.titles = titles;
		ScoreBoard.widths = widths;
		ScoreBoard.alignments = alignments;
		ScoreBoard.emptyText = emptyText;
		// The table settings are static, so every ScoreBoard handler draws with the last setup.
		sprite.owner = new ScoreBoard();
	}

	private static int scoreAt(int index) {
		return Integer.parseInt(((String[]) entries.elementAt(index))[1]);
	}

	private static String today() {
		Calendar now = Calendar.getInstance();
		int month = now.get(Calendar.MONTH) + 1;
		int day = now.get(Calendar.DAY_OF_MONTH);
		// Calendar.MONTH counts from 0; month and day are padded to two digits, as year-MM-DD.
		return now.get(Calendar.YEAR) + (month < 10 ? "-0" : "-") + month + (day < 10 ? "-0" : "-") + day;
	}

	/**
	 * Draws the sprite, then the table over it.
	 */
	public boolean handle(Frame sprite, Object target, boolean prerender, int x, int y, float time, boolean zoom) {
		sprite.draw(target, prerender, x, y, time, zoom);
		Graphics g = (Graphics) target;
		Font font = FontCache.get(sprite.textSize, sprite.textStyle);
		g.setFont(font);
		g.setColor(sprite.textColor);
		// Titles take row 0 and entry i row i + 1, each font height plus a scaled 4 apart.
		int rowHeight = font.getHeight() + Desktop.scale(4);
		for (int column = 0; column < columnFields.length; column++) {
			drawCell(g, titles[column], column, x, y, sprite.width);
		}
		if (entries.size() == 0 && emptyText != null) {
			g.drawString(emptyText, x + (sprite.width >> 1), y + rowHeight, Graphics.TOP | Graphics.HCENTER);
		}
		for (int row = 0; row < entries.size(); row++) {
			String[] entry = (String[]) entries.elementAt(row);
			for (int column = 0; column < columnFields.length; column++) {
				int field = columnFields[column];
				// a kept line loses an empty last field
				drawCell(g, field != -1 && field < entry.length ? entry[field] : "", column, x,
						y + (row + 1) * rowHeight, sprite.width);
			}
		}
		return true;
	}

	private static void drawCell(Graphics g, String text, int column, int left, int top, int width) {
		// Widths are shares, e.g. widths {2, 1, 1} on 200 pixels put column 1 at 100, 50 wide,
		// less padding.
		int before = 0, total = 0;
		for (int i = 0; i < widths.length; i++) {
			before += i < column ? widths[i] : 0;
			total += widths[i];
		}
		int padding = Desktop.scale(2);
		int cellLeft = left + width * before / total + padding;
		int cellWidth = width * widths[column] / total - 2 * padding;
		int alignment = alignments == null ? 0 : alignments[column];
		// Alignment 0, 1, 2 moves x by none, half or all of the cell width to match its anchor.
		g.drawString(text, cellLeft + cellWidth * alignment / 2, top, Graphics.TOP | ANCHORS[alignment]);
	}
}
