package brrp;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

import brrp.world.Actor;
import brrp.world.EntityManager;
import brrp.world.Monster;

public class GameCanvasTest {

	@Test
	public void framesWithAKeyHeldMoveThePlayerAndPaintInOrder() {
		Emulator.start();
		EntityManager.entities = new Vector();
		EntityManager.nextEntities = new Vector();
		EntityManager.needsRefresh = true;
		GameCanvas canvas = new GameCanvas("/map/world.txt");
		Actor player = Monster.self;
		int startX = player.x;
		canvas.keyPressed(-4);
		for (int i = 0; i < 10; i++)
			canvas.step();
		canvas.keyReleased(-4);
		assertTrue(player.x > startX);
		assertEquals(4, player.direction);

		int[] order = canvas.step();
		Vector visible = EntityManager.visibleEntities;
		assertTrue(visible.contains(player));
		assertEquals(visible.size(), order.length);
		assertTrue(order.length >= 3);
		for (int i = 1; i < order.length; i++) {
			Actor before = (Actor) visible.elementAt(order[i - 1]);
			Actor after = (Actor) visible.elementAt(order[i]);
			assertTrue(before.cellId < after.cellId || before.cellId == after.cellId && before.y <= after.y);
		}
	}
}
