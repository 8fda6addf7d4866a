/*
 * Drives EntityController's movement on Hub's 20 by 20 map, where tile (x, y) has index x * 20 +
 * y. By the asserted positions, its top corner lies at pixel (320 + 16 * (y - x), 8 * (x + y)).
 * The tests cover placement by tile, index or pixel; facing and idle frames; key steps of 6 px
 * with sliding and blocking; and the updateEntities pass that restores new entities, walks or
 * places the others and returns a draw order. They also cover summon wandering, chasing and return
 * home, NPC selection at a walk's end, and camera-following moves toward a point.
 */
package game.entity;

import static game.entity.EntityController.*;
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

/** Placing, turning and moving entities, their per-frame update and the monster AI. */
public class MoveTest extends Hub {

    @Test
    public void placesByTileIndexAndCoords() {
        Entity e = new Entity();
        setPositionByTile(e, (byte) 3, (byte) 5, (byte) 2, map);
        // Tile (3, 5) gives index 3 * 20 + 5 = 65 and top corner (320 + 32, 64).
        assertEquals(65, e.tileIndex);
        assertEquals(352, e.x);
        assertEquals(64, e.y);
        setPositionByIndex(e, 146, (byte) 1, map);
        assertEquals(7, e.tileX);
        assertEquals(6, e.tileY);
        assertEquals(1, e.direction);
        assertArrayEquals(map.tileToPixels(7, 6), new int[]{e.x, e.y});
        // A pixel inside the diamond of (3, 5), below and right of its top corner.
        setPositionByCoords(e, 357, 74, (byte) 4, map);
        assertEquals(3, e.tileX);
        assertEquals(5, e.tileY);
        assertEquals(65, e.tileIndex);
        // The given pixel is kept as x; it is not snapped to the tile's corner (352, 64).
        assertEquals(357, e.x);
        assertEquals(4, e.direction);
    }

    @Test
    public void turnsPicksIdleFramesAndActs() {
        Entity e = entity(0, 10, 5, 5), target = entity(0, 11, 5, 5);
        e.x = e.y = 100;
        e.target = target;
        target.x = 50;
        target.y = 90;
        updateFacing(e);
        // The target is 50 px left and 10 px up, so the larger horizontal difference gives
        // direction 3 and side frame 3.
        assertEquals(3, e.direction);
        assertEquals(3, e.facingAnim);
        // Equal differences turn vertically and keep the side facing.
        target.x = 90;
        target.y = 110;
        updateFacing(e);
        assertEquals(2, e.direction);
        assertEquals(3, e.facingAnim);

        e.direction = 1;
        e.large = 1;
        updateMoveState(e);
        // The idle frame depends on more than the direction: it is 20 with the large flag, 0 once
        // mounted, and 1 for kind 1.
        assertEquals(20, e.animState);
        e.mounted = true;
        updateMoveState(e);
        assertEquals(0, e.animState);
        e.kind = 1;
        updateMoveState(e);
        assertEquals(1, e.animState);

        e.kind = 0;
        target.x = 200;
        faceAndAct(e, 2);
        assertEquals(4, e.direction);
        // A target now 100 px to the right turns the entity to direction 4 before it acts. The
        // overlay's first byte, 14, is the sheet that action 2 plays in front of the body in
        // DrawTest.
        assertArrayEquals(new byte[]{0, 8 + 2 * 2 + 14, 1, 0, -1}, (byte[]) e.effectQueue.elementAt(0));
        assertArrayEquals(new byte[]{14, 0, 3, 0, 1}, (byte[]) e.overlayQueue.elementAt(0));
    }

    @Test
    public void keysMoveSlideHoldAndAct() throws Exception {
        setPositionByCoords(player, 320, 88, (byte) 2, map);
        handleKey(-4, player, map);
        // Key -4 moves 6 px right within tile (5, 5), whose top corner is (320, 80); key -2 then
        // moves 6 px down.
        assertEquals(326, player.x);
        assertEquals(88, player.y);
        assertEquals(4, player.direction);
        assertEquals(2, player.animState);
        handleKey(-2, player, map);
        assertEquals(326, player.x);
        assertEquals(94, player.y);
        assertEquals(map.pixelToIndex(326, 94), player.tileIndex);

        // Straight below (6, 6) and down-right (5, 6) are blocked: walking down slides left past them.
        map.blocked[126] = map.blocked[106] = 1;
        setPositionByCoords(player, 320, 92, (byte) 2, map);
        for (int i = 0; i < 4; i++) {
            handleKey(-2, player, map);
            assertTrue(player.tileIndex != 126);
        }
        // Four presses never enter 126 and end in 146, tile (7, 6), at (302, 107): 2 px left of
        // and 3 px below its top corner (304, 104).
        assertEquals(146, player.tileIndex);
        assertEquals(302, player.x);
        assertEquals(107, player.y);
        assertEquals(3, player.facingAnim);

        int[] held = {4, 512, 1024};
        for (int i = 0; i < held.length; i++) {
            player.flags = held[i];
            player.animState = 2;
            handleKey(-4, player, map);
            // Each of flags 4, 512 and 1024 alone stops the move and sets anim state 5.
            assertEquals(302, player.x);
            assertEquals(5, player.animState);
        }
        player.flags = 0;

        player.mounted = true;
        player.lastAction = 2;
        player.moveQueue.addElement(new Integer(147));
        handleKey(-6, player, map);
        assertFalse(player.mounted);
        assertTrue(player.moveQueue.isEmpty());
        assertTrue(targetLocked);
        // One key press here dismounts, drops the queued moves and locks the target. It then sends
        // packet 85 with no payload, followed by command 11 with the local id, 0 and the last
        // action 2.
        assertEquals("85[] 11[1,0,2]", sent());
        player.lastAction = 105;
        handleKey(-6, player, map);
        // Action 105 goes out as command 20, carrying only the action.
        assertEquals("20[105]", sent());
    }

