/*
 * Tests EntityManager's non-painting work on a 30 by 30 map: placing actors by grid, cell or
 * pixel, turning, key movement and blocking, the per-frame update that adds, moves, sorts and runs
 * AI on entities, hit and respawn handling, lookup, and the packets sent for skills. reset
 * replaces every static the manager reads, so tests do not leak into one another, and puts the
 * player at row 15, column 15 with the camera centred on it. Helpers build players, monsters and
 * quest NPCs the way the game does; frame runs one updateEntities pass, and packets decodes what
 * was written to GameState.out.
 */
package brrp.world;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The non-painting jobs of the hub, on a 30 by 30 map with the player at row 15, column 15. */
public class EntityManagerTest {

    private TileMap map;
    private Actor player;
    /**
     * Captures everything EntityManager writes to GameState.out, which packets() decodes and then
     * empties.
     */
    private ByteArrayOutputStream sent;

    /**
     * Map, sprite and font code needs the emulated display, so it is started once for the class.
     */
    @BeforeClass
    public static void emulator() {
        brrp.Emulator.start();
    }

    /**
     * Every field set here is static in the code under test; a test that left a target lock, cache
     * entry, message or pathfinder cell behind would otherwise change the next test's result.
     */
    @Before
    public void reset() {
        map = new TileMap(30, 30);
        GameState.currentMap = map;
        GameState.playerInfo = new Monster(1, "me", 100, 40);
        GameState.companion = null;
        GameState.messageLog = new MessageLog();
        sent = new ByteArrayOutputStream();
        GameState.out = new DataOutputStream(sent);
        EntityManager.entities = new Vector();
        EntityManager.nextEntities = new Vector();
        EntityManager.previousEntities = new Vector();
        EntityManager.visibleEntities = new Vector();
        EntityManager.entityCache = new EntityCache();
        EntityManager.recentAttackers = new Vector(10);
        EntityManager.needsRefresh = true;
        EntityManager.targetX = EntityManager.targetY = 0;
        EntityManager.targetLocked = EntityManager.keepTarget = false;
        EntityManager.wanderRangeX = EntityManager.wanderRangeY = 2;
        GraphicsUtil.screenWidth = 240;
        GraphicsUtil.screenHeight = 320;
        GraphicsUtil.message = null;
        GraphicsUtil.messageTicks = 0;
        Resources.selectNearbyPet = false;
        PathFinder.finalCellId = -1;
        TileMap.lastCameraX = TileMap.lastCameraY = 0;
        player = actor(3, 1, 15, 15);
        player.hp = player.maxHp = 100;
        Monster.self = player;
        GraphicsUtil.centerOn(player.x, player.y, map); // camera (360, 80)
    }

    /**
     * Places the actor and makes its destination its own cell, so a frame does not start a walk
     * unless a test changes destRow or destCol.
     */
    private Actor actor(int type, int id, int row, int col) {
        Actor a = new Actor();
        EntityManager.setEntityInfo(a, type, id, 0);
        EntityManager.setGridPosition(a, (byte) row, (byte) col, (byte) 2, map);
        a.destRow = (byte) row;
        a.destCol = (byte) col;
        return a;
    }

    /** Another player: an actor of type 0 with its record, cached by id. */
    private Actor other(int id, int row, int col) {
        // Caching by id is what lets findEntity and the hit methods reach this actor; the Monster
        // record supplies the 120 HP and 50 MP that a reset restores.
        Actor a = actor(0, id, row, col);
        new Monster(id, "p" + id, 120, 50);
        EntityManager.entityCache.put(new Integer(id), a);
        return a;
    }

    /**
     * Home cell and spawn are the start cell, so after a chase the monster walks back here; speed
     * 2 is the walking pace that a chase raises and a return restores.
     */
    private Npc monster(int id, int row, int col) {
        Actor a = actor(1, id, row, col);
        a.hp = a.maxHp = 100;
        a.speed = 2;
        a.spawnRow = row;
        a.spawnCol = col;
        a.homeCell = a.cellId;
        Npc npc = new Npc(id, a);
        map.npcs.addElement(npc);
        return npc;
    }

