/*
 * Loads an image from the classpath root by adding the leading slash; it returns null if reading
 * fails.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ImageLoader 
{
	public static Image loadImage(final String path) {
		Image img = null;
		try {
			img = Image.createImage("/" + path);
		} 
		catch(IOException ex) {
		}
		return img;
	}
}