    @Test
    public void updatesResetsWalksPlacesAndSorts() {
        for (int id = 10; id < 14; id++)
            new Actor(id, "E" + id, 50, 20).hp = 5;
        Entity a = entity(0, 10, 0, 0), b = entity(0, 11, 12, 2), c = entity(0, 12, 0, 19), d = entity(0, 13, 9, 8),
                e = entity(0, 14, 10, 2);
        a.goalTileX = 10;
        a.goalTileY = 2;
        a.hp = 5;
        a.flags = 512;
        refreshEffectSlots(a);
        a.alerted = true;
        b.goalTileY = 4;
        c.goalTileX = 1;
        d.goalTileY = 10;
        d.alerted = true;
        // b and e were there before: they keep their places.
        activeEntities.addElement(b);
        activeEntities.addElement(e);
        setPositionByCoords(e, 192, 100, (byte) 2, map);
        setPositionByTile(player, (byte) 11, (byte) 2, (byte) 2, map);
        Vector list = currentEntities;
        list.addElement(a);
        list.addElement(b);
        list.addElement(c);
        list.addElement(d);
        list.addElement(e);

        int[] order = updateEntities(player, map, null, new Vector());
        // The new entity is made whole and placed on its goal.
        assertEquals(50, a.hp);
        assertEquals(50, Actor.getActor(10).hp);
        assertEquals(0, a.flags);
        assertFalse(a.alerted);
        assertNull(a.effectSlots[0]);
        assertEquals(202, a.tileIndex);
        // So is a later one.
        assertEquals(50, d.hp);
        assertFalse(d.alerted);
        assertEquals(190, d.tileIndex);
        // The on-screen one walks its path: first (13, 3), straight down, then its goal.
        assertEquals(2, b.moveQueue.size());
        assertEquals(new Integer(244), b.moveQueue.lastElement());
        // b starts at the top corner of (12, 2), which is (160, 112). One update moves it 6 px
        // toward (13, 3) at (160, 128).
        assertEquals(160, b.x);
        assertEquals(118, b.y);
        assertEquals(2, b.direction);
        // The off-screen one is put on its goal at once.
        assertEquals(39, c.tileIndex);
        assertArrayEquals(map.tileToPixels(1, 19), new int[]{c.x, c.y});
        // Visible: a (202, y 96), b (242), d (190), e (202, y 100), the player (222).
        assertEquals(5, visibleEntities.size());
        // Sorting by tile index, then by y, draws d (190), a (202, y 96), e (202, y 100), the
        // player (222), then b (242). With the visible list in the order a, b, d, e, player, these
        // are positions 2, 0, 3, 4, 1.
        assertArrayEquals(new int[]{2, 0, 3, 4, 1}, order);
    }

    @Test
    public void alongTheEdgesEntersSideTileUnlessBlocked() {
        // {tileX, tileY, key, tile entered, a tile beside it}: down and right along the last
        // column, then right along row 0
        int[][] edges = {{10, 19, -2, 239, 238}, {10, 19, -4, 199, 198}, {0, 10, -4, 11, 10}};
        for (int i = 0; i < edges.length; i++) {
            int[] e = edges[i];
            for (int held = 0; held <= 1; held++) {
                // A new blocked array per pass keeps the last pass's tile from staying blocked.
                map.blocked = new byte[400];
                // Pass 0 blocks the tile beside, pass 1 the tile entered. In the third row the
                // tile beside, 10, is the start tile (0, 10), and the move into 11 still happens.
                map.blocked[held == 1 ? e[3] : e[4]] = 1;
                setPositionByTile(player, (byte) e[0], (byte) e[1], (byte) 2, map);
                setPositionByCoords(player, player.x, player.y + 8, (byte) 2, map);
                int x = player.x, y = player.y;
                handleKey(e[2], player, map);
                handleKey(e[2], player, map);
                if (held == 1) {
                    // Two presses toward a blocked tile do not move the player a single pixel.
                    assertEquals(x, player.x);
                    assertEquals(y, player.y);
                } else {
                    assertEquals(e[3], player.tileIndex);
                }
            }
        }
    }

