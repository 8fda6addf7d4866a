/*
 * Draws entities with EntityController.drawEntityInfo on a new black canvas from Hub and asserts
 * single pixel colours, tying an entity's state to the sheet, label, bar, badge, icon or effect
 * that lands on screen. Drawing also moves state forward: queued actions are consumed, and
 * blinking and floating numbers advance. For that reason several tests draw repeatedly and check
 * the state between draws.
 */
package game.entity;

import static game.entity.EntityController.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Painting entities onto an image (screen point 120, 200) and reading the pixels back. */
public class DrawTest extends Hub {

    /** The colour at (120, y) after drawing the entity once on a fresh canvas. */
    int drawn(Entity e, int y) {
        // A new canvas per call keeps pixels from earlier draws out of the reading; the entity's
        // own direction is passed through.
        drawEntityInfo(canvas(), e, 120, 200, 0, 0, true, e.direction);
        return rgb(120, y);
    }

    @Test
    public void loadsEachSetOnce() {
        // Each row holds loadSprite's two arguments, then the colour 20 px above the anchor once
        // frame 0 of that sheet is drawn there.
        int[][] cases = {{1, 0, 0x20a020}, {4, 1, 0xffff00}, {0, 0, 0x3060c0}, {3, 30, 0xc0c0c0}};
        for (int i = 0; i < cases.length; i++) {
            SpriteLoader sheet = loadSprite(cases[i][0], cases[i][1]);
            assertSame(sheet, loadSprite(cases[i][0], cases[i][1]));
            sheet.drawFrame(canvas(), 0, 120, 200, false);
            assertEquals(cases[i][2], rgb(120, 180));
        }
        // Sheets are cached: a repeat call returns the same object, and the (1, 0) sheet is the
        // one MONSTER_SET keeps under key 0. First arguments 0 and 3 share the sheet for id 0, and
        // an unknown id gives null.
        assertSame(loadSprite(1, 0), SpriteLoader.MONSTER_SET.get(new Integer(0)));
        assertSame(loadSprite(0, 0), loadSprite(3, 0));
        assertNotSame(loadSprite(0, 0), loadSprite(1, 0));
        assertNull(loadSprite(1, 99));
    }

    @Test
    public void drawsAPlayerWithNamesBadgeAndShadow() {
        local.name = "Guild";
        GameResources.nameMode = 1;
        player.flags = 8;
        player.target = entity(0, 10, 6, 6);
        player.target.flags = 2048;
        player.showBadge = player.badgeUp = true;
        updateMoveState(player);
        int line = GameUtil.lineHeight;
        assertEquals(0x3060c0, drawn(player, 180));
        // The dark grey pixel left of and below the anchor is the shadow; the NPC test reads black
        // below its anchor instead.
        assertEquals(0x202020, rgb(110, 204));
        assertEquals("Hero", player.label);
        // Two rows of text in this colour fill one-line bands ending at y 155 and at y 155 - line.
        assertTrue(has(780273, 80, 155 - line, 80, line));
        assertTrue(has(780273, 80, 155 - 2 * line, 80, line));
        // The badge is found as one green pixel, placed from half the drawn width of "Hero".
        assertEquals(0x00ff00, rgb(120 + GameUtil.font.stringWidth("Hero") / 2 + 6, 155 - (line + 12) / 2 + 6));
        assertTrue(Actor.showStatus);
        assertTrue(Actor.targetHighlighted);
        // Mounted, the mount sheet is drawn and the name rises 20 px.
        player.mounted = true;
        updateMoveState(player);
        assertEquals(0x805020, drawn(player, 180));
        assertTrue(has(780273, 80, 135 - line, 80, line));
        assertFalse(has(780273, 80, 155 - line, 80, line));
    }

    @Test
    public void drawsASummonsBarAndBlinksItOut() {
        Summon summon = summon(40, 6, 6);
        Entity s = summon.entity;
        s.summonId = 1;
        s.hp = 30;
        s.maxHp = 120;
        GameResources.nameMode = 2;
        assertEquals(0x20a020, drawn(s, 170));
        assertEquals("山猪", s.label);
        // The pixel checked is one row into the bar above the label; with hp 30 of 120 the red
        // part ends at x 109.
        int barY = 200 - 45 - GameUtil.lineHeight - 5 + 1;
        assertEquals(0xff0000, rgb(109, barY));
        assertTrue(rgb(110, barY) != 0xff0000);

        player.target = s;
        targetLocked = true;
        s.flags = 4;
        String shown = "";
        // With flag 4 set, each draw steps the blink: six shown draws, then hidden and shown in
        // turn. After the twentieth draw the summon is expired, its flags and counter are zero,
        // and the player's locked target on it is released.
        for (int count = 1; count <= 20; count++)
            shown += drawn(s, 170) == 0x20a020 ? "1" : "0";
        assertEquals("11111101010101010101", shown);
        assertNull(player.target);
        assertFalse(targetLocked);
        assertTrue(summon.expired);
        assertEquals(0, s.flags);
        assertEquals(0, s.blinkCounter);
    }

