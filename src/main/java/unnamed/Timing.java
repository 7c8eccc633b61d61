/*
 * Holds one shared frame delay in milliseconds, which the canvas animation loop sets.
 */
package unnamed;

public final class Timing
{
	public static int delay;

	static {
		Timing.delay = 140;
	}
}
