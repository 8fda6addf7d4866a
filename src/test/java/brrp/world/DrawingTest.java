/*
 * Tests drawEntity by painting actors onto a 200 by 200 image and reading pixels back. Each test
 * builds actors through EntityManager's own setup calls, paints them with their feet anchored at
 * (100, 150), and checks colours where the body, shadow, name, HP bar, status icon, effect or
 * floating number should land. setUp resets the static game state each test relies on: current
 * map, player record, Monster.self, name mode and the recent-attacker list. Some tests call draw
 * repeatedly, because each paint also advances timed state such as blinking, queued skills and hit
 * effects.
 */
package brrp.world;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * drawEntity's layers, painted onto an Image and read back. The placeholder art gives each
 * sheet its own colour: /gb/0 0x3060c0, /mo/0 0x20a020, /npc/0 0xe09060, /sk/9 0xffe080.
 */
public class DrawingTest {

    /**
     * Anchor point passed to drawEntity; body pixels are sampled 20 px above it and the shadow 3
     * px below.
     */
    private static final int X = 100;
    private static final int Y = 150;
    private Image image;
    private Graphics g;

    /**
     * drawEntity and image reads need the emulated display, so it is started once before any test.
     */
    @BeforeClass
    public static void startEmulator() {
        brrp.Emulator.start();
    }

    /**
     * EntityManager keeps static state, so every test starts from a fresh map, player record and
     * an empty recentAttackers list; leftovers would change what gets painted.
     */
    @Before
    public void setUp() {
        image = Image.createImage(200, 200);
        g = image.getGraphics();
        GameState.currentMap = new TileMap(16, 16);
        GameState.playerInfo = new Monster(1, "Hero", 100, 50);
        Monster.self = actor(3, 1, 0);
        Resources.nameMode = 0;
        EntityManager.recentAttackers.removeAllElements();
    }

    /**
     * Builds an actor the way the game does; updateFacingAnimation is called so animFrame matches
     * the direction before the first paint.
     */
    private static Actor actor(int type, int id, int sprite) {
        Actor actor = new Actor();
        EntityManager.setEntityInfo(actor, type, id, sprite);
        EntityManager.updateFacingAnimation(actor);
        return actor;
    }

    /**
     * Clears to black first, so any pixel that drawEntity did not touch reads as 0 and a hidden
     * actor shows up as absent colour.
     */
    private void draw(Actor actor) {
        g.setColor(0);
        g.fillRect(0, 0, 200, 200);
        EntityManager.drawEntity(g, actor, X, Y, 200, 200, true, actor.direction);
    }

