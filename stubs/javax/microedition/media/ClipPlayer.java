/*
 * Plays its stream on a Java Sound Clip. realize decodes the stream to 16-bit signed little-endian
 * PCM, prefetch opens the clip, and the clip stopping while the player is started reports
 * END_OF_MEDIA.
 */
package javax.microedition.media;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.control.VolumeControl;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;

/**
 * Part of the MMAPI stand-in: a player that decodes its stream (MP3 through mp3spi) to PCM and
 * plays it on a Java Sound Clip; it is its own VolumeControl.
 */
final class ClipPlayer implements Player, VolumeControl, LineListener
{
	private final InputStream stream;
	private final Vector listeners = new Vector();
	private AudioInputStream audio;
	private Clip clip;
	private int loopCount = 1;
	private int state = Player.UNREALIZED;

	ClipPlayer(final InputStream stream) {
		this.stream = stream;
	}

	public void realize() throws MediaException {
		try {
			final AudioInputStream coded = AudioSystem
					.getAudioInputStream(new BufferedInputStream(this.stream));
			final AudioFormat format = coded.getFormat();
			this.audio = AudioSystem.getAudioInputStream(new AudioFormat(
					format.getSampleRate(), 16, format.getChannels(), true, false), coded);
		} catch (final Exception e) {
			throw new MediaException(e.toString());
		}
		this.state = Player.REALIZED;
	}

	public void prefetch() throws MediaException {
		try {
			this.clip = AudioSystem.getClip();
			this.clip.open(this.audio);
		} catch (final Exception e) {
			throw new MediaException(e.toString());
		}
		this.clip.addLineListener(this);
		this.state = Player.PREFETCHED;
	}

	/**
	 * MMAPI realizes and prefetches the player itself on start; this stub needs prefetch to have
	 * been called first.
	 */
	public void start() throws MediaException {
		// A player at the end of its media starts again from the beginning.
		if (this.clip.getFramePosition() >= this.clip.getFrameLength()) {
			this.clip.setFramePosition(0);
		}
		this.state = Player.STARTED;
		this.clip.loop(this.loopCount < 0 ? Clip.LOOP_CONTINUOUSLY : this.loopCount - 1);
	}

	public void stop() throws MediaException {
		this.state = Player.PREFETCHED;
		this.clip.stop();
	}

	public void close() {
		this.state = Player.CLOSED;
		this.clip.close();
	}

	public void setLoopCount(final int count) {
		this.loopCount = count;
	}

	public int getState() {
		return this.state;
	}

	public Control getControl(final String type) {
		return type.endsWith("VolumeControl") ? this : null;
	}

	public void addPlayerListener(final PlayerListener listener) {
		this.listeners.addElement(listener);
	}

	/**
	 * Returns the level unclamped, unlike MMAPI, which clamps it to 0-100.
	 */
	public int setLevel(final int level) {
		final FloatControl gain = (FloatControl) this.clip
				.getControl(FloatControl.Type.MASTER_GAIN);
		gain.setValue(Math.max(gain.getMinimum(), (float) (20 * Math.log10(level / 100.0))));
		return level;
	}

	/**
	 * The clip stopping by itself while started is the end of the media.
	 */
	public void update(final LineEvent event) {
		if (event.getType() == LineEvent.Type.STOP && this.state == Player.STARTED) {
			this.state = Player.PREFETCHED;
			for (int i = 0; i < this.listeners.size(); ++i) {
				((PlayerListener) this.listeners.elementAt(i)).playerUpdate(this,
						PlayerListener.END_OF_MEDIA, Long.valueOf(this.clip.getMicrosecondPosition()));
			}
		}
	}
}
