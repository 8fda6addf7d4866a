package brrp.world;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class SmokeTest {
	@Test
	public void draws() {
		brrp.Emulator.start();
		Image image = Image.createImage(10, 10);
		javax.microedition.lcdui.Graphics g = image.getGraphics();
		g.setColor(0xff0000);
		g.fillRect(0, 0, 10, 10);
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, 5, 5, 1, 1);
		assertEquals(0xffff0000, rgb[0]);
		assertTrue(GraphicsUtil.fontHeight > 0);
	}
}
