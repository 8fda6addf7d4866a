/*
 * Keeps every actor in the current map in step: each update swaps in a new actor list, walks
 * actors along their paths, runs the monster chase-and-return AI and gathers the actors now on
 * screen, returning their draw order sorted by cell id and then y. The draw methods paint one
 * actor at a time: shadow and markers, body or action frames, name and HP bar, state effects,
 * icons, floating damage numbers and the effect queues, each queue showing its head frame. The
 * apply methods take hit and state results for monsters, pets and NPCs, queue skill animations and
 * damage numbers, and keep a bounded recent-attacker list. All state is static, including the
 * shared targetX/targetY goal written by the movement helpers and read back by isAtTarget, so
 * actors moving in the same frame share one goal. The indices returned by updateEntities point
 * into visibleEntities, which the next update call clears and refills.
 */
package brrp.world;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import logging.Console;

/**
 * Has only static members, so every caller works on one shared set of lists, targets and flags.
 */
public final class EntityManager {

	public static boolean initialized = false;

	/**
	 * Pixel goal of the current movement step. It is written by stepVertical, stepHorizontal and,
	 * for the player actor (type 3) only, by followPath. It is read by isAtTarget, moveStraight
	 * and moveDiagonal. Every actor shares it.
	 */
	public static int targetX;
	public static int targetY;
	/**
	 * Passed to GraphicsUtil.randomOffset when a wandering type-1 actor picks a goal around its
	 * spawn cell in updateAiState.
	 */
	public static short wanderRangeX = 2;
	public static short wanderRangeY = 2;
	/**
	 * The apply methods drop the oldest entry when the size is over 9 before adding, and check
	 * contains first. The list therefore holds at most 10 actors and no duplicates. An actor is
	 * removed when a hit leaves it at hp 0.
	 */
	public static Vector recentAttackers = new Vector(10);
	/**
	 * Set by the -6 command. Cleared when the player's target is lost, either on death in
	 * drawEntityBody or when it goes off screen in updateEntities, unless keepTarget is set.
	 */
	public static boolean targetLocked;
	public static boolean keepTarget;
	public static boolean dirty;
	/**
	 * On a refresh, updateEntities moves the old entities Vector here so that it can tell which
	 * actors are new. It then empties that Vector after the pass.
	 */
	public static Vector previousEntities;
	/**
	 * Assigned to entities on a refresh. Right after that, both fields name the same Vector until
	 * nextEntities is given another one.
	 */
	public static Vector nextEntities;
	public static Vector entities;
	/**
	 * Rebuilt by every updateEntities call, in this order: listed entities, NPCs, pets, then the
	 * player. collectIfVisible appends to it.
	 */
	public static Vector visibleEntities;
	/**
	 * Maps Integer ids to Actor objects for findEntity. The player id is answered from
	 * Monster.self instead.
	 */
	public static EntityCache entityCache;
	/**
	 * Starts true so the first updateEntities call performs the list swap. That call clears it
	 * after checking every actor of the new list.
	 */
	public static boolean needsRefresh;

	static {
		// All lists start empty, so the first refresh has no previous actors and treats every
		// listed actor as new.
		previousEntities = new Vector();
		nextEntities = new Vector();
		entities = new Vector();
		visibleEntities = new Vector();
		entityCache = new EntityCache();
		needsRefresh = true;
	}

    /**
     * appearance is read as an unsigned byte key, and 0 removes the weapon sprite. Keys 145..176
     * form four blocks of 8, and each block fixes bodyType, a weapon sprite base and a glow frame
     * base. Keys outside those blocks keep base 0 and leave bodyType as it was.
     */
    public static void setAppearance(Actor actor, byte appearance, byte level, byte group, boolean mounted) {
        // Unsigned form of appearance. For example, byte -111 becomes 145, the first key of the
        // first block.
        int key;
        actor.weaponGroup = group;
        // Only a change of mount re-picks the facing frame, because updateFacingAnimation uses
        // frame 0 for mounted non-monsters and a directional frame otherwise.
        if (actor.mounted != mounted) {
            actor.mounted = mounted;
            updateFacingAnimation(actor);
        }
        if ((key = (255 & appearance)) == 0) {
            actor.weaponSprite = 0;
            return;
        }
        int base = 0;
        int frameBase = 0;
        if (key >= 145 && key <= 152) {
            actor.bodyType = 1;
            base = 60;
            frameBase = 10;
        } else if (key >= 153 && key <= 160) {
            actor.bodyType = 0;
            base = 30;
            frameBase = 19;
        } else if (key >= 161 && key <= 168) {
            actor.bodyType = 0;
            base = 50;
            frameBase = 1;
        } else if (key >= 169 && key <= 176) {
            actor.bodyType = 1;
            base = 40;
            frameBase = 28;
        }
        // Maps the 8 keys of a block to offsets 0,1,1,2,2,3,3,4 above the block base. Example: key
        // 150 gives (5 % 8 + 1) / 2 = 3, so with base 60 the sprite is 63.
        actor.weaponSprite = (byte) (base + (((key - 145) % 8) + 1) / 2);
        // Levels 0..3 carry no glow. The overlay array is dropped so drawEntityBody skips it.
        if (level < 4) {
            actor.glowFrame = null;
            return;
        }
        // Each level from 4 up owns 3 glow frames, one for each value directionToFrame can
        // return (0..2). Example: frameBase 10 and level 6 give 10 + 2 * 3 = 16, so the facings
        // use 16, 17 and 18.
        actor.glowBase = (byte) (frameBase + (level - 4) * 3);
        // The 4-byte array is allocated once and then reused while the level stays at 4 or more.
        if (actor.glowFrame == null) {
            actor.glowFrame = new byte[4];
        }
        // Byte 0 holds 9, the same id that drawEntityBody passes as the second argument when it
        // draws this overlay. Bytes 2 and 3 start at 0 on every appearance change.
        actor.glowFrame[0] = 9;
        // This is only the initial facing. drawEntityBody rewrites byte 1 from paintDirection on
        // each draw.
        actor.glowFrame[1] = (byte) (actor.glowBase + directionToFrame(actor.direction));
        actor.glowFrame[2] = 0;
        actor.glowFrame[3] = 0;
    }

    /**
     * type and spriteId are narrowed to byte, so values outside -128..127 wrap.
     */
    public static void setEntityInfo(Actor actor, int type, int id, int spriteId) {
        actor.type = (byte) type;
        actor.id = id;
        actor.spriteId = (byte) spriteId;
    }

    /**
     * Picks the sprite folder and cache set by type: 1 uses monsters, 4 uses skill effects, and
     * every other type uses the general set. Being synchronized, loads from different threads run
     * one at a time on the class lock.
     */
    public static synchronized SpriteLoader loadSprite(int type, int id) {
        if (type == 1)
            return SpriteLoader.load("/mo/", id, SpriteLoader.monsterSet);
        if (type == 4)
            return SpriteLoader.load("/sk/", id, SpriteLoader.skillSet);
        return SpriteLoader.load("/gb/", id, SpriteLoader.generalSet);
    }

    /**
     * Queued action frames win over the idle body. The per-type drawing below runs only when
     * actionFrames is empty. The weapon glow is drawn after either path.
     */
    private static void drawEntityBody(Graphics graphics, Actor actor, int x, int y, int paintW, int paintH, boolean mirror, byte paintDirection) {
        Image image;
        if (actor.actionFrames.isEmpty()) {
            if (actor.type == 2) {
                // Pets whose absolute id ends in 01 use map icon 91. Other pets load an /npc/
                // image keyed by the last two digits of spriteId.
                if (GraphicsUtil.abs(actor.id) % 100 == 1) {
                    image = TileMap.getIcon(91);
                } else {
                    image = GraphicsUtil.loadImage(actor.spriteId % 100, Pet.imageCache, "/npc/");
                }
                if (image != null) {
                    int imageWidth = image.getWidth();
                    int imageHeight = image.getHeight();
                    // Anchors the image bottom-centre with 5 px below the feet point. Example: a
                    // 30x40 image at (100, 200) is drawn from (85, 165).
                    graphics.drawImage(image, x - imageWidth / 2, y - imageHeight + 5, 0);
                }
            } else if (actor.type == 3 || actor.type == 0) {
                // State bit 4 forces the pose 4 + bodyType * 14 (18 for bodyType 1) and drops the
                // mount, so the unmounted body sprite is used.
                if ((actor.stateFlags & 4) == 4) {
                    actor.mounted = false;
                    actor.animFrame = (byte) (4 + actor.bodyType * 14);
                } else if (actor.animFrame == (byte) (4 + actor.bodyType * 14)) {
                    updateFacingAnimation(actor);
                }
                // Mounted actors draw sprite 10 of their type set and use the stored facing rather
                // than paintDirection.
                if (actor.mounted)
                    SpriteRenderer.drawActor(graphics, loadSprite(actor.type, 10), actor, x, y, paintW, paintH, mirror, actor.facing);
                else
                    SpriteRenderer.drawActor(graphics, loadSprite(actor.type, actor.spriteId), actor, x, y, paintW, paintH, mirror, paintDirection);
            } else if (actor.type == 1) {
                // Bit 4 on a monster runs a death sequence: its path is dropped, and deathTicks
                // counts draws up to 20.
                if ((actor.stateFlags & 4) == 4) {
                    if (!actor.path.isEmpty()) {
                        actor.path.removeAllElements();
                        updateFacingAnimation(actor);
                    }
                    actor.deathTicks++;
                    // blinks after the first few ticks
                    if (actor.deathTicks % 2 == 0 || actor.deathTicks <= 5)
                        SpriteRenderer.drawActor(graphics, loadSprite(actor.type, actor.spriteId), actor, x, y, paintW, paintH, mirror, paintDirection);
                    // The drop list is emptied on each draw of a dying monster.
                    Resources.dropList.removeAllElements();
                    Npc npc = TileMap.findNpc(actor.id);
                    if (npc != null) {
                        // If the player had this monster as target, the target is dropped and
                        // deselected so nothing keeps pointing at a dead actor.
                        if (Monster.self.target != null && Monster.self.target.id == npc.id) {
                            if (!keepTarget) targetLocked = false;
                            Monster.self.target.selected = false;
                            Monster.self.target = null;
                        }
                        // At 20 draws the flags and counter reset and the NPC is marked removed,
                        // which updateEntities then skips.
                        if (actor.deathTicks >= 20) {
                            actor.stateFlags = 0;
                            actor.deathTicks = 0;
                            npc.removed = true;
                        }
                    }
                } else {
                    SpriteRenderer.drawActor(graphics, loadSprite(actor.type, actor.spriteId), actor, x, y, paintW, paintH, mirror, paintDirection);
                }
            }
        } else {
            drawAnimationQueue(graphics, actor, x, y, paintW, paintH, actor.actionFrames, paintDirection, false);
        }
        if (actor.weaponSprite != 0) {
            // The glow is not drawn while mounted. Its direction frame follows paintDirection, which
            // may differ from actor.direction.
            if (actor.glowFrame != null && !actor.mounted) {
                actor.glowFrame[1] = (byte) (actor.glowBase + directionToFrame(paintDirection));
                SpriteRenderer.drawFrame(graphics, 4, 9, -1, -1, actor.glowFrame, null, x, y, paintW, paintH, mirror, paintDirection);
            }
        }
    }

