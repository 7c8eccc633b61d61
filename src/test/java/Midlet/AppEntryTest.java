/*
 * Launches the app headless before each test, waits until its display shows a MascotCanvas, then
 * drives that canvas and reads its private fields by reflection. Key and pointer events are queued
 * with callSerially so they run on the host's event thread, and a latch holds the test thread
 * until each one has run. Checks that depend on timing poll a field until it matches and fail
 * after BOUND. The canvas's player field holds a SoundPlayer, whose own player field is the MMAPI
 * Player that the tests inspect.
 */
package Midlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import unnamed.ImageLoader;

/**
 * Starts the app as the host does, a fresh MIDlet for each test, and drives its canvas.
 */
public class AppEntryTest
{
	/**
	 * Limit in milliseconds (30 seconds) for the launch loop, for await and for each host event.
	 */
	private static final long BOUND = 30000;

	private MIDlet midlet;
	private MascotCanvas canvas;

	@Before
	public void start() throws Exception {
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
				"Midlet.AppEntry" });
		final long end = System.currentTimeMillis() + BOUND;
		// The current MIDlet is read again on each pass because the start() call in the exit test
		// must pick up the relaunched one. On timeout, canvas is left null or the cast below
		// throws.
		do {
			Thread.sleep(10);
			this.midlet = MIDletBridge.getCurrentMIDlet();
		} while (!(Display.getDisplay(this.midlet).getCurrent() instanceof MascotCanvas)
				&& System.currentTimeMillis() < end);
		this.canvas = (MascotCanvas) Display.getDisplay(this.midlet).getCurrent();
	}

	private static Field field(final Object owner, final String name) throws Exception {
		// Looks only at fields declared on the runtime class, so a field inherited from a
		// superclass throws NoSuchFieldException.
		final Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	private static Object get(final Object owner, final String name) throws Exception {
		return field(owner, name).get(owner);
	}

	private Object get(final String name) throws Exception {
		return get(this.canvas, name);
	}

	private void set(final String name, final Object value) throws Exception {
		field(this.canvas, name).set(this.canvas, value);
	}

	private byte state() throws Exception {
		// The canvas keeps its state as a boxed Byte; assertEquals against an int literal widens
		// the unwrapped byte.
		return ((Byte) this.get("state")).byteValue();
	}

	private Player player() throws Exception {
		return (Player) get(this.get("player"), "player");
	}

	/** Polls until the canvas field holds the value, or fails after a generous bound. */
	private void await(final String name, final Object value) throws Exception {
		final long end = System.currentTimeMillis() + BOUND;
		// Uses equals because the field comes back boxed, so value must have the field's own type:
		// Byte.valueOf((byte) 3) matches, but Integer 3 never does and the loop fails after BOUND.
		while (!value.equals(this.get(name))) {
			assertTrue(name + " never became " + value, System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	/** Waits until the state is set and its first tick has passed, so that setState is done. */
	private void awaitState(final int state) throws Exception {
		this.await("state", Byte.valueOf((byte) state));
		// State is awaited before frame because a check on frame alone could match frame 1 of the
		// animation that came before.
		this.await("frame", Byte.valueOf((byte) 1));
	}

	/** Runs on the host's event thread, as its key and pointer events do, and waits for it. */
	private void host(final Runnable event) throws Exception {
		final CountDownLatch done = new CountDownLatch(1);
		// If the event throws, countDown is skipped and the assert below fails after BOUND.
		Display.getDisplay(this.midlet).callSerially(() -> {
			event.run();
			done.countDown();
		});
		assertTrue(done.await(BOUND, TimeUnit.MILLISECONDS));
	}

	private void press(final int key) throws Exception {
		this.host(() -> this.canvas.keyPressed(key));
	}

	private void drag(final int x, final int y) throws Exception {
		this.host(() -> this.canvas.pointerDragged(x, y));
	}

	@Test
	public void startShowsIdleAnimationAndCursor() throws Exception {
		assertEquals(2, this.state());
		assertEquals(4, ((Image[]) this.get("frames")).length);
		assertNotNull(this.get("background"));
		assertNotNull(this.get("focusImage"));
		assertEquals(Byte.valueOf((byte) 4), this.get("selection"));
		assertEquals(266, this.get("cursorX"));
		assertEquals(4, this.get("cursorY"));
		// The idle frames loop: frame 3 wraps to 0.
		this.await("frame", Byte.valueOf((byte) 3));
		this.await("frame", Byte.valueOf((byte) 0));
		assertEquals(2, this.state());
	}

	@Test
	public void idleSwitchesToState3WithSoundAndBack() throws Exception {
		this.awaitState(3);
		assertEquals(12, ((Image[]) this.get("frames")).length);
		assertEquals(Player.STARTED, this.player().getState());
		this.awaitState(2);
		// The canvas thread lives on.
		this.await("frame", Byte.valueOf((byte) 3));
	}

	@Test
	public void numberKeysPlayAnimationsOnlyWhenReady() throws Exception {
		final int[] keys = { Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_NUM4,
				Canvas.KEY_NUM5, Canvas.KEY_NUM6 };
		// states[i] is the state that keys[i] must start: KEY_NUM1 gives 4, KEY_NUM2 gives 6, and
		// so on up to KEY_NUM6, which gives 8.
		final int[] states = { 4, 6, 9, 5, 7, 8 };
		Object soundPlayer = null;
		for (int i = 0; i < keys.length; ++i) {
			this.press(keys[i]);
			assertEquals(states[i], this.state());
			assertEquals(Player.STARTED, this.player().getState());
			// The canvas creates one SoundPlayer and reuses it.
			if (soundPlayer != null) {
				assertSame(soundPlayer, this.get("player"));
			}
			soundPlayer = this.get("player");
			// Another key during the animation is ignored.
			this.press(keys[(i + 1) % keys.length]);
			assertEquals(states[i], this.state());
			// Each pass starts from state 2, so the next key is always tried on the ready canvas.
			this.awaitState(2);
		}
		this.press(Canvas.KEY_NUM1);
		// Key 2, pressed over and over, lands while the canvas thread is still loading state 2.
		this.host(() -> {
			try {
				// This runs on the event thread and keeps pressing until state 6 is accepted. If
				// it never is, the latch times out. The checks after the loop require all 18
				// frames of state 6 to be present even when the key lands this early.
				while (this.state() != 6) {
					this.canvas.keyPressed(Canvas.KEY_NUM2);
				}
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		});
		final Image[] frames = (Image[]) this.get("frames");
		assertEquals(18, frames.length);
		for (int i = 0; i < frames.length; ++i) {
			assertNotNull(frames[i]);
		}
		this.awaitState(2);
	}

	@Test
	public void states6And9ReplaySoundOnSecondPass() throws Exception {
		final int[] keys = { Canvas.KEY_NUM2, Canvas.KEY_NUM3 };
		// The wait below is for frame secondPass[i] + 1: frame 10 for key 2 and frame 9 for key 3.
		// Once the canvas reaches it, frame secondPass[i] has run.
		final byte[] secondPass = { 9, 8 };
		for (int i = 0; i < keys.length; ++i) {
			this.press(keys[i]);
			final Player first = this.player();
			this.await("frame", Byte.valueOf((byte) (secondPass[i] + 1)));
			// A replay makes a new Player: the first one is closed, not restarted.
			assertNotSame(first, this.player());
			assertEquals(Player.CLOSED, first.getState());
			assertEquals(Player.STARTED, this.player().getState());
			this.awaitState(2);
		}
	}

	@Test
	public void cursorStepsClampsAndSwitchesColumn() throws Exception {
		// Raw codes -1 to -4 move the selection. -1 from cell 4 gives cell 3 at (5, 191); cells 4
		// and 5 sit at x 266, so -4 moves a cell one column right.
		this.press(-1);
		assertEquals(Byte.valueOf((byte) 3), this.get("selection"));
		assertEquals(5, this.get("cursorX"));
		assertEquals(191, this.get("cursorY"));
		for (int i = 0; i < 5; ++i) {
			this.press(-1);
		}
		assertEquals(Byte.valueOf((byte) 0), this.get("selection"));
		// At cell 0, -3 is clamped and the selection stays 0.
		this.press(-3);
		assertEquals(Byte.valueOf((byte) 0), this.get("selection"));
		// -2 goes from 0 to 1, and -4 then adds 4, giving 5 at (266, 70).
		this.press(-2);
		this.press(-4);
		assertEquals(Byte.valueOf((byte) 5), this.get("selection"));
		assertEquals(266, this.get("cursorX"));
		assertEquals(70, this.get("cursorY"));
		this.press(-4);
		assertEquals(Byte.valueOf((byte) 5), this.get("selection"));
		for (int i = 0; i < 5; ++i) {
			// Five steps down from cell 5 stop at 7, which sits at y 191.
			this.press(-2);
		}
		assertEquals(Byte.valueOf((byte) 7), this.get("selection"));
		assertEquals(191, this.get("cursorY"));
	}

	@Test
	public void fireActsOnSelectedCell() throws Exception {
		// Cell 4 is shy, state 5.
		this.press(-5);
		assertEquals(5, this.state());
		this.awaitState(2);
		// Cell 7 shows help.
		this.set("selection", Byte.valueOf((byte) 7));
		this.press(-5);
		assertEquals(Boolean.TRUE, this.get("helpShown"));
		assertEquals(2, this.state());
	}

	@Test
	public void helpShowsAndAnyKeyOnlyClosesIt() throws Exception {
		this.press(Canvas.KEY_NUM7);
		assertEquals(Boolean.TRUE, this.get("helpShown"));
		assertNotNull(this.get("helpImage"));
		this.press(Canvas.KEY_NUM1);
		assertEquals(Boolean.FALSE, this.get("helpShown"));
		assertNull(this.get("helpImage"));
		assertEquals(2, this.state());
		// Without its image, help paints nothing over the canvas and no cursor.
		this.set("helpShown", Boolean.TRUE);
		final Image screen = Image.createImage(320, 240);
		// This passes as long as paint returns without throwing while helpShown is set and
		// helpImage is null.
		this.canvas.paint(screen.getGraphics());
	}

	@Test
	public void exitKeyAndFireOnCell3EndTheApp() throws Exception {
		this.press(Canvas.KEY_NUM8);
		assertNotSame(this.midlet, MIDletBridge.getCurrentMIDlet());
		// This relaunches the app and reads midlet and canvas again, so the second check is made
		// against the new instance.
		this.start();
		this.set("selection", Byte.valueOf((byte) 3));
		this.press(-5);
		assertNotSame(this.midlet, MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void dragInsideWhileReadyPlaysPp() throws Exception {
		// With the canvas in state 2, drags at (65, 100) and (100, 72) start nothing. A drag at
		// (100, 100) during state 4 leaves it at 4. Once the canvas is ready again, (189, 283)
		// starts state 8.
		this.drag(65, 100);
		this.drag(100, 72);
		assertEquals(2, this.state());
		this.press(Canvas.KEY_NUM1);
		this.drag(100, 100);
		assertEquals(4, this.state());
		this.awaitState(2);
		this.drag(189, 283);
		assertEquals(8, this.state());
	}

	@Test
	public void soundPlayerPlaysAtVolume60AndReplacesItsPlayerOnLoad() throws Exception {
		final SoundPlayer sound = new SoundPlayer("/cool.mp3");
		final Player first = (Player) get(sound, "player");
		sound.play();
		assertEquals(Player.STARTED, first.getState());
		// The test reads the Java Sound Clip behind the player to check its gain.
		final FloatControl gain = (FloatControl) ((Clip) get(first, "clip"))
				.getControl(FloatControl.Type.MASTER_GAIN);
		// Level 60 maps to a gain of 20 × log10(0.6), about -4.44 dB; a delta of 0.1 is allowed.
		assertEquals(20 * Math.log10(0.6), gain.getValue(), 0.1);
		sound.load("/pp.mp3");
		assertEquals(Player.CLOSED, first.getState());
		assertNotSame(first, get(sound, "player"));
	}

	@Test
	public void imageLoaderReadsFromJarRootOrGivesNull() {
		assertEquals(320, ImageLoader.loadImage("bg.jpg").getWidth());
		// A resource that cannot be found gives null, not an exception.
		assertNull(ImageLoader.loadImage("missing.png"));
	}
}