    /**
     * Reads one pixel and masks off alpha so results compare against plain 0xRRGGBB constants.
     */
    private int pixel(int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /**
     * Counts pixels of one colour in a w by h box starting at (x, y); for example count(c, 80,
     * 150, 40, 1) scans the 40 pixels of one row.
     */
    private int count(int color, int x, int y, int w, int h) {
        int n = 0;
        for (int i = x; i < x + w; i++)
            for (int j = y; j < y + h; j++)
                if (pixel(i, j) == color)
                    n++;
        return n;
    }

    /**
     * Sprite sets are cached per kind and index: a second load returns the same object, another
     * kind gives another object, and an index with no art returns null.
     */
    @Test
    public void loadSpriteReadsEachSetOnce() {
        SpriteLoader monster = EntityManager.loadSprite(1, 0);
        assertSame(monster, SpriteLoader.monsterSet.get(new Integer(0)));
        assertSame(monster, EntityManager.loadSprite(1, 0));
        assertNotSame(EntityManager.loadSprite(0, 0), monster);
        assertNull(EntityManager.loadSprite(1, 99));
    }

    @Test
    public void playerIsPaintedOnItsShadowAndRingWithItsName() {
        Actor player = Monster.self;
        player.selected = true;
        draw(player);
        // Body sampled above the anchor shows the player sheet colour; the pixel just below shows
        // the shadow colour 0x202020.
        assertEquals(0x3060c0, pixel(X, Y - 20));
        assertEquals(0x202020, pixel(X, Y + 3));
        assertEquals("Hero", player.name);
        // The name is drawn in yellow in a 40 px wide band one font height tall, ending 45 px
        // above the anchor.
        assertTrue(count(0xffff00, X - 20, Y - 45 - GraphicsUtil.fontHeight, 40, GraphicsUtil.fontHeight) > 0);
    }

    @Test
    public void monsterShowsItsHpBarThenBlinksAndIsRemovedAfterTwentyTicks() {
        Actor actor = actor(1, 7, 0);
        actor.maxHp = 100;
        actor.hp = 50;
        actor.selected = true;
        Npc npc = new Npc(7, actor);
        GameState.currentMap.npcs.addElement(npc);
        draw(actor);
        assertEquals(0x20a020, pixel(X, Y - 20));
        // The HP bar sits 5 px above the name band; at 50 of 100 HP a 40 px bar has 40 * 50 / 100
        // = 20 red pixels.
        int barY = Y - 45 - GraphicsUtil.fontHeight - 5;
        assertEquals(20, count(0xff0000, X - 20, barY, 40, 1));

        // With the actor targeted and flag 4 set, each paint counts a tick; the body is shown on
        // ticks 1 to 5 and after that only on even ticks, so ticks 6, 8 and 10 show it and 7 and 9
        // do not.
        Monster.self.target = actor;
        actor.stateFlags = 4;
        for (int tick = 1; tick < 20; tick++) {
            draw(actor);
            boolean shown = tick % 2 == 0 || tick <= 5;
            assertEquals("tick " + tick, shown, pixel(X, Y - 20) == 0x20a020);
        }
        // By the end of tick 19 the player's target has been cleared, while removal waits for the
        // twentieth paint, which marks the Npc removed and resets stateFlags to 0.
        assertNull(Monster.self.target);
        assertFalse(npc.removed);
        draw(actor);
        assertTrue(npc.removed);
        assertEquals(0, actor.stateFlags);
    }

    /**
     * A type 2 actor uses the NPC sheet and no shadow; its mode chooses the icon drawn above the
     * name, green for mode 1 and nothing for mode 4.
     */
    @Test
    public void questNpcIsPaintedFromItsImageWithTheStatusIconOfItsMode() {
        Actor actor = actor(2, 3002, 0);
        actor.mode = 1;
        draw(actor);
        assertEquals(0xe09060, pixel(X, Y - 20));
        assertEquals(0x40ff40, pixel(X, Y - 60 - GraphicsUtil.fontHeight));
        assertNotEquals(0x202020, pixel(X, Y + 3));
        actor.mode = 4;
        draw(actor);
        assertEquals(0, pixel(X, Y - 60 - GraphicsUtil.fontHeight));
    }

    /**
     * A queued skill id is taken off the queue on the first paint and its colour shows at once;
     * four more paints run out both the action and the effect frames.
     */
    @Test
    public void queuedSkillPlaysAndHitsFloatAsMissOrAsTheNumberAfterTheHitEffect() {
        Actor actor = actor(1, 7, 0);
        actor.maxHp = actor.hp = 100;
        Npc npc = new Npc(7, actor);
        GameState.currentMap.npcs.addElement(npc);
        actor.skillQueue.addElement(new Byte((byte) 12));
        draw(actor);
        assertTrue(actor.skillQueue.isEmpty());
        assertEquals(0xf04040, pixel(X, Y - 20));
        for (int i = 0; i < 4; i++)
            draw(actor);
        assertTrue(actor.actionFrames.isEmpty());
        assertTrue(actor.effectFrames.isEmpty());

        // A floating entry of all zeros paints in white, which the hit test elsewhere labels as
        // MISS.
        actor.floatingNumbers.addElement(new int[]{0, 0, 0});
        draw(actor);
        assertTrue(count(0xffffff, X - 20, Y - 70, 40, 30) > 0);
        actor.floatingNumbers.removeAllElements();

        // HP drops from 100 to 75, so the pending hit is 25; the number is not queued on the paint
        // that shows the hit effect, only on the next one, and two further paints let it rise 4
        // px.
        EntityManager.applyNpcState(npc, 13, 75, 0, 1, GameState.playerInfo.id, 0, false);
        assertEquals(1, actor.hitEffects.size());
        draw(actor);
        assertTrue(actor.floatingNumbers.isEmpty());
        draw(actor);
        assertEquals(1, actor.floatingNumbers.size());
        draw(actor);
        draw(actor);
        // "-25" in the small digit atlas, 3 glyphs of 9 by 10 centred on X, risen 4 px.
        assertEquals(270, count(0xffffff, X - 13, Y - 40 - 4 - 10, 27, 10));
    }

    /**
     * refreshEffects must run after stateFlags change, since the slots it fills are what get
     * painted: flag 512 alone shows one colour, 512 with 1024 another, and 0 falls back to the
     * bare body.
     */
    @Test
    public void refreshEffectsFillsTheSlotsThatArePainted() {
        Actor actor = actor(0, 5, 0);
        new Monster(5, "Ann", 100, 50);
        // A type 0 actor needs a Monster record with the same id, created on the line above, for
        // its state to be drawn.
        actor.stateFlags = 512;
        EntityManager.refreshEffects(actor);
        draw(actor);
        assertEquals(0x00ffff, pixel(X, Y - 20));
        actor.stateFlags = 512 | 1024;
        EntityManager.refreshEffects(actor);
        draw(actor);
        assertEquals(0x8080ff, pixel(X, Y - 20));
        actor.stateFlags = 0;
        EntityManager.refreshEffects(actor);
        draw(actor);
        assertEquals(0x3060c0, pixel(X, Y - 20));
    }

    /**
     * setAppearance sets weaponSprite to 61 from the arguments shown here; the second argument and
     * the last flag together pick the glow drawn over the body, with three different colours for
     * the three calls.
     */
    @Test
    public void weaponGlowFollowsSetMoveState() {
        Actor player = Monster.self;
        EntityManager.setAppearance(player, (byte) 147, (byte) 6, (byte) 0, false);
        assertEquals(61, player.weaponSprite);
        draw(player);
        assertEquals(0xffe080, pixel(X, Y - 20));
        EntityManager.setAppearance(player, (byte) 147, (byte) 2, (byte) 0, false);
        draw(player);
        assertEquals(0xa0a0a0, pixel(X, Y - 20));
        EntityManager.setAppearance(player, (byte) 147, (byte) 6, (byte) 0, true);
        draw(player);
        assertEquals(0x805020, pixel(X, Y - 20));
    }
}