    /**
     * Draw order matters for layering: shadow, selection marker, effects drawn behind the body,
     * body, name, HP bar, state effects, icons, floating numbers, front effects, skill effects,
     * then hit effects with their pending numbers.
     */
    public static void drawEntity(Graphics graphics, Actor actor, int screenX, int screenY, int paintW, int paintH, boolean mirror, byte paintDirection) {
        // White (0xFFFFFF) is the default name colour. Type rules below change it, and selected
        // and hostile override those in that order.
        int nameColor = 16777215;
        int effectKind = -1;
        int startX;
        // Stays empty unless nameMode 1 or 3 finds a guild or title. It is still drawn, as a blank
        // line, in those modes.
        String otherName = "";
        // A queued skill starts only when the actor has stopped walking and no effect is playing.
        // prepareSkill turns the actor to its target first. Then the queue is cut back if it has
        // grown to 8.
        if (actor.path.isEmpty() && !actor.skillQueue.isEmpty() && actor.effectFrames.isEmpty()) {
            prepareSkill(actor, ((Byte)actor.skillQueue.elementAt(0)).byteValue());
            actor.skillQueue.removeElementAt(0);
            trimQueue(actor.skillQueue);
        }
        // effectKind is byte 4 of the head effect frame, and -1 when no effect is queued. It
        // decides whether effects go behind or in front of the body.
        if (!actor.effectFrames.isEmpty()) {
            byte[] firstEffect = (byte[])actor.effectFrames.elementAt(0);
            effectKind = firstEffect[4];
        }
        // Pets (type 2) have no shadow. Others get it 12 px left and 6 px up from the feet.
        if (actor.type != 2) {
            graphics.drawImage(Resources.shadow, screenX - 12, screenY - 6, 0);
        }

        // A selected actor gets the selection marker. An unselected player actor (type 3) gets its
        // own marker instead.
        if (actor.selected)
            SpriteRenderer.drawFrame(graphics, 4, 1, -1, -1, ActionTable.SELECTION_EFFECT, null, screenX, screenY, paintW, paintH, mirror, (byte) 1);
        else if (actor.type == 3)
            SpriteRenderer.drawFrame(graphics, 4, 1, -1, -1, ActionTable.PLAYER_EFFECT, null, screenX, screenY, paintW, paintH, mirror, (byte) 1);

        // these effect kinds are drawn behind the body
        if (effectKind == 3 || effectKind == 2 || effectKind == 11) {
            drawAnimationQueue(graphics, actor, screenX, screenY, paintW, paintH, actor.effectFrames, paintDirection, true);
        }

        drawEntityBody(graphics, actor, screenX, screenY, paintW, paintH, mirror, paintDirection);

        // The player's own draw also publishes two status flags: the target carries bit 2048, or
        // the player carries any of bits 8, 16, 32 or 64.
        if (actor.type == 3) {
            Monster.targetHasStatus = actor.target != null && (actor.target.stateFlags & 2048) == 2048;
            Monster.selfHasStatus = (actor.stateFlags & 8) == 8 || (actor.stateFlags & 16) == 16 || (actor.stateFlags & 32) == 32 || (actor.stateFlags & 64) == 64;
            nameColor = 780273;
            if (Resources.nameMode == 1 && !GameState.playerInfo.guildName.equals("")) {
                otherName = "【" + GameState.playerInfo.guildName + "】";
            } else if (Resources.nameMode == 3 && !GameState.playerInfo.titleName.equals("")) {
                otherName = "【" + GameState.playerInfo.titleName + "】";
            }
            // The name is copied in only when names show or the actor is selected. Otherwise the
            // previous name stays.
            if (Resources.nameMode > 0 || actor.selected) {
                actor.name = GameState.playerInfo.name;
            }
        } else if (actor.type == 0) {
            nameColor = 780273;
            // Other players (type 0) take guild, title and name from their Monster record, which
            // is looked up again for each field.
            if (Resources.nameMode == 1 && !Monster.find(actor.id).guildName.equals("")) {
                otherName = "【" + Monster.find(actor.id).guildName + "】";
            } else if (Resources.nameMode == 3 && !Monster.find(actor.id).titleName.equals("")) {
                otherName = "【" + Monster.find(actor.id).titleName + "】";
            }
            if (Resources.nameMode > 0 || actor.selected) {
                actor.name = Monster.find(actor.id).name;
            }
            if (actor.highlighted) nameColor = 16724991;
        } else if (actor.type == 1) {
            actor.name = Npc.nameOf(actor.templateId);
        } else if (actor.type == 2) {
            nameColor = 65280;
        }

        // Later checks win, so hostile red (0xFF0000) beats selected yellow (0xFFFF00), which
        // beats the type colours.
        if (actor.selected) nameColor = 16776960;
        if (actor.hostile) nameColor = 16711680;

        // Names show when selected, in nameMode 2 or 3, or in mode 1 for players only.
        if (actor.selected || Resources.nameMode == 2 || Resources.nameMode == 3 || (Resources.nameMode == 1 && (actor.type == 0 || actor.type == 3))) {
            // The name sits 45 px plus one font height above the feet. Mounted actors add 20 px
            // more.
            int textY = screenY - 45 - GraphicsUtil.fontHeight;
            if (actor.mounted) {
                textY -= 20;
            }
            GraphicsUtil.drawString(graphics, actor.name, screenX, textY, Graphics.HCENTER | Graphics.TOP, nameColor);
            if (Resources.nameMode == 3 || Resources.nameMode == 1) {
                GraphicsUtil.drawString(graphics, otherName, screenX, textY - GraphicsUtil.fontHeight, Graphics.HCENTER | Graphics.TOP, nameColor);
            }
        }

        // The HP bar is for monsters and live pets. Its fill is hp * 40 / maxHp pixels; for
        // example, hp 30 of 120 fills 10 of 40.
        if ((actor.selected || (Resources.nameMode == 2 || Resources.nameMode == 3)) && (actor.type == 1 || (actor.type == 2 && actor.hp > 0))) {
            GraphicsUtil.drawBar(graphics, screenX - 20, screenY - 45 - GraphicsUtil.fontHeight - 5, actor.hp * 40 / actor.maxHp, 40, 0);
        }

        drawEffects(graphics, actor, screenX, screenY, paintW, paintH);

        // Pet mode 0, 1 or 2 picks the status icon with the same index, centred 65 px plus a font
        // height above the feet.
        if (actor.type == 2) {
            if (actor.mode == 2) {
                startX = screenX - Pet.statusIcons[2].getWidth() / 2;
                graphics.drawImage(Pet.statusIcons[2], startX, screenY - 65 - GraphicsUtil.fontHeight, 0);
            } else if (actor.mode == 0) {
                startX = screenX - Pet.statusIcons[0].getWidth() / 2;
                graphics.drawImage(Pet.statusIcons[0], startX, screenY - 65 - GraphicsUtil.fontHeight, 0);
            } else if (actor.mode == 1) {
                startX = screenX - Pet.statusIcons[1].getWidth() / 2;
                graphics.drawImage(Pet.statusIcons[1], startX, screenY - 65 - GraphicsUtil.fontHeight, 0);
            }
        } else if (actor.type == 3 || actor.type == 0) {
            // The status icon goes at the feet x, or at the right end of the name when the name is
            // drawn, so the two don't overlap.
            if (actor.showIcon) {
                startX = screenX;
                int startY = screenY - 45 - (GraphicsUtil.fontHeight + Resources.iconOn.getHeight()) / 2;
                if (actor.mounted) {
                    startY -= 20;
                }
                if (actor.selected || Resources.nameMode == 2 || Resources.nameMode == 3 || (Resources.nameMode == 1 && (actor.type == 0 || actor.type == 3))) {
                    startX = screenX + GraphicsUtil.font.stringWidth(actor.name) / 2;
                }
                if (actor.iconActive) {
                    graphics.drawImage(Resources.iconOn, startX, startY, 0);
                } else
                    graphics.drawImage(Resources.iconOff, startX, startY, 0);
            }
        }

        // drawFloatingNumber ages each entry and may remove the one at floatingIndex during this
        // loop.
        if (!actor.floatingNumbers.isEmpty()) {
            for (int floatingIndex = 0; floatingIndex < actor.floatingNumbers.size(); floatingIndex++) {
                drawFloatingNumber(graphics, actor, floatingIndex, (int[])actor.floatingNumbers.elementAt(floatingIndex), screenX, screenY - 40);
            }
        }
        // Every kind other than 3, 2 and 11 is drawn over the body. An empty queue draws nothing.
        if (effectKind != 3 && effectKind != 2 && effectKind != 11) {
            drawAnimationQueue(graphics, actor, screenX, screenY, paintW, paintH, actor.effectFrames, paintDirection, true);
        }
        // Only the head skill effect is drawn, mirrored and in direction 1. The queue is cut back
        // once it reaches 8 entries.
        if (!actor.skillEffects.isEmpty()) {
            byte[] effect = (byte[]) actor.skillEffects.elementAt(0);
            SpriteRenderer.drawFrame(graphics, 4, effect[0], -1, -1, effect, actor.skillEffects, screenX, screenY, paintW, paintH, true, (byte) 1);
            trimQueue(actor.skillEffects);
        }
        drawAndPopFrames(graphics, actor, screenX, screenY, paintW, paintH, actor.hitEffects);
    }

