/*
 * Shows an animated mascot on a full-screen canvas, with an eight-slot menu down the left and
 * right edges. Digit keys, the navigation keys or a drag pick an animation state, and setState
 * frees the old frames, loads the new ones and starts the matching sound clip. A background thread
 * advances the frame on a timer and falls back to the idle loop when an animation ends. After a
 * stretch of idling it switches to a second idle animation. paint draws the background, the
 * current frame and either the help image or the focus marker.
 */
package Midlet;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.ImageLoader;
import unnamed.Timing;

public final class MascotCanvas extends FullCanvas implements Runnable
{
	private byte frame;
	/**
	 * Current animation id, from 2 to 9; it stays 0 until the constructor calls setState(2).
	 */
	private byte state;
	private byte frameCount;
	/**
	 * True when input may start a new animation: set for states 2 and 3 and whenever an animation
	 * wraps, cleared for states 4 to 9 until their last frame passes.
	 */
	private boolean ready;
	private Image[] frames;
	private SoundPlayer player;
	private Image background;
	private Image helpImage;
	private Image focusImage;
	/**
	 * Frame steps counted in state 2; reaching 5000 / delay switches to state 3.
	 */
	private int idleTicks;
	private boolean helpShown;
	private AppEntry midlet;
	private int cursorX;
	private int cursorY;
	/**
	 * Focused menu slot, 0 to 3 down the left column and 4 to 7 down the right; updateCursor turns
	 * it into cursorX and cursorY.
	 */
	private byte selection;

	public MascotCanvas(final AppEntry midlet) {
		this.ready = true;
		this.midlet = midlet;
		this.helpShown = false;
		this.background = ImageLoader.loadImage("bg.jpg");
		this.focusImage = ImageLoader.loadImage("focus.png");
		// Slot 4 puts the focus marker at the top of the right column, at (266, 4).
		this.selection = 4;
		this.updateCursor();
		// Loads the idle frames before the thread starts; state is still 0 here, so the same-state
		// check in setState does not skip this call.
		this.setState((byte) 2);
		new Thread(this).start();
	}

