import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base of the game canvas: static drawing helpers, resource loading and the readers of the
 * binary frame data. Every helper is static and throws no checked exception, because Scene calls
 * them as BaseCanvas.x(...) and GameCanvas uses them from static methods too.
 */
public abstract class BaseCanvas extends Canvas {

	/** Advance of one wide (CJK) glyph; set by GameCanvas from its font. */
	public static int charWidth = 12;

	/** Height of one text line; set by GameCanvas from its font. */
	public static int lineHeight = 12;

	/** Anchor used by every helper. */
	private static final int TOP_LEFT = Graphics.TOP | Graphics.LEFT;

	/** Available width of a help/about text line: drawn from x=20 to x=300. */
	private static final int TEXT_WIDTH = 280;

	private static final Random rnd = new Random(System.currentTimeMillis());

	public BaseCanvas() {
	}

	// ------------------------------------------------------------------------------------------
	// images

	/** Loads an image from the jar; null when it is missing or broken. */
	public static Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Throwable e) {
			return null;
		}
	}

	/** Draws a whole image with its top left corner at (x, y). A null image is skipped. */
	public static void drawImage(Graphics g, Image img, int x, int y) {
		if (img == null) {
			return;
		}
		g.drawImage(img, x, y, TOP_LEFT);
	}

	/** Draws the source rectangle (sx, sy, w, h) of img at (dx, dy), untransformed. */
	public static void drawRegion(Graphics g, Image img, int sx, int sy, int w, int h, int dx, int dy) {
		drawRegion(g, img, sx, sy, w, h, dx, dy, 0);
	}

	/**
	 * Draws the source rectangle (sx, sy, w, h) of img at (dx, dy) with a Sprite transform code
	 * (0 none, 1 mirror+rot180 = vertical flip, 2 mirror, 3 rot180, ...). The source rectangle is
	 * cut to the image; the caller's clip is left as it is.
	 */
	public static void drawRegion(Graphics g, Image img, int sx, int sy, int w, int h, int dx, int dy, int transform) {
		if (img == null || w <= 0 || h <= 0) {
			return;
		}
		int iw = img.getWidth();
		int ih = img.getHeight();
		if (sx < 0) {
			w += sx;
			if (transform == 0) {
				dx -= sx;
			}
			sx = 0;
		}
		if (sy < 0) {
			h += sy;
			if (transform == 0) {
				dy -= sy;
			}
			sy = 0;
		}
		if (sx + w > iw) {
			w = iw - sx;
		}
		if (sy + h > ih) {
			h = ih - sy;
		}
		if (w <= 0 || h <= 0) {
			return;
		}
		if (transform < 0 || transform > 7) {
			transform = 0;
		}
		try {
			g.drawRegion(img, sx, sy, w, h, transform, dx, dy, TOP_LEFT);
		} catch (RuntimeException e) {
			// a bad rectangle must never stop the game loop
		}
	}

	/** Same result as drawRegion/8: the part (sx, sy, w, h) of img at (dx, dy). */
	public static void drawSprite(Graphics g, Image img, int sx, int sy, int w, int h, int dx, int dy) {
		drawRegion(g, img, sx, sy, w, h, dx, dy, 0);
	}

	// ------------------------------------------------------------------------------------------
	// text

	/** Draws s with its top left corner at (x, y) in the given colour. */
	public static void drawText(String s, Graphics g, int color, int x, int y) {
		if (s == null) {
			return;
		}
		g.setColor(color);
		g.drawString(s, x, y, TOP_LEFT);
	}

	/** Draws len characters of s from off at (x, y) in the current colour. */
	public static void drawSubstring(String s, Graphics g, int off, int len, int x, int y) {
		if (s == null) {
			return;
		}
		int n = s.length();
		if (off < 0) {
			len += off;
			off = 0;
		}
		if (off + len > n) {
			len = n - off;
		}
		if (len <= 0) {
			return;
		}
		g.drawSubstring(s, off, len, x, y, TOP_LEFT);
	}

	/** Approximate width of one character: CJK glyphs take charWidth, others half of it. */
	private static int glyphWidth(char c) {
		int cw = charWidth > 0 ? charWidth : 12;
		return c < 0x2000 ? (cw + 1) >> 1 : cw;
	}

	/**
	 * Splits a help/about text into display lines. It breaks on '\n' and wraps at about 280 px.
	 * "@d" (an '@' and a digit) starts an icon row and is always a line of its own. Empty lines
	 * become " " so that callers may read charAt(0).
	 */
	public static String[] splitText(String text) {
		Vector lines = new Vector();
		if (text == null) {
			text = "";
		}
		int n = text.length();
		int start = 0;
		while (start <= n) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = n;
			}
			String para = text.substring(start, end);
			if (para.length() > 0 && para.charAt(para.length() - 1) == '\r') {
				para = para.substring(0, para.length() - 1);
			}
			// icon rows: "@d" stays whole and on its own line
			while (para.length() >= 2 && para.charAt(0) == '@' && para.charAt(1) >= '0' && para.charAt(1) <= '9') {
				lines.addElement(para.substring(0, 2));
				para = para.substring(2);
				if (para.length() == 0) {
					para = null;
					break;
				}
			}
			if (para != null) {
				if (para.length() == 0) {
					lines.addElement(" ");
				} else {
					int from = 0;
					int len = para.length();
					while (from < len) {
						int w = 0;
						int i = from;
						while (i < len) {
							int gw = glyphWidth(para.charAt(i));
							if (w + gw > TEXT_WIDTH && i > from) {
								break;
							}
							w += gw;
							i++;
						}
						lines.addElement(para.substring(from, i));
						from = i;
					}
				}
			}
			if (end >= n) {
				break;
			}
			start = end + 1;
		}
		// drop trailing blank lines
		while (lines.size() > 1 && " ".equals(lines.elementAt(lines.size() - 1))) {
			lines.removeElementAt(lines.size() - 1);
		}
		String[] out = new String[lines.size()];
		lines.copyInto(out);
		return out;
	}

	// ------------------------------------------------------------------------------------------
	// numbers

	/** Absolute value. */
	public static int mag(int v) {
		return v < 0 ? -v : v;
	}

	/** Uniform random integer in [lo, hi); lo when the range is empty. */
	public static int random(int lo, int hi) {
		if (hi <= lo) {
			return lo;
		}
		return lo + (rnd.nextInt() >>> 1) % (hi - lo);
	}

	/**
	 * Size bucket 0..3 of a road row 0..19 (0 = nearest row = largest sprite), selecting the
	 * sprite scale in the 4-size frame tables.
	 */
	public static int sizeBucket(int row) {
		if (row < 3) {
			return 0;
		}
		if (row < 7) {
			return 1;
		}
		if (row < 12) {
			return 2;
		}
		return 3;
	}

	/** Pointer hit test: x <= px < x+w and y <= py < y+h. */
	public static boolean isInside(int px, int py, int x, int y, int w, int h) {
		return px >= x && px < x + w && py >= y && py < y + h;
	}

	/** Step k of an n-step move from cur toward target; step == steps gives target. */
	public static int approach(int cur, int target, int steps, int step) {
		if (steps <= 0 || step >= steps) {
			return target;
		}
		return cur + (target - cur) * step / steps;
	}

	// ------------------------------------------------------------------------------------------
	// binary data readers (big endian, DataInputStream). A missing or broken file gives an empty
	// array.

	private static DataInputStream open(String path) {
		InputStream is = null;
		try {
			is = BaseCanvas.class.getResourceAsStream(path);
		} catch (Throwable e) {
			is = null;
		}
		return is == null ? null : new DataInputStream(is);
	}

	private static void close(DataInputStream in) {
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	/** Tool effect clips: u16 n, then n x (s16 x, s16 y, s16 w, s16 h). Result [n][4]. */
	public static short[][] readClips(String path) {
		DataInputStream in = open(path);
		if (in == null) {
			return new short[0][];
		}
		try {
			int n = in.readUnsignedShort();
			short[][] out = new short[n][4];
			for (int i = 0; i < n; i++) {
				for (int k = 0; k < 4; k++) {
					out[i][k] = in.readShort();
				}
			}
			return out;
		} catch (Throwable e) {
			return new short[0][];
		} finally {
			close(in);
		}
	}

	/**
	 * Tool effect animations: u8 nAnim; per animation u8 nFrame; per frame u8 nRec and nRec x 4
	 * bytes (clip index, dx, dy, flip). Result [anim][frame] = the frame's 4*nRec bytes.
	 */
	public static byte[][][] readFrameSets(String path) {
		DataInputStream in = open(path);
		if (in == null) {
			return new byte[0][][];
		}
		try {
			int na = in.readUnsignedByte();
			byte[][][] out = new byte[na][][];
			for (int a = 0; a < na; a++) {
				int nf = in.readUnsignedByte();
				out[a] = new byte[nf][];
				for (int f = 0; f < nf; f++) {
					int nr = in.readUnsignedByte();
					out[a][f] = new byte[nr * 4];
					in.readFully(out[a][f]);
				}
			}
			return out;
		} catch (Throwable e) {
			return new byte[0][][];
		} finally {
			close(in);
		}
	}

	/** Skill sheet parts: u16 n, then n x 4 bytes (x, y, w, h; w and h below 128). Result [n][4]. */
	public static byte[][] readSkillParts(String path) {
		DataInputStream in = open(path);
		if (in == null) {
			return new byte[0][];
		}
		try {
			int n = in.readUnsignedShort();
			byte[][] out = new byte[n][4];
			for (int i = 0; i < n; i++) {
				in.readFully(out[i]);
			}
			return out;
		} catch (Throwable e) {
			return new byte[0][];
		} finally {
			close(in);
		}
	}

	/**
	 * Skill animation frames: u16 n; per frame u8 nRec and nRec x 5 bytes (part index, dx, dy,
	 * unused, flip type). Result [frame] = the frame's 5*nRec bytes.
	 */
	public static byte[][] readSkillData(String path) {
		DataInputStream in = open(path);
		if (in == null) {
			return new byte[0][];
		}
		try {
			int n = in.readUnsignedShort();
			byte[][] out = new byte[n][];
			for (int i = 0; i < n; i++) {
				int nr = in.readUnsignedByte();
				out[i] = new byte[nr * 5];
				in.readFully(out[i]);
			}
			return out;
		} catch (Throwable e) {
			return new byte[0][];
		} finally {
			close(in);
		}
	}
}