    /**
     * Draws the state effects that refreshEffects placed in the slots. A null array or slot is
     * skipped.
     */
    private static void drawEffects(Graphics graphics, Actor actor, int screenX, int screenY, int paintW, int paintH) {
        if (actor.effectSlots == null)
            return;
        for (int i = 0; i < actor.effectSlots.length; i++) {
            if (actor.effectSlots[i] != null)
                SpriteRenderer.drawFrame(graphics, 4, actor.effectSlots[i][0], -1, -1, actor.effectSlots[i], null, screenX, screenY, paintW, paintH, true, (byte) 1);
        }
    }

    /**
     * Bounds a queue: at 8 or more entries the 5 oldest are dropped. For example, 9 entries leave
     * 4.
     */
    private static void trimQueue(Vector queue) {
        if (queue.size() >= 8) {
            for (int removed = 0; removed < 5; removed++) {
                queue.removeElementAt(0);
            }
        }
    }

    /**
     * Draws the head of frames, which is the hit-effect queue when called from drawEntity. Then it
     * moves one pending hit into a floating number.
     */
    private static void drawAndPopFrames(Graphics g, Actor actor, int screenX, int screenY, int paintW, int paintH, Vector frames) {
        byte[] frame = null;
        if (!frames.isEmpty()) {
            frame = (byte[])frames.elementAt(0);
            SpriteRenderer.drawFrame(g, 4, frame[0], -1, -1, frame, frames, screenX, screenY, paintW, paintH, true, (byte) 1);
            trimQueue(frames);
        }
        // pending hits are shown only once the current hit animation has finished
        if (frame != null && frame[3] != frame[2]) {
            return;
        }

        // Each pending hit is {source object, {amount, flags, actor type, role}}, as built by the
        // apply methods.
        if (actor.pendingHits != null && !actor.pendingHits.isEmpty()) {
            Object[] hit = (Object[])actor.pendingHits.elementAt(0);
            int[] info = (int[])hit[1];
            if (info[2] == 3 || info[2] == 0) {
                Monster monster = (Monster)hit[0];
                // A player or other-player hit whose actor has left the cache stays queued,
                // because the return comes before its removal.
                if (findEntity(monster.id) == null)
                    return;
                addMonsterEvent(monster, info[0], (short) info[1], true);
            } else if (info[2] == 2) {
                addPetEvent((Pet)hit[0], info[0], (short) info[1], true);
            } else if (info[2] == 1) {
                addNpcEvent((Npc)hit[0], info[0], (short) info[1], true);
            }
            // One pending hit is turned into a number per draw, so several hits show one after
            // another.
            actor.pendingHits.removeElementAt(0);
            trimQueue(actor.pendingHits);
        }
    }

    /**
     * Six state bits map to six slots: 512 to 0, 2048 to 1, 8192 to 2, 16384 to 3, 4096 to 4 and
     * 1024 to 5. A cleared bit empties its slot. effectSlots must already hold at least six
     * entries.
     */
    public static void refreshEffects(Actor actor) {
        if ((actor.stateFlags & 512) == 512) {
            setEffectSlot(actor, 0, ActionTable.STATE_EFFECT_512);
        } else {
            actor.effectSlots[0] = null;
        }
        if ((actor.stateFlags & 2048) == 2048) {
            setEffectSlot(actor, 1, ActionTable.STATE_EFFECT_2048);
        } else {
            actor.effectSlots[1] = null;
        }
        if ((actor.stateFlags & 8192) == 8192) {
            setEffectSlot(actor, 2, ActionTable.STATE_EFFECT_8192);
        } else
            actor.effectSlots[2] = null;
        if ((actor.stateFlags & 16384) == 16384) {
            setEffectSlot(actor, 3, ActionTable.STATE_EFFECT_16384);
        } else
            actor.effectSlots[3] = null;
        if ((actor.stateFlags & 4096) == 4096) {
            setEffectSlot(actor, 4, ActionTable.STATE_EFFECT_4096);
        } else
            actor.effectSlots[4] = null;
        if ((actor.stateFlags & 1024) == 1024) {
            setEffectSlot(actor, 5, ActionTable.STATE_EFFECT_1024);
        } else
            actor.effectSlots[5] = null;
    }

    /**
     * A filled slot is left alone, so an effect already playing keeps its frame progress. A new
     * slot copies the preset into a fresh 4-byte array.
     */
    private static void setEffectSlot(Actor actor, int slot, byte[] preset) {
        if (actor.effectSlots[slot] != null) return;
        actor.effectSlots[slot] = new byte[4];
        for (int i = 0; i < preset.length; i++) {
            actor.effectSlots[slot][i] = preset[i];
        }
    }

    /**
     * Draws the head of a frame queue. With isEffect false it uses the actor's own sprite and
     * weapon. With isEffect true it draws from the skill set, using the id in byte 0. A negative
     * byte 0 draws nothing.
     */
    public static void drawAnimationQueue(Graphics graphics, Actor actor, int screenX, int screenY, int paintW, int paintH, Vector frames, byte paintDirection, boolean isEffect){
        byte[] frame;
        byte type;
        byte id;
        byte weaponSprite;
        byte weaponGroup;
        // An empty queue draws nothing and leaves the animation frame as it is.
        if(!frames.isEmpty()){
            frame = (byte[])frames.elementAt(0);
            if(frame[0] >= 0){
                if(!isEffect){
                    type = actor.type;
                    id = actor.spriteId;
                    weaponSprite = actor.weaponSprite;
                    weaponGroup = actor.weaponGroup;
                }else{
                    type = 4;
                    id = frame[0];
                    weaponSprite = -1;
                    weaponGroup = -1;
                }
                SpriteRenderer.drawFrame(graphics, type, id, weaponSprite, weaponGroup, frame, frames, screenX, screenY, paintW, paintH, true, paintDirection);
            }
            // drawFrame is given the Vector. Once the actor's own action queue is empty after
            // drawing, the facing frame is restored so the idle pose returns.
            if(frames.isEmpty() && !isEffect){
                updateFacingAnimation(actor);
            }
        }
    }

    /**
     * Sends command 11 with {target id, target type, skill id}. Only the upper bound of skillId is
     * checked, and target types other than 1, 2 and 4 send nothing.
     */
    public static void castSkill(Actor caster, int skillId) {
        if (skillId > ActionTable.SKILLS.length - 1) {
            return;
        }
        int target, type;
        // Type 2 skills go to the current target, which must be set. A target of type 3 is
        // reported as type 0.
        if (ActionTable.SKILL_TARGET_TYPES[skillId] == 2) {
            target = caster.target.id;
            type = caster.target.type == 3 ? 0 : caster.target.type;
            GameState.sendIntCommand(new int[]{target, type, skillId}, 11);
        } else if (ActionTable.SKILL_TARGET_TYPES[skillId] == 1) {
            target = GameState.playerInfo.id;
            type = 0;
            GameState.sendIntCommand(new int[]{target, type, skillId}, 11);
        } else if (ActionTable.SKILL_TARGET_TYPES[skillId] == 4) {
            // Type 4 skills aim at the target when it is a player-like actor (type 0 or 3). With
            // no target, or a monster or pet target, they fall back to the player's own id.
            if (caster.target == null || caster.target.type == 1 || caster.target.type == 2) {
                target = GameState.playerInfo.id;
                type = 0;
                GameState.sendIntCommand(new int[]{target, type, skillId}, 11);
            } else {
                target = caster.target.id;
                type = caster.target.type == 3 ? 0 : caster.target.type;
                GameState.sendIntCommand(new int[]{target, type, skillId}, 11);
            }
        }
    }

    /**
     * The cell id is row * columns + col. For example, 20 columns, row 3 and col 5 give 65. The
     * pixel position comes from that cell.
     */
    public static void setGridPosition(Actor actor, byte row, byte col, byte direction, TileMap map) {
        actor.row = row;
        actor.col = col;
        actor.cellId = (short) (row * map.columns + col);
        actor.direction = direction;
        int pixel[] = map.cellToPixel(actor.cellId);
        actor.x = pixel[0];
        actor.y = pixel[1];
    }

    /**
     * Inverse of setGridPosition. For example, cell 65 on a 20-column map gives row 3 and col 5.
     * Byte casts limit row and col to -128..127.
     */
    public static void setPositionById(Actor actor, int cellId, byte direction, TileMap map) {
        actor.cellId = cellId;
        actor.direction = direction;
        actor.row = (byte) (cellId / map.columns);
        actor.col = (byte) (cellId % map.columns);
        int pixel[] = map.cellToPixel(actor.cellId);
        actor.x = pixel[0];
        actor.y = pixel[1];
    }

    /**
     * Derives row, column and cell id from the pixel position, so the grid fields follow the actor
     * after free movement.
     */
    public static void setPositionByCell(Actor actor, int x, int y, byte direction, TileMap map) {
        actor.x = x;
        actor.y = y;
        actor.direction = direction;
        actor.row = (byte) map.rowAt(x, y);
        actor.col = (byte) map.colAt(x, y);
        actor.cellId = (short) (actor.row * map.columns + actor.col);
    }

    /**
     * Monsters use frames 0 to 2 and mounted actors frame 0. Others use 5 + facing frame +
     * bodyType * 14; for example, bodyType 1 facing right gives 5 + 2 + 14 = 21.
     */
    public static void updateFacingAnimation(Actor actor) {
        if (actor.type == 1) {
            actor.animFrame = (byte) (0 + directionToFrame(actor.direction));
        } else if (actor.mounted) {
            actor.animFrame = 0;
        } else {
            actor.animFrame = (byte) (5 + directionToFrame(actor.direction) + actor.bodyType * 14);
        }
    }