    @Test
    public void drawsAnNpcImageAndFaceWithoutShadow() {
        Entity n = entity(2, 5, 6, 6);
        n.wanderState = 1;
        assertEquals(0xe09060, drawn(n, 190));
        assertEquals(0, rgb(120, 205));
        assertEquals(0x40ff40, rgb(120, 200 - 65 - GameUtil.lineHeight + 8));
        // An id ending in 01 shows map icon 91 instead.
        n.id = -101;
        assertEquals(0x906030, drawn(n, 190));
    }

    @Test
    public void playsQueuedActionsAndFloatsNumbers() {
        Actor bandit = new Actor(10, "Bandit", 50, 20);
        Entity b = entity(0, 10, 6, 6);
        // onActorUpdate reaches this entity through entityMap, under the actor's id 10.
        entityMap.put(new Integer(10), b);
        b.hp = 50;
        // Action 2's effect (sheet 14) plays in front of the body, action 1's (13) behind it.
        b.actionQueue.addElement(new Byte((byte) 2));
        assertEquals(0xf08040, drawn(b, 180));
        // Drawing consumes the queued action at once; three more draws empty its effect and
        // overlay queues.
        assertTrue(b.actionQueue.isEmpty());
        for (int i = 0; i < 3; i++)
            drawn(b, 180);
        assertTrue(b.effectQueue.isEmpty() && b.overlayQueue.isEmpty());
        b.actionQueue.addElement(new Byte((byte) 1));
        assertEquals(0x3060c0, drawn(b, 180));

        // The local player hits for 25: the number waits for the hit effect's last step.
        onActorUpdate(bandit, -1, 25, 20, 0, 1, 1, 0, true);
        drawn(b, 150);
        assertTrue(b.floatingNumbers.isEmpty());
        drawn(b, 150);
        // The hit appears as {25, 0, 0} on the second draw, not on the first.
        assertArrayEquals(new int[]{25, 0, 0}, (int[]) b.floatingNumbers.elementAt(0));
        assertEquals(0xffffff, drawn(b, 150));
        assertTrue(b.statusEffects.isEmpty());

        Entity m = entity(0, 11, 7, 7);
        m.floatingNumbers.addElement(new int[]{0, 0, 0});
        drawn(m, 0);
        assertTrue(has(0xffffff, 80, 148, 80, GameUtil.lineHeight));
        // A floating number lasts twelve draws: it is still listed after the first draw and ten
        // more, and gone after the twelfth.
        for (int i = 0; i < 10; i++)
            drawn(m, 0);
        assertEquals(1, m.floatingNumbers.size());
        drawn(m, 0);
        assertTrue(m.floatingNumbers.isEmpty());
    }

    @Test
    public void paintsTheEffectSlotsOfTheFlags() {
        Entity e = entity(0, 10, 6, 6);
        e.flags = 512 | 1024;
        refreshEffectSlots(e);
        assertEquals(0x8080ff, drawn(e, 176));
        byte[] first = e.effectSlots[0];
        e.flags = 512;
        refreshEffectSlots(e);
        assertNull(e.effectSlots[5]);
        // Dropping flag 1024 keeps slot 0's array, with byte 3 at 1, instead of making a new one,
        // and leaves slot 5 null.
        assertSame(first, e.effectSlots[0]);
        assertEquals(1, first[3]);
        assertEquals(0x00ffff, drawn(e, 176));
    }

    @Test
    public void drawsTheLevelIconOfTheAppearance() {
        Entity e = entity(0, 10, 6, 6);
        // Byte 146 gives spriteIndex 61 and the large flag, and the last byte, 3, becomes facing.
        applyAppearance(e, (byte) 146, (byte) 5, (byte) 3, false);
        assertEquals(61, e.spriteIndex);
        assertEquals(1, e.large);
        assertEquals(3, e.facing);
        e.direction = 4;
        assertEquals(0xffe080, drawn(e, 176));
        assertEquals(13 + 2, e.statusIcon[1]);
        // Below level 4 there is no icon, and the weapon (sheet 61) shows on top of the body.
        applyAppearance(e, (byte) 146, (byte) 3, (byte) 3, false);
        assertNull(e.statusIcon);
        assertEquals(0xa0a0a0, drawn(e, 176));
    }
}