	protected final synchronized void paint(final Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, this.getWidth(), this.getHeight());
		g.drawImage(this.background, 0, 0, 0);
		// setState and the frame advance in run hold the canvas lock, so a repaint never sees
		// frames half loaded or a frame past the end.
		if (this.frames != null) {
			// The shift binds looser than the minus, so the frame is centred in 320 pixels and
			// rests on the bottom edge of 240; a 100x150 frame lands at (110, 90).
			g.drawImage(this.frames[this.frame],
					320 - this.frames[this.frame].getWidth() >> 1,
					240 - this.frames[this.frame].getHeight(),
					0);
		}
		if (this.helpShown) { 
			if (this.helpImage != null) {
			    g.drawImage(this.helpImage, 10, 10, 0);
			}
		}
		else {
			g.drawImage(this.focusImage, this.cursorX, this.cursorY, 0);
		}
	}

	/**
	 * Maps the slot to the marker's top-left corner: x 5 for slots 0 to 3 and x 266 for slots 4 to
	 * 7, with rows at y 4, 70, 132 and 191; any other value leaves the cursor unchanged.
	 */
	private void updateCursor() {
		switch (this.selection) {
		case 0: {
			this.cursorX = 5;
			this.cursorY = 4;
			break;
		}
		case 1: {
			this.cursorX = 5;
			this.cursorY = 70;
			break;
		}
		case 2: {
			this.cursorX = 5;
			this.cursorY = 132;
			break;
		}
		case 3: {
			this.cursorX = 5;
			this.cursorY = 191;
			break;
		}
		case 4: {
			this.cursorX = 266;
			this.cursorY = 4;
			break;
		}
		case 5: {
			this.cursorX = 266;
			this.cursorY = 70;
			break;
		}
		case 6: {
			this.cursorX = 266;
			this.cursorY = 132;
			break;
		}
		case 7: {
			this.cursorX = 266;
			this.cursorY = 191;
			break;
		}
		}
	}

	public final void run() {
		while (true) {
			// State 3 steps every 90 ms, state 5 every 180 ms and all others every 140 ms; the
			// value is stored in Timing before the sleep uses it.
			if (this.state == 3)
				Timing.delay = 90;
			else
				Timing.delay = 140;
			if (this.state == 5)
				Timing.delay = 180;
			try {
				Thread.sleep(Timing.delay);
			} catch (InterruptedException ex) {
			}
			synchronized (this) {
				// Passing the last frame ends the animation: input is enabled and state 2 is set,
				// and when the state is already 2 setState returns at once, so the idle loop just
				// repeats.
				if (++this.frame >= this.frameCount) {
					this.frame = 0;
					this.ready = true;
					this.setState((byte) 2);
				}
				if (this.state == 2) {
					++this.idleTicks;
					// At 140 ms a step the limit is 5000 / 140 = 35 steps, about 4.9 s of idling;
					// the count carries across idle loops and is cleared only here.
					if (this.idleTicks >= 5000 / Timing.delay) {
						this.idleTicks = 0;
						this.setState((byte) 3);
					}
				}
			}
			// Replays the clip where the repeated half of a doubled sequence begins: frame 9 of 18
			// in state 6 and frame 8 of 16 in state 9.
			switch (this.state) {
			case 6: {
				if (this.frame == 9) {
					this.player.load("/yeah_x2.mp3");
					this.player.play();
				}
				break;
			}
			case 9: {
				if (this.frame == 8) {
					this.player.load("/beat_x2.mp3");
					this.player.play();
				}
				break;
			}
			}
			this.repaint();
		}
	}

	public final void keyPressed(final int keyCode) {
		// While help is shown, any key only closes it and does nothing else; the image reference
		// is dropped so the collector can reclaim it.
		if (this.helpShown) {
			this.helpShown = false;
			if (this.helpImage != null) {
				this.helpImage = null;
			}
			System.gc();
			return;
		}
		// Digit keys 1 to 6 start animations 4, 6, 9, 5, 7 and 8, and only when ready; key 7 opens
		// help and loads its image just once, and key 8 exits.
		switch (keyCode) {
		case Canvas.KEY_NUM1: {
			if (this.ready)
				this.setState((byte) 4);
			break;
		}
		case Canvas.KEY_NUM2: {
			if (this.ready)
				this.setState((byte) 6);
			break;
		}
		case Canvas.KEY_NUM3: {
			if (this.ready)
				this.setState((byte) 9);
			break;
		}
		case Canvas.KEY_NUM4: {
			if (this.ready)
				this.setState((byte) 5);
			break;
		}
		case Canvas.KEY_NUM5: {
			if (this.ready)
				this.setState((byte) 7);
			break;
		}
		case Canvas.KEY_NUM6: {
			if (this.ready)
				this.setState((byte) 8);
			break;
		}
		case Canvas.KEY_NUM7: {
			this.helpShown = true;
			if (this.helpImage == null) {
				this.helpImage = ImageLoader.loadImage("helptext.png");
			}
			System.gc();
			break;
		}
		case Canvas.KEY_NUM8: {
			this.midlet.exit();
			break;
		}
		}
		// Nokia raw key codes: -1 up, -2 down, -3 left, -4 right, -5 fire
		switch (keyCode) {
		// Up and down step through slots 0 to 7 in order and stop at the ends, so down from slot 3
		// moves to the top of the right column.
		case -1: {
			--this.selection;
			if (this.selection < 0) {
				this.selection = 0;
			}
			break;
		}
		case -2: {
			++this.selection;
			if (this.selection > 7) {
				this.selection = 7;
			}
			break;
		}
		// Left and right jump between the columns by 4 and keep the row; in the outer column the
		// key does nothing.
		case -3: {
			if (this.selection == 4 || this.selection == 5
					|| this.selection == 6 || this.selection == 7) {
				this.selection -= 4;
			}
			break;
		}
		case -4: {
			if (this.selection == 0 || this.selection == 1
					|| this.selection == 2 || this.selection == 3) {
				this.selection += 4;
			}
			break;
		}
		case -5: {
			System.out.println("----------------------" + this.frame);
			// Fire runs the focused slot's action: slots 0 to 2 and 4 to 6 match digit keys 1 to
			// 6, slot 3 exits and slot 7 opens help.
			switch (this.selection) {
			case 0: {
				if (this.ready)
					this.setState((byte) 4);
				break;
			}
			case 1: {
				if (this.ready)
					this.setState((byte) 6);
				break;
			}
			case 2: {
				if (this.ready)
					this.setState((byte) 9);
				break;
			}
			case 3: {
				this.midlet.exit();
				break;
			}
			case 4: {
				if (this.ready)
					this.setState((byte) 5);
				break;
			}
			case 5: {
				if (this.ready)
					this.setState((byte) 7);
				break;
			}
			case 6: {
				if (this.ready)
					this.setState((byte) 8);
				break;
			}
			case 7: {
				this.helpShown = true;
				if (this.helpImage == null) {
					this.helpImage = ImageLoader.loadImage("helptext.png");
				}
				System.gc();
				break;
			}
			}
			break;
		}
		}
		// Runs after every key that does not close help, so the marker follows any change to the
		// selection.
		this.updateCursor();
	}

	/**
	 * A drag inside x 66 to 189 and y 73 to 283 starts animation 8, the same one as key 6, and
	 * only when ready.
	 */
	public final void pointerDragged(int x, int y) {
		if (!this.ready) {
			return;
		}
		final int right = 189;
		final int bottom = 283;
		final int left = 66;
		final int top = 73;
		if (x >= left && x <= right && y >= top && y <= bottom) {
			this.setState((byte) 8);
		}
	}

	/**
	 * Swaps in the frames and sound for a state under the lock that paint and the frame advance
	 * share; asking for the current state again does nothing, so the frame is not reset.
	 */
	private synchronized void setState(final byte state) {
		if (this.state == state)
			return;
		this.frame = 0;
		this.ready = false;
		this.state = state;
		// The old frames are released before the new images load.
		if (this.frames != null) {
			for (int i = 0; i < this.frames.length; ++i) {
				this.frames[i] = null;
			}
			this.frames = null;
		}
		switch (this.state) {
		case 2: {
			this.ready = true;
			this.frameCount = 4;
			if (this.frames == null) {
				this.frames = new Image[this.frameCount];
			}
			for (int i = 0; i < this.frameCount; ++i) {
				this.frames[i] = ImageLoader.loadImage("default1_" + (i + 1) + ".png");
			}
			break;
		}
		case 3: {
			this.ready = true;
			this.frameCount = 12;
			this.frames = new Image[this.frameCount];
			// Six images fill twelve slots as a mirror, in the order 1 to 6 and then 6 to 1;
			// states 4, 7 and 8 build their sequences the same way.
			for (int i = 0; i < 6; ++i) {
				this.frames[i] = ImageLoader.loadImage("default2_" + (i + 1) + ".png");
				this.frames[11 - i] = this.frames[i];
			}
			// The first state that plays sound creates the player; later states reuse it, and load
			// replaces the clip.
			if (this.player == null)
				this.player = new SoundPlayer("/default2.mp3");
			this.player.load("/default2.mp3");
			this.player.play();
			break;
		}
		case 4: {
			this.frameCount = 18;
			this.frames = new Image[this.frameCount];
			for (int i = 0; i < 9; ++i) {
				this.frames[i] = ImageLoader.loadImage("cool_" + (i + 1) + ".png");
				this.frames[17 - i] = this.frames[i];
			}
			if (this.player == null)
				this.player = new SoundPlayer("/cool.mp3");
			this.player.load("/cool.mp3");
			this.player.play();
			break;
		}
		case 5: {
			this.frameCount = 11;
			this.frames = new Image[this.frameCount];
			for (int i = 0; i < this.frameCount; ++i) {
				this.frames[i] = ImageLoader.loadImage("shy_" + (i + 1) + ".png");
			}
			if (this.player == null)
				this.player = new SoundPlayer("/shy.mp3");
			this.player.load("/shy.mp3");
			this.player.play();
			break;
		}
		case 6: {
			this.frameCount = 18;
			this.frames = new Image[this.frameCount];
			// Nine images are repeated rather than mirrored, 1 to 9 twice across eighteen slots;
			// state 9 does the same with eight images in sixteen slots.
			for (int i = 0; i < 9; ++i) {
				this.frames[i] = ImageLoader.loadImage("yeah_" + (i + 1) + ".png");
				this.frames[i + 9] = this.frames[i];
			}
			if (this.player == null)
				this.player = new SoundPlayer("/yeah_x2.mp3");
			this.player.load("/yeah_x2.mp3");
			this.player.play();
			break;
		}
		case 7: {
			this.frameCount = 12;
			this.frames = new Image[this.frameCount];
			for (int i = 0; i < 6; ++i) {
				this.frames[i] = ImageLoader.loadImage("laugh_" + (i + 1) + ".png");
				this.frames[11 - i] = this.frames[i];
			}
			if (this.player == null)
				this.player = new SoundPlayer("/laugh.mp3");
			this.player.load("/laugh.mp3");
			this.player.play();
			break;
		}
		case 8: {
			this.frameCount = 18;
			this.frames = new Image[this.frameCount];
			for (int i = 0; i < 9; ++i) {
				this.frames[i] = ImageLoader.loadImage("pp_" + (i + 1) + ".png");
				this.frames[17 - i] = this.frames[i];
			}
			if (this.player == null)
				this.player = new SoundPlayer("/pp.mp3");
			this.player.load("/pp.mp3");
			this.player.play();
			break;
		}
		case 9: {
			this.frameCount = 16;
			this.frames = new Image[this.frameCount];
			for (int i = 0; i < 8; ++i) {
				this.frames[i] = ImageLoader.loadImage("beat_" + (i + 1) + ".png");
				this.frames[i + 8] = this.frames[i];
			}
			if (this.player == null)
				this.player = new SoundPlayer("/beat_x2.mp3");
			this.player.load("/beat_x2.mp3");
			this.player.play();
			break;
		}
		}
		// Asks the collector to reclaim the frames released above.
		System.gc();
	}
}
