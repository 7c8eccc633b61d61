package javax.microedition.media.control;

import javax.microedition.media.Control;

/**
 * Stand-in for MMAPI's VolumeControl, with the member the app calls: the level is 0-100.
 */
public interface VolumeControl extends Control
{
	int setLevel(int level);
}
