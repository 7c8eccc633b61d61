package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for MMAPI's Manager: the emulator's own copy gives players with no VolumeControl, so
 * players here play through Java Sound.
 */
public final class Manager
{
	public static Player createPlayer(final InputStream stream, final String type)
			throws IOException, MediaException {
		return new ClipPlayer(stream);
	}
}