    /**
     * The dominant axis wins and ties go vertical. dx > 0 means the target is to the left, giving
     * direction 3, and dy > 0 means the target is above, giving direction 1. facing changes only
     * on horizontal turns. Without a target nothing changes.
     */
    public static void updateDirection(Actor actor) {
        if (actor.target != null) {
            int dx = actor.x - actor.target.x;
            int dy = actor.y - actor.target.y;
            if (GraphicsUtil.abs(dx) > GraphicsUtil.abs(dy)) {
                if (dx > 0) {
                    actor.direction = 3;
                    actor.facing = 3;
                } else {
                    actor.direction = 4;
                    actor.facing = 4;
                }
            } else if (dy > 0) {
                actor.direction = 1;
            } else {
                actor.direction = 2;
            }
        }
    }

    /**
     * Down (2) gives 0, up (1) gives 1, and both left (3) and right (4) give 2. Any other value
     * gives 0.
     */
    private static byte directionToFrame(byte direction) {
        byte frame = 0;
        switch (direction) {
            case 1:
                frame = 1;
                break;
            case 2:
                frame = 0;
                break;
            case 3:
                frame = 2;
                break;
            case 4:
                frame = 2;
                break;
        }
        return frame;
    }

    public static void prepareSkill(Actor actor, int skillId) {
        updateDirection(actor);
        ActionTable.playSkill(actor, skillId, directionToFrame(actor.direction));
    }

    /**
     * When speed is a multiple of 4, this is true only on reaching the shared target exactly. For
     * any other speed, such as 6, it is always true, so each call starts a new step.
     */
    public static boolean isAtTarget(Actor actor) {
        if (actor.speed % 4 == 0) {
            if (actor.x == targetX && actor.y == targetY) {
                return true;
            }
        } else
            return true;
        return false;
    }

    /**
     * Each axis snaps to the target when within one step. Then only one axis moves, x before y.
     * For example, x 100, target 104 and speed 6 snap x to 104.
     */
    private static void moveStraight(Actor actor) {
        if (GraphicsUtil.abs(actor.x - targetX) < actor.speed) actor.x = targetX;
        if (GraphicsUtil.abs(actor.y - targetY) < actor.speed) actor.y = targetY;
        if (actor.x < targetX) actor.x += actor.speed;
        else if (actor.x > targetX) actor.x -= actor.speed;
        else if (actor.y < targetY) actor.y += actor.speed;
        else if (actor.y > targetY) actor.y -= actor.speed;
    }

    /**
     * Moves x by the full speed and y by half, giving a 2:1 diagonal. For example, speed 8 gives 8
     * px across and 4 px up or down.
     */
    private static void moveDiagonal(Actor actor) {
        if (GraphicsUtil.abs(actor.x - targetX) < actor.speed) actor.x = targetX;
        if (GraphicsUtil.abs(actor.y - targetY) < actor.speed / 2) actor.y = targetY;
        if (actor.x < targetX) actor.x += actor.speed;
        else if (actor.x > targetX) actor.x -= actor.speed;
        if (actor.y < targetY) actor.y += actor.speed / 2;
        else if (actor.y > targetY) actor.y -= actor.speed / 2;
    }

    /**
     * Moves one step up (direction 1) or down (direction 2). When the way is blocked or at a map
     * edge, it slides diagonally around the obstacle and updates the shared target to match the
     * new position.
     */
    private static void stepVertical(TileMap tileMap, Actor actor) {
        short cellId = -1;
        boolean rightBlocked = false;
        boolean leftBlocked = false;
        short vStep = 0;
        if (actor.direction == 2) {
            vStep = (short) actor.speed;
        } else if (actor.direction == 1) {
            vStep = (short) -actor.speed;
        }
        cellId = tileMap.cellAt(actor.x, actor.y);
        int row = cellId / tileMap.columns;
        int col = cellId % tileMap.columns;
        // The corner cells at the start of the map (going up) and at its end (going down) have no
        // way around, so the actor stays.
        if (row == 0 && col == 0 && actor.direction == 1)
            return;
        if (row == tileMap.rows - 1 && col == tileMap.columns - 1 && actor.direction == 2)
            return;
        // Row 0 going up and the last column going down slide left by checking the neighbouring
        // cell. If that cell is blocked, the actor stays put.
        if (row == 0 && actor.direction == 1 || (col == tileMap.columns - 1 && actor.direction == 2)) {
            if (actor.direction == 1) {
                cellId -= 1;
            } else if (actor.direction == 2) {
                cellId += tileMap.columns;
            }
            if (!TileMap.isBlocked(cellId)) {
                targetY = vStep > 0 ? actor.y + actor.speed / 2 : actor.y - actor.speed / 2;
                actor.facing = 3;
                targetX = actor.x - actor.speed;
                actor.y += vStep / 2;
                actor.x -= actor.speed;
                return;
            }
        } else if (row == tileMap.rows - 1 && actor.direction == 2 || col == 0 && actor.direction == 1) {
            if (actor.direction == 1)
                cellId -= tileMap.columns;
            else if (actor.direction == 2) {
                cellId += 1;
            }
            if (!TileMap.isBlocked(cellId)) {
                targetY = vStep > 0 ? actor.y + actor.speed / 2 : actor.y - actor.speed / 2;
                actor.facing = 4;
                targetX = actor.x + actor.speed;
                actor.y += vStep / 2;
                actor.x += actor.speed;
                return;
            }
        } else {
            // The cell one step ahead decides between a plain move and a slide.
            if (actor.direction == 2)
                cellId = tileMap.cellAt(actor.x, actor.y + actor.speed);
            else if (actor.direction == 1)
                cellId = tileMap.cellAt(actor.x, actor.y - actor.speed);
            if (TileMap.isBlocked(cellId)) {
                // blocked ahead: slide sideways around the corner if one side is free
                if (actor.direction == 2) {
                    // The side cells are taken relative to the blocked cell. Their offsets swap
                    // between up and down.
                    leftBlocked = TileMap.isBlocked(cellId - 1);
                    rightBlocked = TileMap.isBlocked(cellId - tileMap.columns);
                } else if (actor.direction == 1) {
                    rightBlocked = TileMap.isBlocked(cellId + 1);
                    leftBlocked = TileMap.isBlocked(cellId + tileMap.columns);
                }
                if (!leftBlocked && rightBlocked) {
                    targetY = vStep > 0 ? actor.y + actor.speed / 2 : actor.y - actor.speed / 2;
                    actor.facing = 3;
                    targetX = actor.x - actor.speed;
                    actor.y += vStep / 2;
                    actor.x -= actor.speed;
                    return;
                }
                if (leftBlocked && !rightBlocked) {
                    targetY = vStep > 0 ? actor.y + actor.speed / 2 : actor.y - actor.speed / 2;
                    actor.facing = 4;
                    targetX = actor.x + actor.speed;
                    actor.y += vStep / 2;
                    actor.x += actor.speed;
                    return;
                }
                // With both sides free, an actor whose speed is not a multiple of 4 slides to the
                // side its x lies on relative to the blocked cell. An actor exactly aligned, or
                // with speed a multiple of 4, stops.
                if (!leftBlocked && !rightBlocked && actor.speed % 4 != 0) {
                    int[] xy = tileMap.cellToPixel(cellId);
                    if (actor.x > xy[0]) {
                        targetY = vStep > 0 ? actor.y + actor.speed / 2 : actor.y - actor.speed / 2;
                        actor.facing = 4;
                        targetX = actor.x + actor.speed;
                        actor.y += vStep / 2;
                        actor.x += actor.speed;
                        return;
                    } else if (actor.x < xy[0]) {
                        targetY = vStep > 0 ? actor.y + actor.speed / 2 : actor.y - actor.speed / 2;
                        actor.facing = 3;
                        targetX = actor.x - actor.speed;
                        actor.y += vStep / 2;
                        actor.x -= actor.speed;
                        return;
                    }
                }
                return;
            }
            // The target is set to where the step ends, so isAtTarget can see arrival.
            targetY = vStep > 0 ? actor.y + actor.speed : actor.y - actor.speed;
            actor.y += vStep;
        }
    }