    /**
     * Type 2 actors in map.pets are the quest NPCs that applyPetHit and the nearby-pet selection
     * work on.
     */
    private Pet pet(int id, int row, int col) {
        Actor a = actor(2, id, row, col);
        a.hp = a.maxHp = 50;
        Pet pet = new Pet(id, a);
        map.pets.addElement(pet);
        return pet;
    }

    /**
     * One game frame: returns the paint order as indexes into visibleEntities.
     */
    private int[] frame() {
        return EntityManager.updateEntities(player, map, map.pets, map.npcs);
    }

    /**
     * Moves the actor 8 px down inside its cell, to the cell's middle, so key steps start away
     * from the cell edges.
     */
    private void center(Actor a) {
        EntityManager.setPositionByCell(a, a.x, a.y + 8, a.direction, map);
    }

    /** The packets sent so far, each as {command, ints...}, checking the length field. */
    private List<int[]> packets() throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(sent.toByteArray()));
        List<int[]> list = new ArrayList<int[]>();
        while (in.available() > 0) {
            int command = in.readShort();
            int length = in.readShort();
            // Body is whole ints, so its length must be a multiple of 4; a command with no ints
            // has length 0.
            assertEquals(0, length % 4);
            int[] p = new int[1 + length / 4];
            p[0] = command;
            for (int i = 1; i < p.length; i++)
                p[i] = in.readInt();
            list.add(p);
        }
        // Emptied so the next call sees only packets sent after this one.
        sent.reset();
        return list;
    }

    /**
     * Returns the first skill id whose target type equals kind; fails the test if the table has
     * none.
     */
    private static int skillOfKind(int kind) {
        for (int id = 0; id < ActionTable.SKILL_TARGET_TYPES.length; id++)
            if (ActionTable.SKILL_TARGET_TYPES[id] == kind)
                return id;
        throw new AssertionError("no skill of kind " + kind);
    }

    /**
     * Row 3, column 5 is cell 3 * 30 + 5 = 95. By pixel, (517, 73) falls in that cell, yet x and y
     * keep the exact values given, not the cell's corner.
     */
    @Test
    public void placesActorByRowAndColumnByCellAndByPixel() {
        Actor a = new Actor();
        EntityManager.setGridPosition(a, (byte) 3, (byte) 5, (byte) 4, map);
        assertEquals(95, a.cellId);
        assertEquals(512, a.x); // (5 - 3) * 16 + 30 * 16
        assertEquals(64, a.y); // (5 + 3) * 8
        assertEquals(4, a.direction);
        Actor b = new Actor();
        EntityManager.setPositionById(b, 95, (byte) 1, map);
        assertEquals(3, b.row);
        assertEquals(5, b.col);
        assertEquals(512, b.x);
        assertEquals(64, b.y);
        Actor c = new Actor();
        EntityManager.setPositionByCell(c, 517, 73, (byte) 3, map);
        assertEquals(3, c.row);
        assertEquals(5, c.col);
        assertEquals(95, c.cellId);
        assertEquals(517, c.x);
        assertEquals(73, c.y);
        assertEquals(3, c.direction);
    }

    /**
     * Target 100 px left and 20 px down gives direction 3; 10 right and 50 down gives 2, while
     * facing keeps 3 since only a sideways turn changes it; 20 right and 20 up is a tie and gives
     * 1.
     */
    @Test
    public void turnsTowardTargetRestsAndQueuesSkill() {
        Actor t = new Actor();
        player.target = t;
        t.x = player.x - 100;
        t.y = player.y + 20;
        EntityManager.updateDirection(player);
        assertEquals(3, player.direction);
        assertEquals(3, player.facing);
        t.x = player.x + 10;
        t.y = player.y + 50;
        EntityManager.updateDirection(player);
        assertEquals(2, player.direction);
        assertEquals("facing keeps the last side", 3, player.facing);
        t.x = player.x + 20;
        t.y = player.y - 20;
        EntityManager.updateDirection(player);
        assertEquals("a tie turns vertically", 1, player.direction);

        player.bodyType = 1;
        EntityManager.updateFacingAnimation(player);
        assertEquals(5 + 1 + 14, player.animFrame);
        player.mounted = true;
        EntityManager.updateFacingAnimation(player);
        // A mounted actor has animFrame 0 whatever its body type.
        assertEquals(0, player.animFrame);
        player.mounted = false;

        t.x = player.x + 100;
        t.y = player.y;
        EntityManager.prepareSkill(player, 4);
        assertEquals(4, player.direction);
        byte[] body = (byte[]) player.actionFrames.elementAt(0);
        assertArrayEquals(new byte[]{0, 8 + 2 * 2 + 14, 1, 0, -1}, body);
        byte[] effect = (byte[]) player.effectFrames.elementAt(0);
        byte[] table = (byte[]) ((Object[]) ActionTable.SKILLS[4])[0];
        assertArrayEquals(table, effect);
        // The effect frames are a copy of the table entry, so changing them per actor leaves the
        // shared table unchanged.
        assertNotSame(table, effect);

        // A monster has frames 0 to 5 only: the cast shows its walking frame of the facing.
        Actor m = monster(50, 15, 18).actor;
        m.target = player;
        EntityManager.updateFacingAnimation(m);
        assertEquals(0, m.animFrame);
        EntityManager.prepareSkill(m, 4);
        assertEquals(3, m.direction);
        byte[] cast = (byte[]) m.actionFrames.elementAt(0);
        assertEquals(5, cast[1]);
        assertTrue(cast[1] + cast[2] <= 5);
        assertEquals(1, m.effectFrames.size());
    }

    /**
     * From the cell's middle each key moves 6 px: -4 right, -3 left, -2 down, -1 up, each with its
     * own direction and frame. Six more presses of -4 move 36 px and reach row 14, column 16, and
     * the cell id is recomputed from the pixel position.
     */
    @Test
    public void keysMovePlayerOverFreeCells() {
        center(player);
        int x = player.x, y = player.y;
        int[][] steps = {{-4, 6, 0, 4, 2}, {-3, -6, 0, 3, 2}, {-2, 0, 6, 2, 0}, {-1, 0, -6, 1, 1}};
        for (int[] s : steps) {
            EntityManager.handleCommand(s[0], player, map);
            x += s[1];
            y += s[2];
            assertEquals(x, player.x);
            assertEquals(y, player.y);
            assertEquals(s[3], player.direction);
            assertEquals(s[4], player.animFrame);
        }
        for (int i = 0; i < 6; i++)
            EntityManager.handleCommand(-4, player, map);
        assertEquals("one cell right on screen", 14, player.row);
        assertEquals(16, player.col);
        assertEquals(map.cellAt(player.x, player.y), player.cellId);
        assertEquals(6, player.speed);
    }

    /**
     * With the cells right and down-right blocked, holding right never stands on a blocked cell;
     * the player ends above the obstacle and past its right corner.
     */
    @Test
    public void playerSlidesPastBlockedCell() {
        map.blocked[14 * 30 + 16] = 1; // right of the player
        map.blocked[15 * 30 + 16] = 1; // and down-right
        center(player);
        int y = player.y;
        for (int i = 0; i < 10; i++) {
            EntityManager.handleCommand(-4, player, map);
            assertFalse("stands on a blocked cell at " + player.x + "," + player.y, TileMap.isBlocked(player.cellId));
        }
        assertTrue("passed above it", player.y < y);
        assertTrue("beyond its right corner", player.x > map.gridToPixel(14, 16)[0] + 16);
    }

    @Test
    public void alongTheEdgesEntersSideCellUnlessBlocked() {
        // {row, col, key, row entered, col entered, a cell beside it}: down and right along the
        // last column, then right along row 0
        int[][] edges = {{10, 29, -2, 11, 29, 11 * 30 + 28}, {10, 29, -4, 9, 29, 9 * 30 + 28}, {0, 10, -4, 0, 11, 10}};
        // For each edge case the player is tried twice: once with a cell beside the target
        // blocked, where two presses enter the target cell, and once with the target itself
        // blocked, where the player does not move.
        for (int i = 0; i < edges.length; i++) {
            int[] e = edges[i];
            for (int held = 0; held <= 1; held++) {
                map.blocked = new byte[900];
                map.blocked[held == 1 ? e[3] * 30 + e[4] : e[5]] = 1;
                EntityManager.setGridPosition(player, (byte) e[0], (byte) e[1], (byte) 2, map);
                center(player);
                int x = player.x, y = player.y;
                EntityManager.handleCommand(e[2], player, map);
                EntityManager.handleCommand(e[2], player, map);
                if (held == 1) {
                    assertEquals("held", x, player.x);
                    assertEquals(y, player.y);
                } else {
                    assertEquals(e[3], player.row);
                    assertEquals(e[4], player.col);
                }
            }
        }
    }

    /**
     * Flags 4, 512 and 1024 each stop movement and reset the frame to 5, the resting front frame.
     */
    @Test
    public void flagsHoldPlayer() {
        int[] flags = {4, 512, 1024};
        for (int i = 0; i < flags.length; i++) {
            player.stateFlags = flags[i];
            player.animFrame = 99;
            int x = player.x, y = player.y;
            EntityManager.handleCommand(-4, player, map);
            assertEquals(x, player.x);
            assertEquals(y, player.y);
            assertEquals("resting front frame", 5, player.animFrame);
        }
    }

    /**
     * The soft key sends command 85 with no body to dismount, then casts the last skill as
     * {command 11, player id 1, type 0, skill}; it also clears the path and locks the target. Once
     * on foot, the next press sends only the cast.
     */
    @Test
    public void softKeyDismountsAndUsesLastSkill() throws IOException {
        int self = skillOfKind(1);
        player.mounted = true;
        player.lastSkillId = self;
        player.path.addElement(new Integer(0));
        EntityManager.handleCommand(-6, player, map);
        List<int[]> p = packets();
        assertEquals(2, p.size());
        assertArrayEquals(new int[]{85}, p.get(0));
        assertArrayEquals(new int[]{11, 1, 0, self}, p.get(1));
        assertFalse(player.mounted);
        assertTrue(player.path.isEmpty());
        assertTrue(EntityManager.targetLocked);
        EntityManager.handleCommand(-6, player, map);
        p = packets();
        assertEquals("no second dismount", 1, p.size());
        assertEquals(11, p.get(0)[0]);
    }

    /**
     * kept is seen on the first frame; b only on the second. A newcomer takes full HP and MP from
     * its record (120 and 50), loses flags, hostility and effect slots, and is put on its
     * destination with resting frame 5, while kept's state stays as set.
     */
    @Test
    public void newEntityIsResetAndPlacedOnDestination() {
        Actor kept = other(8, 15, 13);
        EntityManager.nextEntities.addElement(kept);
        frame();
        kept.stateFlags = 512;
        kept.hostile = true;
        Actor b = other(7, 5, 5);
        Monster record = Monster.find(7);
        record.hp = 10;
        record.mp = 3;
        record.stateFlags = 512;
        b.hp = 10;
        b.stateFlags = 512 | 8;
        b.hostile = true;
        b.effectSlots[0] = new byte[4];
        b.destRow = 16;
        b.destCol = 14;
        EntityManager.nextEntities = new Vector();
        EntityManager.nextEntities.addElement(kept);
        EntityManager.nextEntities.addElement(b);
        EntityManager.needsRefresh = true;
        frame();
        assertEquals(120, b.hp);
        assertEquals(120, record.hp);
        assertEquals(50, record.mp);
        assertEquals(0, b.stateFlags);
        assertEquals(0, record.stateFlags);
        assertFalse(b.hostile);
        assertNull(b.effectSlots[0]);
        assertEquals(16, b.row);
        assertEquals(14, b.col);
        assertArrayEquals(map.gridToPixel(16, 14), new int[]{b.x, b.y});
        assertEquals(5, b.animFrame);
        assertEquals("an actor already present keeps its state", 512, kept.stateFlags);
        assertTrue(kept.hostile);
        assertFalse(EntityManager.needsRefresh);
    }

    /**
     * far is off screen and jumps straight to its destination, leaving visible entities without
     * it; w is on screen, gets a path ending at cell 17 * 30 + 13, steps along it frame by frame,
     * and then stays put once it arrives.
     */
    @Test
    public void onScreenActorWalksItsPathAndOffScreenOneIsPlaced() {
        Actor w = other(7, 15, 13);
        Actor far = other(9, 2, 2);
        far.destRow = 3;
        far.destCol = 28;
        EntityManager.nextEntities.addElement(w);
        EntityManager.nextEntities.addElement(far);
        frame();
        assertArrayEquals(map.gridToPixel(3, 28), new int[]{far.x, far.y});
        assertFalse(EntityManager.visibleEntities.contains(far));
        assertTrue(EntityManager.visibleEntities.contains(w));

        w.destRow = 17;
        int x = w.x, y = w.y;
        frame();
        assertEquals(new Integer(17 * 30 + 13), w.path.lastElement());
        assertTrue("took a step", w.x != x || w.y != y);
        for (int i = 0; i < 100 && !w.path.isEmpty(); i++)
            frame();
        assertTrue(w.path.isEmpty());
        int[] goal = map.gridToPixel(17, 13);
        assertTrue("within a step of the middle", Math.abs(w.x - goal[0]) < w.speed && Math.abs(w.y - goal[1] - 8) < w.speed);
        assertEquals(17, w.row);
        assertEquals(13, w.col);
        x = w.x;
        y = w.y;
        frame();
        assertEquals("stays", x, w.x);
        assertEquals(y, w.y);
    }

    /**
     * Visible list is a, b, c, player. Cells: b and c at 15 * 30 + 14 = 464, player 465, a 16 * 30
     * + 16 = 496. Within 464, c comes before b because b's y was raised by 4, giving order c, b,
     * player, a, that is {2, 1, 3, 0}.
     */
    @Test
    public void paintOrderIsByCellThenY() {
        Actor a = other(7, 16, 16);
        Actor b = other(8, 15, 14);
        Actor c = other(9, 15, 14);
        EntityManager.nextEntities.addElement(a);
        EntityManager.nextEntities.addElement(b);
        EntityManager.nextEntities.addElement(c);
        b.y += 4;
        int[] order = frame();
        assertEquals(player, EntityManager.visibleEntities.elementAt(3));
        assertArrayEquals(new int[]{2, 1, 3, 0}, order);
    }

    /**
     * With a target, the monster enters state 1 and speed doubles from 2 to 4; within 100 frames
     * it is within one tile of the player and not on a blocked cell. Once the player is 15 columns
     * from spawn it drops the target, returns to state 0 at speed 2, ends exactly on its home cell
     * and has full HP again.
     */
    @Test
    public void monsterChasesTargetThenWalksHome() {
        Npc npc = monster(50, 15, 18);
        Actor m = npc.actor;
        m.hp = 40;
        m.target = player;
        frame();
        assertEquals(1, m.aiState);
        assertEquals(4, m.speed);
        for (int i = 0; i < 100; i++)
            frame();
        assertSame(player, m.target);
        assertTrue("within a tile: " + (m.x - player.x) + "," + (m.y - player.y),
                Math.abs(m.x - player.x) <= 32 && Math.abs(m.y - player.y) <= 16);
        assertFalse(TileMap.isBlocked(m.cellId));

        EntityManager.setGridPosition(player, (byte) 15, (byte) 3, (byte) 2, map); // 15 columns from spawn
        int i = 0;
        while (i++ < 300 && !(m.target == null && m.aiState == 0))
            frame();
        assertNull(m.target);
        assertEquals(0, m.aiState);
        assertEquals(2, m.speed);
        assertEquals(m.homeCell, m.cellId);
        assertArrayEquals(map.cellToPixel(m.homeCell), new int[]{m.x, m.y});
        assertEquals("respawned", 100, m.hp);
        assertFalse(npc.removed);
    }

    /**
     * Mode 1 becomes 2 and a path is made to a cell within wanderRange (2) rows and columns of
     * spawn (15, 24); each frame moves at most one cell in row and column.
     */
    @Test
    public void monsterWandersNearSpawn() {
        // Standing 6 cells left of its spawn, it walks from its own cell to a cell near spawn.
        Actor m = monster(50, 15, 18).actor;
        m.spawnCol = 24;
        m.wanders = true;
        m.mode = 1;
        frame();
        assertEquals(2, m.mode);
        int goal = ((Integer) m.path.lastElement()).intValue();
        assertTrue(Math.abs(goal / 30 - 15) <= 2 && Math.abs(goal % 30 - 24) <= 2);
        int before = 15 * 30 + 18;
        for (int i = 0; i < 200 && !m.path.isEmpty(); i++) {
            frame();
            int cell = map.cellAt(m.x, m.y);
            assertTrue("step " + before + " to " + cell, Math.abs(cell / 30 - before / 30) <= 1 && Math.abs(cell % 30 - before % 30) <= 1);
            before = cell;
        }
        assertEquals(goal, map.cellAt(m.x, m.y));
    }

    /**
     * The walk ends at (14, 16), next to the quest NPC at (13, 15); only then does it become the
     * target and get selected, the player faces direction 1 with resting frame 6, and
     * selectNearbyPet is cleared so the next frame keeps the target.
     */
    @Test
    public void walkEndingNextToQuestNpcTargetsIt() {
        Pet q = pet(900, 13, 15);
        EntityManager.setGridPosition(player, (byte) 15, (byte) 20, (byte) 2, map);
        Resources.selectNearbyPet = true;
        PathFinder.findPath(15, 20, 14, 16, player.path);
        for (int i = 0; i < 100 && !player.path.isEmpty(); i++) {
            assertNull(player.target);
            EntityManager.followPath(player, map);
        }
        assertEquals(14, player.row);
        assertEquals(16, player.col);
        assertSame(q.actor, player.target);
        assertTrue(q.actor.selected);
        assertEquals(1, player.direction);
        assertEquals("resting back frame", 6, player.animFrame);
        assertFalse(Resources.selectNearbyPet);
        frame();
        assertSame("kept as target", q.actor, player.target);
    }

    /**
     * The player starts at (480, 240) and each call moves at most 8 px per axis toward (500, 230):
     * (488, 232), then (496, 230) with y stopping at the goal, then (500, 230). Once there, it
     * copies the companion's direction. The camera centres on a 240 by 320 screen: 500 - 120 =
     * 380, 230 - 160 = 70.
     */
    @Test
    public void moveTowardsFollowsPointThenJumpsWhenFar() {
        Actor companion = other(7, 15, 16);
        companion.direction = 1;
        GameState.companion = companion;
        int[][] steps = {{488, 232}, {496, 230}, {500, 230}};
        for (int[] s : steps) {
            EntityManager.moveTowards(player, 500, 230, map);
            assertEquals(s[0], player.x);
            assertEquals(s[1], player.y);
            assertEquals(4, player.direction);
            assertEquals(2, player.animFrame);
        }
        EntityManager.moveTowards(player, 500, 230, map);
        assertEquals("copies the companion", 1, player.direction);
        assertEquals(6, player.animFrame);
        assertEquals(380, GraphicsUtil.cameraX);
        assertEquals(70, GraphicsUtil.cameraY);
        assertEquals(map.rowAt(500, 230), player.row);

        // A far point is reached in one call. The camera is clamped to the map: x at (30 + 30) *
        // 16 - 240 = 720 and y at (30 + 30) * 8 - 320 = 160.
        EntityManager.moveTowards(player, 900, 400, map);
        assertEquals(900, player.x);
        assertEquals(400, player.y);
        assertEquals(720, GraphicsUtil.cameraX); // clamped: (30 + 30) * 16 - 240
        assertEquals(160, GraphicsUtil.cameraY);
        assertEquals(-1, TileMap.lastCameraX);
    }

    /**
     * A hit from the player's own record: HP 100 to 75 queues damage 25 with flag 512, fills an
     * effect slot and leaves recentAttackers empty. The second call, with 2 in that argument,
     * queues a floating miss {0, 0, 0}, clears the slot and adds no hit effect.
     */
    @Test
    public void hitOnPlayerQueuesHitAndMiss() {
        Monster me = GameState.playerInfo;
        int skill = skillOfKind(2);
        EntityManager.applyMonsterHit(me, skill, 75, 30, 512, 1, 7, 0, true);
        assertEquals(1, player.pendingHits.size());
        Object[] hit = (Object[]) player.pendingHits.elementAt(0);
        assertSame(me, hit[0]);
        assertArrayEquals(new int[]{25, 512, 3, 1}, (int[]) hit[1]);
        assertEquals(1, player.hitEffects.size());
        assertEquals(75, player.hp);
        assertEquals(75, me.hp);
        assertEquals(30, me.mp);
        assertEquals(512, player.stateFlags);
        assertNotNull(player.effectSlots[0]);
        assertTrue(EntityManager.recentAttackers.isEmpty());
        EntityManager.applyMonsterHit(me, skill, 75, 30, 2, 1, 7, 0, true);
        assertEquals("MISS", 1, player.floatingNumbers.size());
        assertArrayEquals(new int[]{0, 0, 0}, (int[]) player.floatingNumbers.elementAt(0));
        assertNull(player.effectSlots[0]);
        assertEquals(1, player.hitEffects.size());
    }

    /**
     * Two hits from the same attacker add it to recentAttackers once and log and show a single red
     * warning line, while each hit queues its skill. A final hit at HP 0 removes it from the list
     * and queues damage 120 (120 down to 0).
     */
    @Test
    public void attackerIsTrackedAndWarnedOfOnce() {
        Actor bandit = other(7, 15, 13);
        Monster record = Monster.find(7);
        record.name = "Bandit";
        int skill = skillOfKind(2);
        for (int i = 0; i < 2; i++)
            EntityManager.applyMonsterHit(record, skill, 120, 50, 0, 0, 7, 0, true);
        assertEquals(1, EntityManager.recentAttackers.size());
        assertSame(bandit, EntityManager.recentAttackers.elementAt(0));
        assertTrue(bandit.hostile);
        assertEquals(skill, bandit.lastSkillId);
        assertEquals(2, bandit.skillQueue.size());
        assertEquals(1, GameState.messageLog.lines.size());
        assertEquals("Bandit 正在攻击你！", GameState.messageLog.lines.elementAt(0));
        assertEquals(new Integer(0xff0000), GameState.messageLog.colors.elementAt(0));
        assertEquals("Bandit 正在攻击你！", GraphicsUtil.message);
        assertEquals(0xffffff, GraphicsUtil.messageColor);
        assertSame(Resources.noticeFont, GraphicsUtil.messageIcon);
        assertTrue(bandit.pendingHits.isEmpty());

        EntityManager.applyMonsterHit(record, skill, 0, 50, 4, 1, 1, 0, true);
        assertTrue("dead attackers leave", EntityManager.recentAttackers.isEmpty());
        assertArrayEquals(new int[]{120, 4, 0, 1}, (int[]) ((Object[]) bandit.pendingHits.elementAt(0))[1]);
        assertEquals(0, bandit.hp);
    }

    /**
     * HP 50 to 30 queues damage 20. A self-target skill also adds a skill effect, and the attacked
     * NPC is tracked until an HP 0 hit removes it.
     */
    @Test
    public void playerHitsQuestNpc() {
        Pet q = pet(900, 13, 15);
        int skill = skillOfKind(1);
        EntityManager.applyPetHit(q, skill, 30, 0, 1, 1, 0, true);
        assertArrayEquals(new int[]{20, 0, 2, 1}, (int[]) ((Object[]) q.actor.pendingHits.elementAt(0))[1]);
        assertSame(q, ((Object[]) q.actor.pendingHits.elementAt(0))[0]);
        assertEquals("self-target effect", 1, q.actor.skillEffects.size());
        assertEquals(1, q.actor.hitEffects.size());
        assertSame(q.actor, EntityManager.recentAttackers.elementAt(0));
        assertEquals(30, q.actor.hp);
        EntityManager.applyPetHit(q, skill, 30, 2, 1, 1, 0, true);
        assertArrayEquals(new int[]{0, 0, 0}, (int[]) q.actor.floatingNumbers.elementAt(0));
        EntityManager.applyPetHit(q, skill, 0, 0, 1, 1, 0, true);
        assertTrue(EntityManager.recentAttackers.isEmpty());
        assertEquals(2, q.actor.pendingHits.size());
    }

    /**
     * HP 100 to 60 queues damage 40. Skill -2 with full HP undoes death: not removed, deathTicks
     * and flags cleared, the respawn effect queued and no skill queued.
     */
    @Test
    public void playerHitsMonsterThatDiesAndRespawns() {
        Npc npc = monster(50, 15, 18);
        Actor m = npc.actor;
        int skill = skillOfKind(2);
        EntityManager.applyNpcState(npc, skill, 60, 0, 1, 1, 0, true);
        assertArrayEquals(new int[]{40, 0, 1, 1}, (int[]) ((Object[]) m.pendingHits.elementAt(0))[1]);
        assertSame(m, EntityManager.recentAttackers.elementAt(0));
        assertEquals(60, m.hp);
        EntityManager.applyNpcState(npc, skill, 0, 4, 1, 1, 0, true);
        assertTrue(EntityManager.recentAttackers.isEmpty());
        assertEquals(4, m.stateFlags);
        npc.removed = true;
        m.deathTicks = 12;

        EntityManager.applyNpcState(npc, -2, 100, 4, 0, 50, 1, false);
        assertFalse(npc.removed);
        assertEquals(0, m.deathTicks);
        assertEquals(0, m.stateFlags);
        assertEquals(100, m.hp);
        assertArrayEquals(ActionTable.RESPAWN_EFFECT, (byte[]) m.effectFrames.elementAt(0));
        assertTrue(m.skillQueue.isEmpty());
        assertEquals(2, m.pendingHits.size());
    }

    /**
     * Id 1 returns the player even though the cache maps 1 to another actor, so the player is
     * checked before the cache; an unknown id gives null.
     */
    @Test
    public void findsPlayerCachedActorsOrNothing() {
        Actor a = other(7, 15, 13);
        EntityManager.entityCache.put(new Integer(1), a);
        assertSame(player, EntityManager.findEntity(1));
        assertSame(a, EntityManager.findEntity(7));
        assertNull(EntityManager.findEntity(8));
    }

    /**
     * Each packet is {11, target id, target type, skill}. A self skill always targets the player.
     * An aimed skill at a monster sends the monster as type 1, but a kind-4 skill falls back to
     * the player. A player target is sent as type 0, as is no target, and an out-of-range id sends
     * nothing, so six packets remain.
     */
    @Test
    public void castSkillSendsTargetOfEachKind() throws IOException {
        int self = skillOfKind(1), aimed = skillOfKind(2), either = skillOfKind(4);
        Actor m = monster(50, 15, 18).actor;
        Actor p = other(7, 15, 13);
        EntityManager.castSkill(player, self);
        player.target = m;
        EntityManager.castSkill(player, aimed);
        EntityManager.castSkill(player, either);
        player.target = p;
        EntityManager.castSkill(player, either);
        player.target = player;
        EntityManager.castSkill(player, aimed);
        player.target = null;
        EntityManager.castSkill(player, either);
        EntityManager.castSkill(player, ActionTable.SKILLS.length);
        List<int[]> sent = packets();
        assertEquals(6, sent.size());
        assertArrayEquals(new int[]{11, 1, 0, self}, sent.get(0));
        assertArrayEquals(new int[]{11, 50, 1, aimed}, sent.get(1));
        assertArrayEquals("a monster target falls back to the player", new int[]{11, 1, 0, either}, sent.get(2));
        assertArrayEquals(new int[]{11, 7, 0, either}, sent.get(3));
        assertArrayEquals("type 3 is sent as 0", new int[]{11, 1, 0, aimed}, sent.get(4));
        assertArrayEquals(new int[]{11, 1, 0, either}, sent.get(5));
    }
}
