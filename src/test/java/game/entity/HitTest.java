/*
 * Feeds reports into onActorUpdate, onNpcUpdate and onSummonUpdate and checks what each leaves
 * behind. That covers queued actions, damage records, floating numbers and status effects on the
 * entity, hp and maxHp, the shared recentAttackers list and the chat alert. The file then checks
 * getEntity's lookup order and the packets sendAction writes, read back through Hub's sent. Hub
 * empties the attackers list and the entity map before each test.
 */
package game.entity;

import static game.entity.EntityController.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Reported hits and actions, the lookup by id and casting actions to the server. */
public class HitTest extends Hub {

    @Test
    public void actorUpdatesQueueNumbersTrackAttackersAndAlert() {
        Actor bandit = new Actor(10, "Bandit", 50, 20);
        Entity b = entity(0, 10, 6, 6);
        b.hp = 50;
        entityMap.put(new Integer(10), b);
        // The bandit casts targeted action 1, reported by a non-player (7, type 1): queued, one alert.
        onActorUpdate(bandit, 1, 50, 20, 0, 0, 7, 1, true);
        // The repeat queues a second action but adds neither a second attacker nor a second chat
        // line. The last action reads 1, and no damage is queued.
        onActorUpdate(bandit, 1, 50, 20, 0, 0, 7, 1, true);
        assertEquals(2, b.actionQueue.size());
        assertEquals(1, b.lastAction);
        assertTrue(b.damageQueue.isEmpty());
        assertEquals(1, recentAttackers.size());
        assertTrue(b.alerted);
        assertEquals(1, GameState.chat.lines.size());
        assertEquals("Bandit 正在攻击你！", GameState.chat.lines.elementAt(0));
        // The alert goes to chat in red and to the on-screen message, together with its icon.
        assertEquals(new Integer(0xff0000), GameState.chat.colors.elementAt(0));
        assertEquals("Bandit 正在攻击你！", GameUtil.message);
        assertSame(GameResources.msgIcon, GameUtil.messageIcon);

        // The local player hits it for 20 with caster-type action 2, which sets flag 512.
        onActorUpdate(bandit, 2, 30, 20, 512, 1, 1, 0, true);
        assertSame(((Object[]) ActionTable.actions[2])[0], b.hitEffects.elementAt(0));
        assertEquals(11, ((byte[]) b.statusEffects.elementAt(0))[0]);
        Object[] hit = (Object[]) b.damageQueue.elementAt(0);
        assertSame(bandit, hit[0]);
        // The record pairs the actor with amount 20 and flags 512. Hp on both the actor and the
        // entity already reads the reported 30, and effect slot 0 is filled.
        assertArrayEquals(new int[]{20, 512, 0, 1}, (int[]) hit[1]);
        assertEquals(30, bandit.hp);
        assertEquals(30, b.hp);
        assertEquals(512, bandit.flags);
        assertNotNull(b.effectSlots[0]);
        // A miss with flag 2 shows at once; a report above maxHp raises it; hp 0 leaves the list.
        onActorUpdate(bandit, -1, 30, 20, 2, 1, 1, 0, true);
        assertArrayEquals(new int[]{0, 0, 0}, (int[]) b.floatingNumbers.elementAt(0));
        onActorUpdate(bandit, -1, 80, 20, 0, 1, 7, 1, false);
        // maxHp was 50 from the constructor; the report of 80 lifts it.
        assertEquals(80, bandit.maxHp);
        onActorUpdate(bandit, -1, 0, 20, 0, 1, 7, 1, false);
        assertTrue(recentAttackers.isEmpty());
        // Hits on the player show whoever dealt them.
        onActorUpdate(local, -1, 90, 50, 0, 1, 7, 1, false);
        // A hit on the local actor lands on Actor.playerEntity, which takes the reported hp 90.
        assertEquals(1, player.damageQueue.size());
        assertEquals(90, player.hp);
    }

    @Test
    public void npcAndSummonUpdatesMissReviveAndCapTheAttackers() {
        NpcEntry npc = new NpcEntry(5, entity(2, 5, 8, 8));
        npc.entity.hp = 40;
        onNpcUpdate(npc, 1, 40, 2, 1, 1, 0, true);
        assertArrayEquals(new int[]{0, 0, 0}, (int[]) npc.entity.floatingNumbers.elementAt(0));
        assertTrue(recentAttackers.contains(npc.entity));
        onNpcUpdate(npc, -1, 0, 0, 1, 1, 0, true);
        // The record's first value, 40, equals the drop from hp 40 to 0.
        assertArrayEquals(new int[]{40, 0, 2, 1}, (int[]) ((Object[]) npc.entity.damageQueue.elementAt(0))[1]);
        assertFalse(recentAttackers.contains(npc.entity));
        assertEquals(0, npc.entity.hp);

        Summon summon = new Summon(6, entity(1, 6, 9, 9));
        summon.expired = true;
        summon.entity.blinkCounter = 12;
        // Action -2 brings the expired summon back: counter and flags cleared, hp 60, one overlay
        // queued and nothing else queued. The summon also stands at the front of the attackers.
        onSummonUpdate(summon, -2, 60, 4, 0, 9, 1, true);
        assertFalse(summon.expired);
        assertEquals(0, summon.entity.blinkCounter);
        assertEquals(0, summon.entity.flags);
        assertEquals(60, summon.entity.hp);
        assertArrayEquals(new byte[]{8, 0, 5, 0, 0}, (byte[]) summon.entity.overlayQueue.elementAt(0));
        assertTrue(summon.entity.actionQueue.isEmpty());
        assertTrue(summon.entity.damageQueue.isEmpty());
        assertSame(summon.entity, recentAttackers.elementAt(0));

        for (int i = 0; i < 10; i++)
            onSummonUpdate(new Summon(20 + i, entity(1, 20 + i, 3, 3)), -1, 5, 0, 1, 1, 0, true);
        // Ten later attackers leave the list at ten with the revived summon gone, so it holds at
        // most ten and drops the earliest entry.
        assertEquals(10, recentAttackers.size());
        assertFalse(recentAttackers.contains(summon.entity));
    }

    @Test
    public void getEntityFindsThePlayerAndTheMap() {
        Entity other = entity(0, 10, 2, 2);
        entityMap.put(new Integer(10), other);
        // The local id never reads the map.
        entityMap.put(new Integer(1), entity(0, 1, 2, 2));
        assertSame(player, getEntity(1));
        assertSame(other, getEntity(10));
        assertNull(getEntity(12));
    }

    @Test
    public void sendActionTargetsByActionType() throws Exception {
        // Types by action: 1 a target, 2 the caster, 0 and 3 the target or else the caster.
        Entity caster = entity(0, 30, 2, 2), target = entity(3, 31, 2, 3);
        caster.target = target;
        sendAction(caster, 1);
        sendAction(caster, 2);
        sendAction(caster, 3);
        target.kind = 1;
        sendAction(caster, 3);
        caster.target = null;
        sendAction(caster, 0);
        sendAction(caster, ActionTable.actions.length);
        // Five packets for six calls: the index one past the table sends nothing. Every packet is
        // command 11 with an id, 0 and the action. Id 1 is the local player's, not the caster's
        // 30, and a target of kind 1 makes action 3 fall back from 31 to 1.
        assertEquals("11[31,0,1] 11[1,0,2] 11[31,0,3] 11[1,0,3] 11[1,0,0]", sent());
    }
}