    /**
     * Moves one step left (direction 3) or right (direction 4). Each branch that doesn't return
     * reaches the shared x step at the end, with edge and corner branches adding a half-speed y
     * shift.
     */
    private static void stepHorizontal(TileMap tileMap, Actor actor) {
        short cellId = -1;
        boolean upperBlocked = false;
        boolean lowerBlocked = false;
        short hStep = 0;
        if (actor.direction == 3) {
            hStep = (short) -actor.speed;
        } else if (actor.direction == 4) {
            hStep = (short) actor.speed;
        }
        cellId = tileMap.cellAt(actor.x, actor.y);
        int row = cellId / tileMap.columns;
        int col = cellId % tileMap.columns;
        // Corner cells with no way around in the current direction stop the move.
        if (row == 0 && col == tileMap.columns - 1 && actor.direction == 4) return;
        if (row == tileMap.rows - 1 && col == 0 && actor.direction == 3) return;

        // At row 0 going right or column 0 going left, the step also drops half a speed, if the
        // neighbouring cell is free.
        if (row == 0 && actor.direction == 4 || col == 0 && actor.direction == 3) {
            if (actor.direction == 4) {
                cellId += 1;
            } else if (actor.direction == 3) {
                cellId += tileMap.columns;
            }
            if (!TileMap.isBlocked(cellId)) {
                targetX = hStep > 0 ? actor.x + actor.speed : actor.x - actor.speed;
                targetY = actor.y + actor.speed / 2;
                actor.y += actor.speed / 2;
            } else
                return;
        } else if (row == (tileMap.rows - 1) && actor.direction == 3 || (col == tileMap.columns - 1 && actor.direction == 4)) {
            if (actor.direction == 3) {
                cellId -= 1;
            } else if (actor.direction == 4) {
                cellId -= tileMap.columns;
            }
            if (!TileMap.isBlocked(cellId)) {
                targetX = hStep > 0 ? actor.x + actor.speed : actor.x - actor.speed;
                targetY = actor.y - actor.speed / 2;
                actor.y -= actor.speed / 2;
            } else
                return;
        } else {
            // The cells above and below the cell one step ahead are checked, so a blocked cell can
            // be passed on whichever side is free.
            cellId = tileMap.cellAt(actor.x + hStep, actor.y);
            boolean blocked = TileMap.isBlocked(cellId);
            if (actor.direction == 4) {
                lowerBlocked = TileMap.isBlocked(cellId + tileMap.columns);
                upperBlocked = TileMap.isBlocked(cellId - 1);
            } else if (actor.direction == 3) {
                lowerBlocked = TileMap.isBlocked(cellId + 1);
                upperBlocked = TileMap.isBlocked(cellId - tileMap.columns);
            }
            if (blocked) {
                // blocked ahead: slide up or down around the corner if one side is free
                if (lowerBlocked && !upperBlocked) {
                    targetX = hStep > 0 ? actor.x + actor.speed : actor.x - actor.speed;
                    targetY = actor.y - actor.speed / 2;
                    actor.y -= actor.speed / 2;
                } else if (!lowerBlocked && upperBlocked) {
                    targetX = hStep > 0 ? actor.x + actor.speed : actor.x - actor.speed;
                    targetY = actor.y + actor.speed / 2;
                    actor.y += actor.speed / 2;
                } else {
                    // Both sides blocked, or speed a multiple of 4, ends the move. Otherwise the
                    // actor's y is compared with the blocked cell's vertical middle (cell y plus
                    // half a tile). Exactly on the middle stops.
                    if (lowerBlocked || upperBlocked || actor.speed % 4 == 0)
                        return;
                    int[] xy = tileMap.cellToPixel(cellId);
                    if (actor.y > xy[1] + TileMap.tileHeight / 2) {
                        targetX = hStep > 0 ? actor.x + actor.speed : actor.x - actor.speed;
                        targetY = actor.y + actor.speed / 2;
                        actor.y += actor.speed / 2;
                    } else if (actor.y < xy[1] + TileMap.tileHeight / 2) {
                        targetX = hStep > 0 ? actor.x + actor.speed : actor.x - actor.speed;
                        targetY = actor.y - actor.speed / 2;
                        actor.y -= actor.speed / 2;
                    } else
                        return;
                }
            } else
                targetX = hStep > 0 ? actor.x + actor.speed : actor.x - actor.speed;
        }
        actor.x += hStep;
    }

    /**
     * Drives the player from a key code. A new step begins only when the previous one reached the
     * shared target; until then the actor keeps closing in on it. The grid fields are refreshed at
     * the end.
     */
    public static void handleCommand(int key, Actor actor, TileMap map) {
        // state flags 1024, 512 and 4 keep the actor from moving
        if ((actor.stateFlags & 1024) == 1024 || (actor.stateFlags & 512) == 512 || (actor.stateFlags & 4) == 4) {
            // A frozen actor keeps its pixel position but has its pose and grid fields refreshed.
            updateFacingAnimation(actor);
            setPositionByCell(actor, actor.x, actor.y, actor.direction, GameState.currentMap);
            return;
        }

        switch (key) {
            // Key -6 dismounts if needed (command 85), stops walking, locks the target and repeats
            // the last skill. Ids of 100 and up go through the item shortcut instead.
            case -6: {
                if (actor.mounted) {
                    actor.mounted = false;
                    GameState.sendCommand(null, 85);
                }
                actor.path.removeAllElements();
                targetLocked = true;
                if (actor.lastSkillId >= 100) {
                    Shortcuts.useItem(actor.lastSkillId);
                } else Shortcuts.useSkill(actor.lastSkillId);
                break;
            }
            case -4: {
                // Key -4 starts a step in direction 4 (x increasing). While a step is under way,
                // it continues straight when one axis already matches the target and diagonally
                // otherwise.
                if (isAtTarget(actor)) {
                    if (actor.mounted)
                        actor.animFrame = 1;
                    else
                        actor.animFrame = 2;
                    actor.facing = 4;
                    actor.direction = 4;
                    stepHorizontal(map, actor);
                } else if (actor.x == targetX || actor.y == targetY) {
                    moveStraight(actor);
                } else {
                    moveDiagonal(actor);
                }
                break;
            }
            case -3: {
                // Key -3 is the same for direction 3 (x decreasing).
                if (isAtTarget(actor)) {
                    if (actor.mounted)
                        actor.animFrame = 1;
                    else
                        actor.animFrame = 2;
                    actor.facing = 3;
                    actor.direction = 3;
                    stepHorizontal(map, actor);
                } else if (actor.x == targetX || actor.y == targetY) {
                    moveStraight(actor);
                } else {
                    moveDiagonal(actor);
                }
                break;
            }
            case -2: {
                // Key -2 steps in direction 2 (y increasing).
                if (isAtTarget(actor)) {
                    if (actor.mounted)
                        actor.animFrame = 1;
                    else
                        actor.animFrame = 0;
                    actor.direction = 2;
                    stepVertical(map, actor);
                } else if (actor.x == targetX || actor.y == targetY) {
                    moveStraight(actor);
                } else {
                    moveDiagonal(actor);
                }
                break;
            }
            case -1: {
                // Key -1 steps in direction 1 (y decreasing). Both branches choose frame 1.
                if (isAtTarget(actor)) {
                    if (actor.mounted)
                        actor.animFrame = 1;
                    else
                        actor.animFrame = 1;
                    actor.direction = 1;
                    stepVertical(map, actor);
                } else if (actor.x == targetX || actor.y == targetY) {
                    moveStraight(actor);
                } else {
                    moveDiagonal(actor);
                }
                break;
            }
            default: {
                // Any other key only finishes the current drift toward the target, and only when
                // no path is queued. The facing pose returns on arrival.
                if (actor.path.isEmpty()) {
                    if (actor.x != targetX && actor.y != targetY) {
                        moveDiagonal(actor);
                    } else
                        moveStraight(actor);
                    if (isAtTarget(actor)) {
                        updateFacingAnimation(actor);
                    }
                }
                break;
            }
        }
        // After arrival, speed resets to 8 or 6. The choice comes from whether Monster.self is
        // mounted, not from the actor passed in.
        if (isAtTarget(actor)) {
            if (Monster.self.mounted)
                actor.speed = 8;
            else
                actor.speed = 6;
        }
        setPositionByCell(actor, actor.x, actor.y, actor.direction, map);
    }

    /**
     * Returns the draw order as indices into visibleEntities. The pets argument may be null.
     */
    public static int[] updateEntities(Actor player, TileMap map, Vector pets, Vector npcs) {
        // A pending refresh swaps the lists before the pass. needsRefresh stays set until the loop
        // ends, so every actor of the new list can be checked against the old one.
        if (needsRefresh) {
            previousEntities = entities;
            entities = nextEntities;
        }
        visibleEntities.removeAllElements();
        for (int index = 0; index < entities.size(); index++) {
            Actor actor = (Actor) entities.elementAt(index);

            if (needsRefresh) {
                // An actor absent from the old list is new. Its Monster record is filled to full
                // hp and mp, flags, hostility and effects are cleared, and it is placed on its
                // destination cell.
                if (!previousEntities.contains(actor)) {
                    Monster monster = Monster.find(actor.id);
                    monster.hp = monster.maxHp;
                    monster.mp = monster.maxMp;
                    actor.hp = monster.hp;
                    actor.stateFlags = 0;
                    actor.hostile = false;
                    monster.stateFlags = actor.stateFlags;
                    refreshEffects(actor);
                    updateFacingAnimation(actor);
                    setGridPosition(actor, actor.destRow, actor.destCol, actor.direction, GameState.currentMap);
                }
            }

            collectIfVisible(actor);
            // An idle actor whose current and destination positions are both off screen jumps
            // straight to the destination. Otherwise it pathfinds there.
            if (actor.path.isEmpty()) {
                int pixel[] = GameState.currentMap.gridToPixel(actor.destRow, actor.destCol);
                if (!GraphicsUtil.isOnScreen(actor.x, actor.y, SpriteLoader.FRAME_WIDTH, SpriteLoader.FRAME_HEIGHT,
                        GraphicsUtil.cameraX, GraphicsUtil.cameraY, GraphicsUtil.screenWidth,
                        GraphicsUtil.screenHeight) && !GraphicsUtil.isOnScreen(pixel[0], pixel[1], SpriteLoader.FRAME_WIDTH, SpriteLoader.FRAME_HEIGHT,
                        GraphicsUtil.cameraX, GraphicsUtil.cameraY, GraphicsUtil.screenWidth,
                        GraphicsUtil.screenHeight)) {

                    // Read with Java precedence, this is skipped only for an actor that is
                    // highlighted, has canMove false and is busy.
                    if (!actor.highlighted || (actor.highlighted && actor.canMove || !actor.busy)) {
                        updateFacingAnimation(actor);
                        setGridPosition(actor, actor.destRow, actor.destCol, actor.direction, GameState.currentMap);
                    }
                } else if (!actor.highlighted || (actor.highlighted && actor.canMove || !actor.busy)) {
                    PathFinder.findPath(actor.row, actor.col, actor.destRow, actor.destCol, actor.path);
                    // A player-type actor (type 0) that is not on its destination cell but got no
                    // path is placed there directly.
                    if (actor.type == 0 && (actor.row != actor.destRow || actor.col != actor.destCol)) {
                        if (actor.path.isEmpty())
                            setGridPosition(actor, actor.destRow, actor.destCol, actor.direction, GameState.currentMap);
                    }
                }
            }
            // Every listed actor, on screen or not, advances one step on its path.
            followPath(actor, map);
        }
        // The old list is emptied, which also empties previousEntities, and the refresh ends.
        if (needsRefresh) {
            previousEntities.removeAllElements();
            needsRefresh = false;
        }
        Actor target;
        // An off-screen other player can't stay the player's target. It is deselected and dropped,
        // and unlocked unless keepTarget is set.
        if ((target = Monster.self.target) != null && target.type == 0 && visibleEntities.indexOf(target) == -1) {
            target.selected = false;
            Monster.self.target = null;
            if (!keepTarget)
                targetLocked = false;
        }
        for (int i = 0; i < npcs.size(); i++) {
            Npc npc = (Npc) npcs.elementAt(i);
            if (!npc.removed) {
                // An NPC drops an other-player target that is no longer listed.
                if (npc.actor.target != null) {
                    if (npc.actor.target.type == 0) {
                        if (entities.indexOf(npc.actor.target) == -1)
                            npc.actor.target = null;
                    }
                }
                followPath(npc.actor, map);
                // A dying NPC (bit 4) that is off screen is removed at once, without the on-screen
                // death blink.
                if (!collectIfVisible(npc.actor)) {
                    if ((npc.actor.stateFlags & 4) == 4) {
                        npc.removed = true;
                    }
                }
            }
        }
        if (pets != null) {
            for (int i = 0; i < pets.size(); i++) {
                Pet p = (Pet) pets.elementAt(i);
                collectIfVisible(p.actor);
            }
        }
        collectIfVisible(player);
        // collectIfVisible deselects every actor except Monster.self's target, so a player target
        // left unselected is dropped here.
        if (player.target != null && !player.target.selected) player.target = null;
        return sortedOrder(visibleEntities);
    }

