/*
 * Plays one MP3 resource at a time through a single MMAPI player; load replaces that player and
 * play starts it.
 */
package Midlet;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements PlayerListener
{
	private Player player;
	private InputStream stream;

	public SoundPlayer(final String path) {
		this.load(path);
	}

	/**
	 * Stops and closes any previous player first, so only one is held, and if creation then fails
	 * the player stays null. The new player is realized and prefetched, plays once, and its volume
	 * is set to 60 on the 0 to 100 scale.
	 */
	public final void load(final String path) {
		try {
			if (this.player != null) {
				this.player.stop();
				this.player.close();
				this.player = null;
			}
			this.stream = this.getClass().getResourceAsStream(path);
			(this.player = Manager.createPlayer(this.stream, "audio/mpeg"))
					.realize();
			this.player.setLoopCount(1);
			this.player.prefetch();
			final VolumeControl vc = (VolumeControl) this.player
					.getControl("VolumeControl");
			vc.setLevel(60);
			this.player.addPlayerListener(this);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (MediaException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A player that is still running is stopped before start is called again.
	 */
	public final void play() {
		try {
			// Any exception, including a null player after a failed load, is swallowed.
			if (this.player.getState() == Player.STARTED) {
				this.player.stop();
			}
			this.player.start();
		} catch (Exception ex) {
		}
	}

	public final void playerUpdate(final Player player,
			final String message, final Object obj) {
		if (message.equals(PlayerListener.END_OF_MEDIA)) {
		}
	}
}