    @Test
    public void summonWandersChasesAndGoesHome() {
        Entity s = summon(50, 12, 7).entity;
        s.homeTileX = 12;
        s.homeTileY = 4;
        s.returnIndex = 244;
        s.wandering = true;
        s.wanderState = 1;
        s.hp = 10;
        s.maxHp = 80;
        wanderRangeX = wanderRangeY = 1;
        updateEntities(player, map, null, map.summons);
        assertEquals(2, s.wanderState);
        int goal = ((Integer) s.moveQueue.lastElement()).intValue();
        // goal / 20 is tileX and goal % 20 is tileY, so the wander goal lies within range 1 of
        // home (12, 4).
        assertTrue(Math.abs(goal / 20 - 12) <= 1 && Math.abs(goal % 20 - 4) <= 1);

        setPositionByTile(s, (byte) 12, (byte) 7, (byte) 2, map);
        setPositionByTile(player, (byte) 12, (byte) 10, (byte) 2, map);
        s.target = player;
        updateEntities(player, map, null, map.summons);
        updateEntities(player, map, null, map.summons);
        // While chasing, speed reads 4; back home it reads 2.
        assertEquals(4, s.speed);
        // Id 50 takes slot 2: coming from the upper left, the tile left of the target, (13, 9).
        assertEquals(new Integer(269), s.moveQueue.lastElement());
        // The loop is bounded, so a walk that never ends fails the assert instead of hanging. The
        // walk ends within one tile width and one tile height of the player.
        for (int i = 0; i < 40 && !s.moveQueue.isEmpty(); i++)
            updateEntities(player, map, null, map.summons);
        assertTrue(s.moveQueue.isEmpty());
        assertTrue(Math.abs(s.x - player.x) <= 32 && Math.abs(s.y - player.y) <= 16);

        s.target = null;
        for (int i = 0; i < 60 && s.aiState != 0; i++)
            updateEntities(player, map, null, map.summons);
        assertEquals(0, s.aiState);
        assertEquals(2, s.speed);
        assertEquals(244, s.tileIndex);
        assertArrayEquals(map.indexToPixels(244), new int[]{s.x, s.y});
        // The summon is back on home index 244 at its exact corner, with hp restored from 10 to
        // maxHp 80.
        assertEquals(80, s.hp);
    }

    @Test
    public void walkEndingNearNpcSelectsIt() {
        NpcEntry far = new NpcEntry(7, entity(2, 7, 15, 15)), near = new NpcEntry(8, entity(2, 8, 4, 7));
        map.npcs.addElement(far);
        map.npcs.addElement(near);
        Entity old = entity(0, 9, 5, 5);
        old.selected = true;
        player.target = old;
        GameResources.pendingSelect = true;
        setPositionByCoords(player, 320, 88, (byte) 2, map);
        player.moveQueue.addElement(new Integer(106));
        for (int i = 0; i < 5 && !player.moveQueue.isEmpty(); i++)
            updateEntity(player, map);
        // (336, 96) is 8 px below the top corner (336, 88) of tile (5, 6), index 106.
        assertEquals(336, targetX);
        assertEquals(96, targetY);
        assertEquals(106, player.tileIndex);
        // Near (4, 7) touches the reached tile (5, 6) diagonally, while far (15, 15) does not.
        // Selection moves from the old target to near and clears pendingSelect.
        assertSame(near.entity, player.target);
        assertTrue(near.entity.selected);
        assertFalse(far.entity.selected);
        assertFalse(old.selected);
        assertEquals(1, player.direction);
        assertEquals(6, player.animState);
        assertFalse(GameResources.pendingSelect);
    }

    @Test
    public void followsAPointAndJumpsToAFarOne() {
        Entity leader = entity(0, 20, 5, 5);
        leader.direction = 1;
        GameState.focus = leader;
        setPositionByCoords(player, 300, 100, (byte) 2, map);
        moveTowardPoint(player, 320, 100, map);
        // Steps toward a point are 8 px here, and cameraX becomes 308 - 400 / 2 = 108.
        assertEquals(308, player.x);
        assertEquals(4, player.direction);
        assertEquals(2, player.animState);
        assertEquals(108, GameUtil.cameraX);
        moveTowardPoint(player, 320, 100, map);
        moveTowardPoint(player, 320, 100, map);
        assertEquals(320, player.x);
        moveTowardPoint(player, 320, 100, map);
        // At the point the walk ends in direction 1, which is the focused leader's direction, and
        // in anim state 6.
        assertEquals(1, player.direction);
        assertEquals(6, player.animState);

        MapData.hoverX = 5;
        moveTowardPoint(player, 820, 50, map);
        assertEquals(820, player.x);
        assertEquals(50, player.y);
        // A jump to a far point is immediate. Centring on 820 would give 620, so cameraX stops at
        // 240, where the 400 px view ends at the map's right edge, x 640.
        assertEquals(240, GameUtil.cameraX);
        assertEquals(-1, MapData.hoverX);
    }
}
