/*
 * Wraps one media Player loaded from resource "/a" + id, as MIDI below 100 and as WAV otherwise.
 * The static activePlayer is stopped before any other sound starts. currentMusic remembers the
 * looping track so that resumeMusic can restart it. A volume of 0 blocks playback.
 */
import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer {

	private static Player activePlayer;

	public static int volume = 30;

	private Player player;
	public static MusicPlayer currentMusic = null;

	public MusicPlayer(int id) {
		try {
			DataInputStream dataInputStream = new DataInputStream("".getClass()
					.getResourceAsStream(new StringBuffer().append("/a").append(id).toString()));
			if (id < 100) {
				this.player = Manager.createPlayer(dataInputStream, "audio/midi");
			} else {
				this.player = Manager.createPlayer(dataInputStream, "audio/x-wav");
			}
			this.player.realize();
			this.player.prefetch();
			VolumeControl volumeControl;
			if ((volumeControl = (VolumeControl) this.player.getControl("VolumeControl")) != null) {
				volumeControl.setLevel(30);
			}
		} catch (Exception ex) {
			this.player = null;
		}
	}

	public static void resumeMusic() {
		if (currentMusic != null) {
			currentMusic.playLoop();
		}
	}

	public static void stopMusic() {
		if (activePlayer == null) {
			return;
		}
		try {
			currentMusic = null;
			activePlayer.stop();
		} catch (Exception ex) {
		}
		activePlayer = null;
	}

	/**
	 * Returns false for a player that failed to load; stopMusic also clears currentMusic, so a
	 * sound played with playOnce ends any pending resume.
	 */
	private boolean stopPrevious() {
		if (this.player == null) {
			return false;
		}
		if (volume <= 0) {
			return false;
		}
		stopMusic();
		return true;
	}

	public final void playLoop() {
		if (volume == 0) {
			return;
		}
		if (!stopPrevious()) {
			return;
		}
		try {
			currentMusic = this;
			this.player.setLoopCount(10000);
			this.player.start();
			activePlayer = this.player;
		} catch (Exception ex) {
		}
	}

	public final void playOnce() {
		if (volume == 0) {
			return;
		}
		if (!stopPrevious()) {
			return;
		}
		try {
			this.player.setLoopCount(1);
			this.player.start();
			activePlayer = this.player;
		} catch (Exception ex) {
		}
	}
}