    /**
     * The visible area excludes the bottom 32 px of the screen. A visible actor is updated and
     * listed. An off-screen one has its queued animations cleared, keeping only the flags of its
     * last pending hit. Returns whether the actor was listed.
     */
    public static boolean collectIfVisible(Actor actor) {
        if (GraphicsUtil.isOnScreen(actor.x, actor.y, SpriteLoader.FRAME_WIDTH, SpriteLoader.FRAME_HEIGHT,
                GraphicsUtil.cameraX, GraphicsUtil.cameraY, GraphicsUtil.screenWidth,
                GraphicsUtil.screenHeight - 32)) {
            if (actor.type == 2) {
                Pet pet = TileMap.findPet(actor.id);
                if (pet != null)
                    pet.update();
            } else if (actor.type == 1) {
                updateAiState(GameState.currentMap, actor);
            }
            visibleEntities.addElement(actor);
            if (actor != Monster.self.target)
                actor.selected = false;
            return true;
        }
        // An off-screen monster keeps chasing only while its target is within 7 columns and 7 rows
        // of its spawn cell, the same leash state 2 uses.
        if (actor.type == 1 && actor.target != null) {
            if (GraphicsUtil.abs(actor.target.col - actor.spawnCol) <= 7 &&
                    GraphicsUtil.abs(actor.target.row - actor.spawnRow) <= 7) {
                updateAiState(GameState.currentMap, actor);
            } else
                actor.target = null;
        }
        // The last pending hit's flags (info[1]) are applied directly, so the state stays right
        // even though the hit animations are discarded.
        if (actor.pendingHits != null && !actor.pendingHits.isEmpty()) {
            Object[] hit = (Object[]) actor.pendingHits.lastElement();
            int[] info = (int[]) hit[1];
            actor.stateFlags = (short) info[1];
        }
        actor.skillQueue.removeAllElements();
        actor.effectFrames.removeAllElements();
        actor.skillEffects.removeAllElements();
        actor.hitEffects.removeAllElements();
        actor.actionFrames.removeAllElements();
        actor.floatingNumbers.removeAllElements();
        actor.pendingHits.removeAllElements();
        actor.selected = false;
        return false;
    }

    /**
     * Builds rows of {list index, cell id, y} and sorts them, so lower cells are drawn first and
     * then lower y within a cell.
     */
    private static int[] sortedOrder(Vector visibleEntities) {
        int size = visibleEntities.size();
        int[][] rows = new int[size][3];
        for (int r = 0; r < size; r++) {
            Actor entry = (Actor) visibleEntities.elementAt(r);
            rows[r][0] = r;
            rows[r][1] = entry.cellId;
            rows[r][2] = entry.y;
        }
        return sortIndices(rows);
    }

    /**
     * Exchange sort in O(n^2), ascending by cell id and then y, and not stable for equal keys.
     * Example: A (cell 40, y 300), B (40, 280) and C (12) end as C, B, A, so it returns [2, 1, 0].
     */
    private static int[] sortIndices(int[][] rows) {
        int length = rows.length;
        for (int j = 0; j < length - 1; j++) {
            for (int k = j + 1; k < length; k++) {
                if (rows[j][1] < rows[k][1]
                        || rows[j][1] == rows[k][1] && rows[j][2] < rows[k][2]) continue;
                int[] temp = rows[j];
                rows[j] = rows[k];
                rows[k] = temp;
            }
        }
        int[] sorted = new int[length];
        for (int i = 0; i < length; i++) {
            sorted[i] = rows[i][0];
        }
        return sorted;
    }

