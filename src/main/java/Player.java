import java.io.InputStream;

/**
 * Music wrapper (not javax.microedition.media.Player). It plays /res/sound/N.mid, where N is the
 * music id given to load: 0 title/demo, 1 menu, 2 other screens, 3 race. A missing file, or a
 * phone without MIDI, leaves it silent; no method throws.
 */
public class Player {

	/** Music id currently loaded, -1 for none. GameCanvas sets it to -1 after creation. */
	public int musicId = -1;

	private javax.microedition.media.Player midi = null;

	private int volume = 6;

	public Player() {
	}

	/**
	 * Loads music id soundId (b is the same id in every call and is ignored). A negative id or a
	 * missing file loads nothing.
	 */
	public void load(int soundId, int b) {
		close();
		musicId = soundId;
		if (soundId < 0) {
			return;
		}
		InputStream is = null;
		try {
			is = Player.class.getResourceAsStream("/res/sound/" + soundId + ".mid");
			if (is == null) {
				return;
			}
			midi = javax.microedition.media.Manager.createPlayer(is, "audio/midi");
			midi.realize();
		} catch (Throwable e) {
			release();
		}
	}

	/** Volume 0..10 (GameCanvas passes 6). */
	public void setVolume(int level) {
		if (level < 0) {
			level = 0;
		}
		if (level > 10) {
			level = 10;
		}
		volume = level;
		applyVolume();
	}

	/** Starts the music; loops = -1 repeats for ever. */
	public void play(int loops) {
		if (midi == null) {
			return;
		}
		try {
			if (loops == 0) {
				loops = 1;
			}
			if (midi.getState() != javax.microedition.media.Player.STARTED) {
				midi.setLoopCount(loops);
				applyVolume();
				midi.start();
			}
		} catch (Throwable e) {
			release();
		}
	}

	/** Stops the music (on hideNotify and when music is switched off). */
	public void stopMusic() {
		if (midi == null) {
			return;
		}
		try {
			if (midi.getState() == javax.microedition.media.Player.STARTED) {
				midi.stop();
			}
		} catch (Throwable e) {
			release();
		}
	}

	/** Stops and frees the music. */
	public void close() {
		if (midi != null) {
			try {
				midi.stop();
			} catch (Throwable e) {
			}
		}
		release();
	}

	private void release() {
		if (midi != null) {
			try {
				midi.close();
			} catch (Throwable e) {
			}
		}
		midi = null;
	}

	private void applyVolume() {
		if (midi == null) {
			return;
		}
		try {
			javax.microedition.media.Control c = midi.getControl("VolumeControl");
			if (c instanceof javax.microedition.media.control.VolumeControl) {
				((javax.microedition.media.control.VolumeControl) c).setLevel(volume * 10);
			}
		} catch (Throwable e) {
		}
	}
}
