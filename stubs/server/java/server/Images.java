// Stand-in for the app's backend, run on this machine: see the README.
package server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/** The /img/ handler: a small solid-colour PNG whose colour follows from the image path. */
public class Images {
	public static byte[] png(String path) throws IOException {
		int rgb = 0x404040 | (path.hashCode() & 0xbfbfbf);
		BufferedImage img = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 120; y++)
			for (int x = 0; x < 160; x++)
				img.setRGB(x, y, rgb);
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		ImageIO.write(img, "png", bo);
		return bo.toByteArray();
	}
}