    /**
     * Moves the actor one step toward the head cell of its path, sets its direction and animation
     * frame, and pops the cell on arrival. For the player, it then follows PathFinder's final
     * cell, if one is set.
     */
    public static void followPath(Actor actor, TileMap map) {
        try {
            // Frozen actors lose their path and only have their pose and grid fields refreshed.
            if ((actor.stateFlags & 1024) == 1024 || (actor.stateFlags & 512) == 512 || (actor.stateFlags & 4) == 4) {
                if (!actor.path.isEmpty())
                    actor.path.removeAllElements();
                updateFacingAnimation(actor);
                setPositionByCell(actor, actor.x, actor.y, actor.direction, GameState.currentMap);
                return;
            }
            if (actor.path != null && !actor.path.isEmpty()) {
                int cell = ((Integer) actor.path.elementAt(0)).intValue();
                actor.cellId = (short) cell;
                int[] nextCell = map.cellToPixel(cell);
                // The step goal is the cell's pixel y plus half a tile height.
                nextCell[1] += TileMap.tileHeight / 2;
                if (actor.type == 3) {
                    targetX = nextCell[0];
                    targetY = nextCell[1];
                }
                // While x is still a full step or more away, y moves at half speed, giving the 2:1
                // diagonal. For example, speed 6 with x 10 px off moves y by 3.
                int speed = actor.speed;
                if (GraphicsUtil.abs(actor.x - nextCell[0]) >= actor.speed)
                    speed = actor.speed / 2;
                if (nextCell[0] > actor.x && GraphicsUtil.abs(actor.x - nextCell[0]) >= actor.speed) {
                    actor.facing = 4;
                    actor.direction = 4;
                    if (actor.type == 1)
                        actor.animFrame = 5;
                    else if (actor.mounted)
                        actor.animFrame = 1;
                    else
                        actor.animFrame = 2;
                    actor.x += actor.speed;
                } else if (nextCell[0] < actor.x && GraphicsUtil.abs(actor.x - nextCell[0]) >= actor.speed) {
                    actor.facing = 3;
                    actor.direction = 3;
                    if (actor.type == 1)
                        actor.animFrame = 5;
                    else if (actor.mounted)
                        actor.animFrame = 1;
                    else
                        actor.animFrame = 2;
                    actor.x -= actor.speed;
                } else
                    actor.x = nextCell[0];
                // Vertical movement sets direction and frame only when x is aligned (full-speed
                // y), so diagonals keep their horizontal pose.
                if (nextCell[1] > actor.y && GraphicsUtil.abs(actor.y - nextCell[1]) >= speed) {
                    if (speed == actor.speed) {
                        actor.direction = 2;
                        if (actor.type == 1)
                            actor.animFrame = 3;
                        else if (actor.mounted)
                            actor.animFrame = 1;
                        else
                            actor.animFrame = 0;
                    }
                    actor.y += speed;
                } else if (nextCell[1] < actor.y && GraphicsUtil.abs(actor.y - nextCell[1]) >= speed) {
                    if (speed == actor.speed) {
                        actor.direction = 1;
                        if (actor.type == 1)
                            actor.animFrame = 4;
                        else if (actor.mounted)
                            actor.animFrame = 1;
                        else
                            actor.animFrame = 1;
                    }
                    actor.y -= speed;
                } else
                    actor.y = nextCell[1];
                // The cell counts as reached once both axes are within their step size. Then it is
                // popped.
                if (GraphicsUtil.abs(actor.x - nextCell[0]) < actor.speed
                        && GraphicsUtil.abs(actor.y - nextCell[1]) < speed) {
                    actor.path.removeElementAt(0);
                    if (actor.path.isEmpty()) {
                        actor.moveTicks = 0;
                        updateFacingAnimation(actor);
                        // When the player's walk ends with selectNearbyPet set, it targets the
                        // first pet within 2 rows and 2 columns and turns up. The flag is cleared
                        // whether or not a pet was found.
                        if (actor.type == 3 && Resources.selectNearbyPet) {
                            for (int index = 0; index < map.pets.size(); index++) {
                                Pet pet = (Pet) GameState.currentMap.pets.elementAt(index);
                                actor.row = (byte) map.rowAt(actor.x, actor.y);
                                actor.col = (byte) map.colAt(actor.x, actor.y);
                                if (GraphicsUtil.abs(pet.col - actor.col) > 2) continue;
                                if (GraphicsUtil.abs(pet.row - actor.row) > 2) continue;
                                actor.direction = 1;
                                if (actor.target != null)
                                    actor.target.selected = false;
                                pet.actor.selected = true;
                                actor.target = pet.actor;
                                updateFacingAnimation(actor);
                                break;
                            }
                            Resources.selectNearbyPet = false;
                        }
                    }
                }
                setPositionByCell(actor, actor.x, actor.y, actor.direction, map);
            }

            // finalCellId above -1 marks a goal still to reach. While the player is more than one
            // row or column away, a new path is found toward it. Otherwise the goal is cleared.
            if (actor.path.isEmpty() && actor.type == 3 && PathFinder.finalCellId > -1) {
                byte nextRow = (byte) (PathFinder.finalCellId / map.columns);
                byte nextCol = (byte) (PathFinder.finalCellId % map.columns);
                if (GraphicsUtil.abs(actor.row - nextRow) > 1 || GraphicsUtil.abs(actor.col - nextCol) > 1) {
                    Console.out.println("FindPath.finalID=" + PathFinder.finalCellId);
                    PathFinder.findPathToCell(actor.cellId, PathFinder.finalCellId, actor.path);
                } else {
                    PathFinder.finalCellId = -1;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Monster AI: state 0 idles, wanders or goes home; state 1 picks an approach cell next to the
     * target and paths to it; state 2 chases within the leash; state 3 walks home, then returns to
     * state 0 and respawns.
     */
    private static void updateAiState(TileMap map, Actor actor) {
        switch (actor.aiState) {
            case 0: {
                if (actor.target != null) {
                    // Spotting a target switches to the chase at speed 4, dropping any idle path.
                    actor.aiState = 1;
                    actor.speed = 4;
                    actor.idleTicks = 0;
                    actor.path.removeAllElements();
                } else {
                    // Idle mode 0 walks home and then waits (mode 3). Mode 1 picks a random goal
                    // within wanderRange of the spawn cell, if the actor wanders, and then waits
                    // for the path (mode 2).
                    switch (actor.mode) {
                        case 0:
                            updateFacingAnimation(actor);
                            PathFinder.findPathToCell(actor.cellId, actor.homeCell, actor.path);
                            actor.mode = 3;
                            break;
                        case 1:
                            if (actor.wanders) {
                                int goalCol = actor.spawnCol + GraphicsUtil.randomOffset(EntityManager.wanderRangeX);
                                int goalRow = actor.spawnRow + GraphicsUtil.randomOffset(EntityManager.wanderRangeY);
                                PathFinder.findPath(actor.row, actor.col, goalRow, goalCol, actor.path);
                            }
                            actor.mode = 2;
                            break;
                        case 2:
                            if (actor.path != null && !actor.path.isEmpty()) {
                                break;
                            }
                            // A new mode comes from GraphicsUtil.random(14) shifted right by three
                            // bits.
                            actor.mode = (byte) (GraphicsUtil.random(14) >> 3);
                            break;
                        case 3:
                            if (actor.path.isEmpty()) {
                                actor.idleTicks++;
                            }
                            // After 20 idle updates with no path, a new mode is picked.
                            if (actor.idleTicks == 20) {
                                actor.idleTicks = 0;
                                actor.mode = (byte) (GraphicsUtil.random(14) >> 3);
                            }
                            break;
                        default:
                            actor.mode = 0;
                    }
                }
                break;
            }
            case 1: {
                int nextDir;
                if (actor.target != null) {
                    // spread chasers around the target by their id
                    actor.approachSlot = actor.id % 3;
                    if (actor.x < actor.target.x) {
                        if (actor.y < actor.target.y) {
                            if (actor.approachSlot == 0) {
                                nextDir = 0;
                            } else if (actor.approachSlot == 1) {
                                nextDir = 4;
                            } else
                                nextDir = 2;
                        } else if (actor.approachSlot == 0) {
                            nextDir = 1;
                        } else if (actor.approachSlot == 1) {
                            nextDir = 5;
                        } else
                            nextDir = 2;
                    } else if (actor.y < actor.target.y) {
                        if (actor.approachSlot == 0) {
                            nextDir = 0;
                        } else if (actor.approachSlot == 1) {
                            nextDir = 7;
                        } else
                            nextDir = 3;
                    } else if (actor.approachSlot == 0) {
                        nextDir = 1;
                    } else if (actor.approachSlot == 1) {
                        nextDir = 6;
                    } else
                        nextDir = 3;
                    actor.approachSlot = nextDir;

                    int currentCell = actor.cellId;
                    short targetCell = map.cellAt(actor.target.x, actor.target.y);
                    // If the chosen neighbour of the target cell is invalid (negative), the
                    // nearest cell is used instead.
                    int alignedCell = PathFinder.neighborCell(targetCell, actor.approachSlot % 8);
                    if (alignedCell < 0) {
                        alignedCell = PathFinder.nearestCell(targetCell);
                    }
                    // A new path is found only when the monster is farther than one tile on either
                    // axis.
                    if (GraphicsUtil.abs(actor.x - actor.target.x) > TileMap.tileWidth
                            || GraphicsUtil.abs(actor.y - actor.target.y) > TileMap.tileHeight)
                        PathFinder.findPathToCell(currentCell, alignedCell, actor.path);
                }
                actor.aiState = 2;
                break;
            }
            case 2: {
                if (actor.target != null) {
                    // A target more than 7 columns or rows from the spawn cell is dropped, which
                    // sends the monster home.
                    if (GraphicsUtil.abs(actor.target.col - actor.spawnCol) > 7 ||
                            GraphicsUtil.abs(actor.target.row - actor.spawnRow) > 7)
                        actor.target = null;
                }
                if (actor.target != null) {
                    // An empty path sends it back to state 1 to pick a new approach cell.
                    if (actor.path.isEmpty())
                        actor.aiState = 1;
                    // Within one tile of the target it stops, faces it and returns to state 1.
                    if (GraphicsUtil.abs(actor.x - actor.target.x) <= TileMap.tileWidth &&
                            GraphicsUtil.abs(actor.y - actor.target.y) <= TileMap.tileHeight) {
                        actor.path.removeAllElements();
                        updateFacingAnimation(actor);
                        actor.aiState = 1;
                        return;
                    }
                } else {
                    PathFinder.findPathToCell(actor.cellId, actor.homeCell, actor.path);
                    actor.aiState = 3;
                    return;
                }
                break;
            }
            case 3: {
                // Once home, the monster idles at speed 2 and respawns, unless it is dying (bit
                // 4).
                if (actor.path.isEmpty()) {
                    actor.aiState = 0;
                    actor.speed = 2;
                    if (4 != (actor.stateFlags & 4)) {
                        TileMap.findNpc(actor.id).respawn(map);
                    }
                }
                break;
            }
        }
    }

    /**
     * Each entry is {amount, age, flags}. The value drawn is -amount, and amount 0 shows MISS.
     * Each draw adds 2 to the age until it passes 20. The entry is then marked -1 and removed in
     * the same call. An entry starting at age 0 is therefore removed on its 12th draw.
     */
    private static void drawFloatingNumber(Graphics g, Actor actor, int floatingIndex, int[] number, int originX, int originY) {
        int digits = Integer.toString(-number[0]).length();
        // The digit count is taken before the entry is marked, so it still matches the amount
        // shown.
        if (number[1] > 20) {
            number[0] = -1;
            number[1] = 0;
        } else {
            number[1] = number[1] + 2;
        }

        int offsetY = originY - number[1];
        int glyphWidth = 0;
        int glyphHeight = 0;
        Image atlas = null;

        // Negative amounts use the negative digit atlas. Otherwise flag bit 1 selects the crit
        // digits, and glyphs grow once the age reaches 10.
        if (number[0] < 0) {
            atlas = Resources.negativeDigits;
            glyphWidth = 11;
            glyphHeight = 16;
        } else if ((number[2] & 1) == 1) {
            if (number[1] < 10) {
                atlas = Resources.critDigitsSmall;
                glyphWidth = 12;
                glyphHeight = 15;
            } else {
                atlas = Resources.critDigitsLarge;
                glyphWidth = 14;
                glyphHeight = 18;
            }
        } else if (number[1] < 10) {
            atlas = Resources.digitsSmall;
            glyphWidth = 9;
            glyphHeight = 10;
        } else {
            atlas = Resources.digitsLarge;
            glyphWidth = 10;
            glyphHeight = 12;
        }

        if (digits != 0) {
            // Shifts the start left by half the number's width. For example, 3 digits of 9 px move
            // it 13 px.
            originX -= digits * glyphWidth / 2;
        }

        if (number[0] == 0) {
            GraphicsUtil.drawString(g, "MISS", originX, offsetY - glyphHeight, Graphics.HCENTER | Graphics.TOP, 16777215);
        } else if (number[0] == -1) {
            actor.floatingNumbers.removeElementAt(floatingIndex);
            trimQueue(actor.floatingNumbers);
        } else {
            GraphicsUtil.drawNumber(g, atlas, -number[0], originX, offsetY - glyphHeight, glyphWidth, glyphHeight, 0);
        }
    }

    /**
     * Steps the actor toward a point by a quarter tile width per axis, snapping when closer. A
     * point more than a screen away is jumped to directly. GameState.companion must be set for
     * that far branch.
     */
    public static void moveTowards(Actor actor, int pointX, int pointY, TileMap map) {
        int dirX;
        int dirY;
        int currentX = actor.x;
        int currentY = actor.y;
        int halfTileWidth = TileMap.tileWidth / 2;

        if (GraphicsUtil.abs(pointX - currentX) <= GraphicsUtil.screenWidth
                && GraphicsUtil.abs(pointY - currentY) <= GraphicsUtil.screenHeight) {
            dirX = 0;
            dirY = 0;

            if (pointX - currentX > 0)
                dirX = 1;
            else if (pointX - currentX < 0)
                dirX = -1;

            if (pointY - currentY > 0)
                dirY = 1;
            else if (pointY - currentY < 0)
                dirY = -1;

            if (GraphicsUtil.abs(pointX - currentX) > 0) {
                if (GraphicsUtil.abs(pointX - currentX) > halfTileWidth / 2)
                    actor.x += dirX * halfTileWidth / 2;
                else
                    actor.x = pointX;
            }

            if (GraphicsUtil.abs(pointY - currentY) > 0) {
                if (GraphicsUtil.abs(pointY - currentY) > halfTileWidth / 2)
                    actor.y += dirY * halfTileWidth / 2;
                else
                    actor.y = pointY;
            }

            // Horizontal movement decides the direction first. Vertical movement sets it only when
            // x doesn't change.
            if (dirX == 0) {
                if (dirY > 0) {
                    actor.direction = 2;
                    if (actor.mounted)
                        actor.animFrame = 1;
                    else
                        actor.animFrame = 0;
                } else if (dirY < 0) {
                    actor.direction = 1;
                    if (actor.mounted)
                        actor.animFrame = 1;
                    else
                        actor.animFrame = 1;
                }
            } else if (dirX > 0) {
                actor.direction = 4;
                actor.facing = 4;
                if (actor.mounted)
                    actor.animFrame = 1;
                else
                    actor.animFrame = 2;
            } else if (dirX < 0) {
                actor.direction = 3;
                actor.facing = 3;
                if (actor.mounted)
                    actor.animFrame = 1;
                else
                    actor.animFrame = 2;
            }

            // With no movement, and the companion idle with no path, the actor takes the
            // companion's direction.
            if (dirX == 0 && dirY == 0 && GameState.companion != null
                    && GameState.companion.path.isEmpty() && actor.effectFrames.isEmpty() &&
                    actor.actionFrames.isEmpty()) {
                actor.direction = GameState.companion.direction;
                updateFacingAnimation(actor);
            }

            setPositionByCell(actor, actor.x, actor.y, actor.direction, map);
            // The camera follows Monster.self after every near step.
            GraphicsUtil.centerOn(Monster.self.x, Monster.self.y, map);
        } else {
            actor.x = pointX;
            actor.y = pointY;
            actor.direction = GameState.companion.direction;
            if (actor == Monster.self) {
                GraphicsUtil.centerOn(actor.x, actor.y, GameState.currentMap);
                // After a jump, both saved camera positions are set to -1.
                TileMap.lastCameraX = -1;
                TileMap.lastCameraY = -1;
            }
        }
    }

    /**
     * Applies a hit on a monster or other player. The hp loss is computed from the old monster.hp
     * before it is overwritten further down, so that order must stay.
     */
    public static void applyMonsterHit(Monster monster, int skillId, int hp, int mp, int stateFlags,
                                       int role, int attackerId, int attackerType, boolean engaged) {
        Actor target = findEntity(monster.id);
        if (target == null) return;
        applyMonsterState(target, skillId, role, monster.hp - hp);

        // Numbers are queued only for hits by the player or on the player. A receiver (role not 0)
        // with no loss and flag bit 2 shows MISS. Any loss becomes a pending hit that
        // drawAndPopFrames turns into a floating number.
        if (attackerType == 0 && attackerId == GameState.playerInfo.id || target == Monster.self) {
            if (role != 0) {
                if (monster.hp - hp == 0) {
                    if ((stateFlags & 2) == 2) {
                        target.floatingNumbers.addElement(new int[]{0, 0, 0});
                    }
                } else {
                    target.pendingHits.addElement(new Object[]{monster, new int[]{monster.hp - hp, stateFlags, target.type, role}});
                }
            } else if (role == 0 && monster.hp - hp != 0) {
                target.pendingHits.addElement(new Object[]{monster, new int[]{monster.hp - hp, stateFlags, target.type, role}});
            }
        }
        // Attacker tracking applies only to skills of target type 2 (aimed at a target).
        if (skillId > -1 && ActionTable.SKILL_TARGET_TYPES[skillId] == 2) {
            if (engaged && attackerType == 0 && (attackerId == GameState.playerInfo.id
                    || GameState.companion != null && attackerId == GameState.companion.id)) {
                if (target != Monster.self && target != GameState.companion &&
                        !recentAttackers.contains(target)) {
                    if (recentAttackers.size() > 9)
                        recentAttackers.removeElementAt(0);
                    recentAttackers.addElement(target);
                }
            } else if (engaged && role == 0 && !recentAttackers.contains(target)) {
                if (recentAttackers.size() > 9)
                    recentAttackers.removeElementAt(0);
                recentAttackers.addElement(target);
                if (!target.showIcon && !target.hostile) {
                    target.hostile = true;
                    GameState.messageLog.add(monster.name + " 正在攻击你！", 16711680);
                    GraphicsUtil.showMessage(monster.name + " 正在攻击你！", 16777215, Resources.noticeFont);
                }
            }
        }
        // Reaching hp 0 removes the actor from the tracked list after the checks above.
        if (hp == 0)
            recentAttackers.removeElement(target);
        monster.mp = mp;
        monster.hp = hp;
        monster.stateFlags = stateFlags;
        target.stateFlags = stateFlags;
        refreshEffects(target);
        // maxHp grows when the new hp exceeds it, so the bar never overflows 40 px.
        if (monster.maxHp < monster.hp)
            monster.maxHp = monster.hp;
        target.hp = monster.hp;
    }

    /**
     * Like applyMonsterHit, but the loss comes from pet.actor.hp, numbers are queued only for the
     * player's hits as receiver, and tracking applies to any skill.
     */
    public static void applyPetHit(Pet pet, int skillId, int hp, int stateFlags, int role,
                                   int attackerId, int attackerType, boolean engaged) {
        applyMonsterState(pet.actor, skillId, role, pet.actor.hp - hp);
        if (attackerType == 0 && attackerId == GameState.playerInfo.id && role != 0) {
            if (pet.actor.hp - hp != 0) {
                pet.actor.pendingHits.addElement(new Object[]{pet, new int[]{pet.actor.hp - hp, stateFlags, pet.actor.type, role}});
            } else if ((stateFlags & 2) == 2) {
                pet.actor.floatingNumbers.addElement(new int[]{0, 0, 0});
            }
        }
        if (engaged && attackerType == 0 && (attackerId == GameState.playerInfo.id ||
                GameState.companion != null && attackerId == GameState.companion.id)) {
            if (!recentAttackers.contains(pet.actor)) {
                if (recentAttackers.size() > 9)
                    recentAttackers.removeElementAt(0);
                recentAttackers.addElement(pet.actor);
            }
        } else if (engaged && role == 0 && !recentAttackers.contains(pet.actor)) {
            if (recentAttackers.size() > 9)
                recentAttackers.removeElementAt(0);
            recentAttackers.addElement(pet.actor);
        }
        if (hp == 0)
            recentAttackers.removeElement(pet.actor);
        pet.actor.stateFlags = stateFlags;
        refreshEffects(pet.actor);
        pet.actor.hp = hp;
    }

    /**
     * Like applyPetHit, but skill id -2 resets the death counter, clears the flags, unremoves the
     * NPC and plays the respawn effect instead of a skill animation.
     */
    public static void applyNpcState(Npc npc, int skillId, int hp, int stateFlags, int role,
                                     int attackerId, int attackerType, boolean engaged) {
        // skill id -2 marks a respawn
        if (skillId == -2) {
            npc.actor.deathTicks = 0;
            stateFlags = 0;
            npc.removed = false;
            ActionTable.addEffect(npc.actor.effectFrames, ActionTable.RESPAWN_EFFECT, (byte) 0, (byte) 0, (byte) 0);
        } else {
            applyMonsterState(npc.actor, skillId, role, npc.actor.hp - hp);
        }
        if (attackerType == 0 && attackerId == GameState.playerInfo.id && role != 0) {
            if (npc.actor.hp - hp != 0) {
                npc.actor.pendingHits.addElement(new Object[]{npc, new int[]{npc.actor.hp - hp, stateFlags, npc.actor.type, role}});
            } else if ((stateFlags & 2) == 2) {
                npc.actor.floatingNumbers.addElement(new int[]{0, 0, 0});
            }
        }
        if (engaged && attackerType == 0 && (attackerId == GameState.playerInfo.id ||
                GameState.companion != null && attackerId == GameState.companion.id)) {
            if (!recentAttackers.contains(npc.actor)) {
                if (recentAttackers.size() > 9)
                    recentAttackers.removeElementAt(0);
                recentAttackers.addElement(npc.actor);
            }
        } else if (engaged && role == 0 && !recentAttackers.contains(npc.actor)) {
            if (recentAttackers.size() > 9)
                recentAttackers.removeElementAt(0);
            recentAttackers.addElement(npc.actor);
        }
        if (hp == 0)
            recentAttackers.removeElement(npc.actor);
        npc.actor.stateFlags = stateFlags;
        refreshEffects(npc.actor);
        npc.actor.hp = hp;
    }

    /**
     * Role 0 queues the skill as the actor's own cast, for non-player actors or skill 81. Skill 81
     * leaves lastSkillId alone. Any other role receives: self-target skills (type 1) add their
     * first frame set to skillEffects, and any hp loss adds a hit effect.
     */
    private static void applyMonsterState(Actor actor, int skillId, int role, int hpLoss) {
        if (role == 0 && (actor.type != 3 || skillId == 81)) {
            if (skillId != 81)
                actor.lastSkillId = skillId;
            if (skillId > -1)
                actor.skillQueue.addElement(new Byte((byte) skillId));
        } else if (role != 0) {
            if (skillId > -1 && ActionTable.SKILL_TARGET_TYPES[skillId] == 1) {
                byte[] skill = (byte[]) ((Object[]) ActionTable.SKILLS[skillId])[0];
                actor.skillEffects.addElement(skill);
            }
            if (hpLoss > 0) {
                ActionTable.addEffect(actor.hitEffects, ActionTable.HIT_EFFECT, (byte) 0, (byte) 0, (byte) -1);
            }
        }
    }

    /**
     * Adds a new floating number at age 0 to the actor found by the monster's id. Nothing happens
     * if no actor is found.
     */
    private static void addMonsterEvent(Monster monster, int amount, int flags, boolean show) {
        Actor target = findEntity(monster.id);
        if (target == null) return;
        if (show) {
            target.floatingNumbers.addElement(new int[]{amount, 0, flags});
        }
    }

    private static void addPetEvent(Pet pet, int amount, int flags, boolean show) {
        if (show) {
            pet.actor.floatingNumbers.addElement(new int[]{amount, 0, flags});
        }
    }

    private static void addNpcEvent(Npc npc, int amount, int flags, boolean show) {
        if (show) {
            npc.actor.floatingNumbers.addElement(new int[]{amount, 0, flags});
        }
    }

    /**
     * The player's own id returns Monster.self. Other ids go to the cache, with null when unknown.
     */
    public static Actor findEntity(int id) {
        if (id == GameState.playerInfo.id) {
            return Monster.self;
        }
        return (Actor) entityCache.get(new Integer(id));
    }
}
