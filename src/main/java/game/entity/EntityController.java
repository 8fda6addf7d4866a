/*
 * Drives on-map entities from shared static state. Each frame updateEntities swaps in a new entity
 * set when entitiesChanged is set, resets newcomers, pathfinds idle entities to their goal tiles,
 * and advances them with updateEntity. It runs kind 1 AI through checkInView and returns
 * visibleEntities' indices sorted by tile index then y, and drawEntityInfo then paints each entity
 * in layers around drawEntity. handleKey steps the player a piece at a time, sliding around
 * blocked tiles and sharing its step goal through targetX and targetY. The on...Update methods
 * read hp loss from the stored hp before overwriting it, queue actions and damage for later
 * frames, and refresh effect slots from flag bits.
 */
package game.entity;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import debug.DebugConsole;

public final class EntityController {
    public static boolean paused = false;
    /**
     * Pixel goal of the current keyboard step, paired with targetY. The step helpers write it and
     * isAtTarget compares against it. updateEntity copies the head of a kind 3 path into it, so
     * keyboard steps and path steps agree on where the player is heading.
     */
    public static int targetX;
    public static int targetY;
    /**
     * Random wander spread in tiles used by updateAiState; wanderRangeX offsets the goal's tileY
     * and wanderRangeY its tileX.
     */
    public static short wanderRangeX;
    public static short wanderRangeY;
    /**
     * Entities involved in recent attacks, in arrival order with no duplicates. Every adder drops
     * the oldest entry when ten are already held, and an entity whose hp reaches 0 is removed.
     */
    public static Vector recentAttackers;
    /**
     * Cleared when the player's target is lost, unless keepTarget is set; key -6 sets it.
     */
    public static boolean targetLocked;
    public static boolean keepTarget;
    public static boolean encodeMode;

    /**
     * previousEntities holds the last active set only during an updateEntities pass that follows a
     * change, so newcomers can be spotted, and it is emptied afterwards. After such a swap
     * activeEntities and currentEntities refer to the same Vector, so anything added to
     * currentEntities joins the active set directly.
     */
    public static Vector previousEntities;
    public static Vector currentEntities;
    public static Vector activeEntities;
    /**
     * Rebuilt by every updateEntities call from the entities that pass checkInView; the draw order
     * that call returns indexes into it.
     */
    public static Vector visibleEntities;
    /**
     * Looked up by getEntity with Integer keys for every entity except the local player's.
     */
    public static EntityMap entityMap;
    /**
     * Starts true so the first updateEntities call installs currentEntities as the active set.
     */
    public static boolean entitiesChanged;

    static {
        wanderRangeX = 2;
        wanderRangeY = 2;
        // An initial capacity of ten matches the most entries recentAttackers ever holds.
        recentAttackers = new Vector(10);
        previousEntities = new Vector();
        currentEntities = new Vector();
        activeEntities = new Vector();
        visibleEntities = new Vector();
        entityMap = new EntityMap();
        entitiesChanged = true;
    }

    /**
     * Sets facing, mount state and the appearance-driven sprite and status icon. The appearance
     * byte is read unsigned. A code of 0 clears spriteIndex and leaves the icon untouched.
     */
    public static void applyAppearance(Entity entity, byte appearance, byte level, byte facing, boolean mounted) {
        entity.facing = facing;
        // Only a change of mount state re-derives animState, because updateMoveState gives mounted
        // entities frame 0 and walkers a direction-based frame.
        if (entity.mounted != mounted) {
            entity.mounted = mounted;
            updateMoveState(entity);
        }

        int code = 255 & appearance;
        if (code == 0) {
            entity.spriteIndex = 0;
        } else {
            byte baseIndex = 0;
            byte iconOffset = 0;
            // Four bands of eight codes pick size, sprite base and icon base: 145–152 large with
            // 60 and 10, 153–160 small with 30 and 19, 161–168 small with 50 and 1, and 169–176
            // large with 40 and 28. Any other nonzero code keeps both bases at 0 and leaves large
            // unchanged.
            if (code < 145 || code > 152) {
                if (code < 153 || code > 160) {
                    if (code < 161 || code > 168) {
                        if (code >= 169 && code <= 176) {
                            entity.large = 1;
                            baseIndex = 40;

                            iconOffset = 28;
                        }
                    } else {
                        entity.large = 0;
                        baseIndex = 50;

                        iconOffset = 1;
                    }
                } else {
                    entity.large = 0;
                    baseIndex = 30;
                    iconOffset = 19;
                }
            } else {
                entity.large = 1;
                baseIndex = 60;

                iconOffset = 10;
            }

            // Within a band, positions 0 to 7 map to offsets 0,1,1,2,2,3,3,4. Code 150 gives
            // (5+1)/2 = 3, so sprite 63. For codes below 145 Java's remainder keeps its sign, so
            // the offset ranges from -3 to 0.
            entity.spriteIndex = (byte) (baseIndex + ((code - 145) % 8 + 1) / 2);
            // Levels below 4 drop the icon. From level 4 up, each level moves three frames along,
            // so level 5 in the 145–152 band gives iconBase 10 + 3 = 13.
            if (level < 4) {
                entity.statusIcon = null;
            } else {
                entity.iconBase = (byte) (iconOffset + (level - 4) * 3);
                // The four-byte icon array is reused when present; drawEntity rewrites slot 1
                // every frame from the draw direction.
                if (entity.statusIcon == null) {
                    entity.statusIcon = new byte[4];
                }

                // Slot 0 holds sprite set 9, the same id drawEntity passes to drawFrame. Slot 1
                // holds the frame: iconBase plus 0, 1 or 2 from directionToAnim.
                entity.statusIcon[0] = 9;
                entity.statusIcon[1] = (byte) (entity.iconBase + directionToAnim(entity.direction));
                entity.statusIcon[2] = 0;
                entity.statusIcon[3] = 0;
            }
        }
    }


    /**
     * kind and spriteId are narrowed to byte, so values above 127 wrap to negatives.
     */
    public static void setEntityState(Entity entity, int kind, int id, int spriteId) {
        entity.kind = (byte) kind;
        entity.id = id;
        entity.spriteId = (byte) spriteId;
    }

    /**
     * Kind 1 loads from the monster set under /mo/, kind 4 from the skill set under /sk/, and
     * every other kind from the ground set under /gb/.
     */
    public static synchronized SpriteLoader loadSprite(int kind, int spriteId) {
        SpriteLoader loader = null;
        if (kind == 1) {
            loader = SpriteLoader.load("/mo/", spriteId, SpriteLoader.MONSTER_SET);
        } else if (kind == 4) {
            loader = SpriteLoader.load("/sk/", spriteId, SpriteLoader.SKILL_SET);
        } else {
            loader = SpriteLoader.load("/gb/", spriteId, SpriteLoader.GROUND_SET);
        }

        return loader;
    }

    /**
     * Draws the entity's body. A non-empty effectQueue replaces the body with the effect
     * animation. Otherwise kind 2 draws a single image, kind 1 a monster sprite, and kinds 0 and 3
     * a ground-set sprite or the mount sprite; any other kind draws no body. The status icon is
     * drawn last unless the entity is mounted.
     */
    private static void drawEntity(Graphics g, Entity entity, int screenX, int screenY, int cameraX, int cameraY, boolean mirrored, byte direction) {
        if (entity.effectQueue.isEmpty()) {
            SpriteLoader sprite;
            int spriteWidth;
            int spriteHeight;
            if (entity.kind == 2) {
                Image image;
                // NPCs with abs(id) % 100 == 1 use map image 91; the rest load image spriteId %
                // 100 from the NPC image set.
                if (GameUtil.abs(entity.id) % 100 == 1) {
                    image = MapData.loadImage(91);
                } else {
                    image = GameUtil.loadImage(entity.spriteId % 100, NpcEntry.npcImageSet, "/npc/");
                }

                if (image != null) {
                    spriteWidth = image.getWidth();
                    spriteHeight = image.getHeight();
                    // The image is centred on screenX, and its bottom sits 5 px below screenY.
                    g.drawImage(image, screenX - spriteWidth / 2, screenY - spriteHeight + 5, 0);
                }
            } else {
                if (entity.kind != 3 && entity.kind != 0) {
                    if (entity.kind == 1) {
                        // With flag bit 4 set, a kind 1 entity stops moving and blinks.
                        // blinkCounter rises every frame, and the sprite shows on counts 1 to 5
                        // and after that on even counts only.
                        if ((entity.flags & 4) == 4) {
                            // Queued path steps are dropped, and the stand frame restored, on the
                            // first frame the bit is seen.
                            if (!entity.moveQueue.isEmpty()) {
                                entity.moveQueue.removeAllElements();
                                updateMoveState(entity);
                            }

                            entity.blinkCounter++;
                            if (entity.blinkCounter % 2 == 0 || entity.blinkCounter <= 5) {
                                sprite = loadSprite(entity.kind, entity.spriteId);
                                SpriteDrawer.drawSprite(g, sprite, entity, screenX, screenY, cameraX, cameraY, mirrored, direction);
                            }

                            // The shared pendingDraws list is emptied on every frame a kind 1
                            // entity shows flag bit 4.
                            GameResources.pendingDraws.removeAllElements();
                            // If the player's target has the matching summon's id, the selection
                            // is cleared and targetLocked drops unless keepTarget is set.
                            Summon summon = MapData.findSummon(entity.id);
                            if (summon != null) {
                                if (Actor.playerEntity.target != null && Actor.playerEntity.target.id == summon.id) {
                                    if (!keepTarget) {
                                        targetLocked = false;
                                    }

                                    Actor.playerEntity.target.selected = false;
                                    Actor.playerEntity.target = null;
                                }

                                // blinkCounter 20 ends the blink: flags and counter reset, and the
                                // summon is marked expired, which makes updateEntities skip it
                                // from then on.
                                if (entity.blinkCounter >= 20) {
                                    entity.flags = 0;
                                    entity.blinkCounter = 0;
                                    summon.expired = true;
                                }
                            }
                        } else {
                            sprite = loadSprite(entity.kind, entity.spriteId);
                            SpriteDrawer.drawSprite(g, sprite, entity, screenX, screenY, cameraX, cameraY, mirrored, direction);
                        }
                    }
                } else {
                    // Flag bit 4 forces kinds 0 and 3 off the mount and into frame 4, or 18 for
                    // large entities. Once the bit clears, the first frame still showing that
                    // value restores the move state.
                    if ((entity.flags & 4) == 4) {
                        entity.mounted = false;
                        entity.animState = (byte) (4 + entity.large * 14);
                    } else if (entity.animState == (byte) (4 + entity.large * 14)) {
                        updateMoveState(entity);
                    }

                    // Mounted entities draw mount sprite 10, turned by facingAnim rather than by
                    // the draw direction.
                    if (entity.mounted) {
                        sprite = loadSprite(entity.kind, 10);
                        SpriteDrawer.drawSprite(g, sprite, entity, screenX, screenY, cameraX, cameraY, mirrored, entity.facingAnim);
                    } else {
                        sprite = loadSprite(entity.kind, entity.spriteId);
                        SpriteDrawer.drawSprite(g, sprite, entity, screenX, screenY, cameraX, cameraY, mirrored, direction);
                    }
                }
            }
        } else {
            drawEffectQueue(g, entity, screenX, screenY, cameraX, cameraY, entity.effectQueue, direction, false);
        }

        // Slot 1 is refreshed from the direction passed in, so the icon turns with the body.
        if (entity.spriteIndex != 0 && entity.statusIcon != null && !entity.mounted) {
            entity.statusIcon[1] = (byte) (entity.iconBase + directionToAnim(direction));
            SpriteDrawer.drawFrame(g, 4, 9, -1, -1, entity.statusIcon, null, screenX, screenY, cameraX, cameraY, mirrored, direction);
        }

    }

    /**
     * Draws one entity and everything around it in a fixed order, and consumes one queued action
     * when the entity is idle. Later layers cover earlier ones, so the order of the calls below is
     * the visual stacking.
     */
    public static void drawEntityInfo(Graphics g, Entity entity, int screenX, int screenY, int cameraX, int cameraY, boolean mirrored, byte direction) {
        String prefix = "";
        // The default text colour is white (0xFFFFFF); kinds and states below override it.
        int color = 16777215;
        byte effectCode = -1;
        // An action starts only when the entity is not walking and no overlay is playing.
        // trimQueue then drops the five oldest if eight or more are still waiting.
        if (entity.moveQueue.isEmpty() && !entity.actionQueue.isEmpty() && entity.overlayQueue.isEmpty()) {
            faceAndAct(entity, ((Byte) entity.actionQueue.elementAt(0)).byteValue());
            entity.actionQueue.removeElementAt(0);
            trimQueue(entity.actionQueue);
        }

        // effectCode is byte 4 of the head overlay frame, or -1 with no overlay. It decides
        // whether the overlay is drawn under or over the body.
        if (!entity.overlayQueue.isEmpty()) {
            byte[] frame = (byte[]) entity.overlayQueue.elementAt(0);
            effectCode = frame[4];
        }

        if (entity.kind != 2) {
            // NPCs (kind 2) get no shadow. The shadow's top-left sits 12 px left of and 6 px above
            // the anchor.
            g.drawImage(GameResources.shadowImage, screenX - 12, screenY - 6, 0);
        }

        // A selected entity gets the selection ring; otherwise kind 3 always carries its own
        // marker.
        if (entity.selected) {
            SpriteDrawer.drawFrame(g, 4, 1, -1, -1, ActionTable.selectSprite, null, screenX, screenY, cameraX, cameraY, mirrored, (byte) 1);
        } else if (entity.kind == 3) {
            SpriteDrawer.drawFrame(g, 4, 1, -1, -1, ActionTable.markerSprite, null, screenX, screenY, cameraX, cameraY, mirrored, (byte) 1);
        }

        // these overlay effects are drawn beneath the entity, the others on top
        if (effectCode == 3 || effectCode == 2 || effectCode == 11) {
            drawEffectQueue(g, entity, screenX, screenY, cameraX, cameraY, entity.overlayQueue, direction, true);
        }

        // The body is drawn after the shadow, marks and under-overlays, and before all text.
        drawEntity(g, entity, screenX, screenY, cameraX, cameraY, mirrored, direction);



        // Kind 3 reads name, title and label from GameState.localPlayer. It publishes target
        // highlight (target flag 2048) and status display (any of flag bits 8, 16, 32 or 64)
        // through Actor.
        if (entity.kind == 3) {
            Actor.targetHighlighted = entity.target != null && (entity.target.flags & 2048) == 2048;
            Actor.showStatus = (entity.flags & 8) == 8 || (entity.flags & 16) == 16 || (entity.flags & 32) == 32 || (entity.flags & 64) == 64;
            color = 780273;
            // nameMode 1 prefixes the name and nameMode 3 the title, each in corner brackets and
            // only when non-empty. Any nonzero mode, or a selection, copies the label.
            if (GameResources.nameMode == 1 && !GameState.localPlayer.name.equals("")) {
                prefix = "【" + GameState.localPlayer.name + "】";
            } else if (GameResources.nameMode == 3 && !GameState.localPlayer.title.equals("")) {
                prefix = "【" + GameState.localPlayer.title + "】";
            }

            if (GameResources.nameMode > 0 || entity.selected) {
                entity.label = GameState.localPlayer.label;
            }
        } else if (entity.kind == 0) {
            color = 780273;
            if (GameResources.nameMode == 1 && !Actor.getActor(entity.id).name.equals("")) {
                prefix = "【" + Actor.getActor(entity.id).name + "】";
            } else if (GameResources.nameMode == 3 && !Actor.getActor(entity.id).title.equals("")) {
                prefix = "【" + Actor.getActor(entity.id).title + "】";
            }

            if (GameResources.nameMode > 0 || entity.selected) {
                entity.label = Actor.getActor(entity.id).label;
            }

            if (entity.aggressive) {
                color = 16724991;
            }
        } else if (entity.kind == 1) {
            entity.label = Summon.summonName(entity.summonId);
        } else if (entity.kind == 2) {
            color = 65280;
        }

        // Selection turns the text yellow and an alert turns it red; the alert wins because it is
        // applied last.
        if (entity.selected) {
            color = 16776960;
        }

        if (entity.alerted) {
            color = 16711680;
        }

        // The label shows when the entity is selected or nameMode is 2 or 3; nameMode 1 shows it
        // only for kinds 0 and 3.
        if (entity.selected || GameResources.nameMode == 2 || GameResources.nameMode == 3 || GameResources.nameMode == 1 && (entity.kind == 0 || entity.kind == 3)) {
            int nameX = screenX;
            // The label sits 45 px plus one text line above the anchor point, 20 px higher when
            // mounted.
            int nameY = screenY - 45 - GameUtil.lineHeight;
            if (entity.mounted) {
                nameY -= 20;
            }

            GameUtil.drawText(g, entity.label, nameX, nameY, Graphics.HCENTER | Graphics.TOP, color);
            // The bracketed prefix goes one text line above the label. In mode 3, kinds 1 and 2
            // draw an empty prefix.
            if (GameResources.nameMode == 3 || GameResources.nameMode == 1) {
                GameUtil.drawText(g, prefix, nameX, nameY - GameUtil.lineHeight, Graphics.HCENTER | Graphics.TOP, color);
            }
        }

        // Kind 1 and living kind 2 entities get a 40 px health bar, 5 px above the label line,
        // when selected or in nameMode 2 or 3. The fill is hp * 40 / maxHp, so hp 30 of 120 fills
        // 10 px; maxHp must be nonzero.
        if ((entity.selected || GameResources.nameMode == 2 || GameResources.nameMode == 3) && (entity.kind == 1 || entity.kind == 2 && entity.hp > 0)) {
            GameUtil.drawBar(g, screenX - 20, screenY - 45 - GameUtil.lineHeight - 5, entity.hp * 40 / entity.maxHp, 40, 0);
        }

        // Effect slots go above the label and bar, and below the face or badge.
        drawEffectSlots(g, entity, screenX, screenY, cameraX, cameraY);
        // NPC faces sit 65 px plus one text line above the anchor and follow wanderState 0, 1 or
        // 2; other states draw no face.
        if (entity.kind == 2) {
            if (entity.wanderState == 2) {
                g.drawImage(NpcEntry.faceImages[2], screenX - NpcEntry.faceImages[2].getWidth() / 2, screenY - 65 - GameUtil.lineHeight, 0);
            } else if (entity.wanderState == 0) {
                g.drawImage(NpcEntry.faceImages[0], screenX - NpcEntry.faceImages[0].getWidth() / 2, screenY - 65 - GameUtil.lineHeight, 0);
            } else if (entity.wanderState == 1) {
                g.drawImage(NpcEntry.faceImages[1], screenX - NpcEntry.faceImages[1].getWidth() / 2, screenY - 65 - GameUtil.lineHeight, 0);
            }
        } else if ((entity.kind == 3 || entity.kind == 0) && entity.showBadge) {
            int iconX = screenX;
            int iconY = screenY - 45 - (GameUtil.lineHeight + GameResources.badgeUpImage.getHeight()) / 2;
            if (entity.mounted) {
                iconY -= 20;
            }

            if (entity.selected || GameResources.nameMode == 2 || GameResources.nameMode == 3 || GameResources.nameMode == 1 && (entity.kind == 0 || entity.kind == 3)) {
                iconX = screenX + GameUtil.font.stringWidth(entity.label) / 2;
            }

            if (entity.badgeUp) {
                g.drawImage(GameResources.badgeUpImage, iconX, iconY, 0);
            } else {
                g.drawImage(GameResources.badgeDownImage, iconX, iconY, 0);
            }
        }

        // Each entry is an int[]{amount, rise, flags} drawn from 40 px above the anchor.
        // drawDamageNumber may remove entry i, so the loop re-reads the size on each pass.
        if (!entity.floatingNumbers.isEmpty()) {
            for (int i = 0; i < entity.floatingNumbers.size(); ++i) {
                drawDamageNumber(g, entity, i, (int[]) entity.floatingNumbers.elementAt(i), screenX, screenY - 40);
            }
        }

        // Overlays other than codes 2, 3 and 11 land here, above the body and text.
        if (effectCode != 3 && effectCode != 2 && effectCode != 11) {
            drawEffectQueue(g, entity, screenX, screenY, cameraX, cameraY, entity.overlayQueue, direction, true);
        }

        // Only the head hit effect is drawn per frame, as a kind 4 sprite named by its byte 0;
        // trimQueue caps the backlog.
        if (!entity.hitEffects.isEmpty()) {
            byte[] effect = (byte[]) entity.hitEffects.elementAt(0);
            SpriteDrawer.drawFrame(g, 4, effect[0], -1, -1, effect, entity.hitEffects, screenX, screenY, cameraX, cameraY, true, (byte) 1);
            trimQueue(entity.hitEffects);
        }

        // Status effects are drawn last, and this call also releases pending damage numbers one at
        // a time.
        drawQueuedEffects(g, entity, screenX, screenY, cameraX, cameraY, entity.statusEffects);
    }

    /**
     * Draws each non-null slot filled by refreshEffectSlots as a kind 4 sprite whose id is the
     * slot's byte 0. A null slots array draws nothing.
     */
    private static void drawEffectSlots(Graphics g, Entity entity, int screenX, int screenY, int cameraX, int cameraY) {
        if (entity.effectSlots == null) {
            return;
        }

        for (int i = 0; i < entity.effectSlots.length; ++i) {
            if (entity.effectSlots[i] != null) {
                SpriteDrawer.drawFrame(g, 4, entity.effectSlots[i][0], -1, -1, entity.effectSlots[i], null, screenX, screenY, cameraX, cameraY, true, (byte) 1);
            }
        }

    }

    /**
     * Caps a queue's backlog. At eight or more entries the five oldest go, so nine entries become
     * four; shorter queues are left alone.
     */
    private static void trimQueue(Vector queue) {
        if (queue.size() >= 8) {
            for (int i = 0; i < 5; ++i) {
                queue.removeElementAt(0);
            }
        }

    }

    /**
     * Draws the head of the given effect queue. It then turns the oldest damage event into a
     * floating number when no frame is playing or the head frame's bytes 3 and 2 match. Each event
     * is an Object[]{source, int[]{amount, flags, kind, effectFlag}}.
     */
    private static void drawQueuedEffects(Graphics g, Entity entity, int screenX, int screenY, int cameraX, int cameraY, Vector effects) {
        byte[] primaryFrame = null;
        if (!effects.isEmpty()) {
            primaryFrame = (byte[]) effects.elementAt(0);
            SpriteDrawer.drawFrame(g, 4, primaryFrame[0], -1, -1, primaryFrame, effects, screenX, screenY, cameraX, cameraY, true, (byte) 1);
            trimQueue(effects);
        }

        // pending damage is shown only once the current effect frame has finished
        if (primaryFrame == null || primaryFrame[3] == primaryFrame[2]) {
            if (entity.damageQueue != null && !entity.damageQueue.isEmpty()) {
                Object[] event = (Object[]) entity.damageQueue.elementAt(0);
                int[] info = (int[]) event[1];
                // Kinds 0 and 3 are Actor sources, 2 an NpcEntry and 1 a Summon. An event of any
                // other kind is removed without showing a number.
                if (info[2] != 3 && info[2] != 0) {
                    if (info[2] == 2) {
                        queueNpcEvent((NpcEntry) event[0], info[0], (short) info[1], true);
                    } else if (info[2] == 1) {
                        queueSummonEvent((Summon) event[0], info[0], (short) info[1], true);
                    }
                } else {
                    Actor actor = (Actor) event[0];
                    Entity actorEntity = getEntity(actor.entityId);
                    // If the actor has no entity yet, this returns before removal, so the same
                    // event is retried next frame.
                    if (actorEntity == null) {
                        return;
                    }

                    queueActorEvent(actor, info[0], (short) info[1], true);
                }

                // One event leaves per frame; trimQueue thins a long backlog.
                entity.damageQueue.removeElementAt(0);
                trimQueue(entity.damageQueue);
            }
        }
    }

    /**
     * Draws the head frame of queue. A body queue (isOverlay false) animates the entity's own
     * sprite with its kind, spriteId, spriteIndex and facing; an overlay draws kind 4 sprite
     * frame[0]. A negative frame[0] draws nothing that frame.
     */
    public static void drawEffectQueue(Graphics g, Entity entity, int screenX, int screenY, int cameraX, int cameraY, Vector queue, byte direction, boolean isOverlay) {
        if (!queue.isEmpty()) {
            byte[] frame = (byte[]) queue.elementAt(0);
            if (frame[0] >= 0) {
                if (!isOverlay) {
                    SpriteDrawer.drawFrame(g, entity.kind, entity.spriteId, entity.spriteIndex, entity.facing, frame, queue, screenX, screenY, cameraX, cameraY, true, direction);
                } else {
                    SpriteDrawer.drawFrame(g, 4, frame[0], -1, -1, frame, queue, screenX, screenY, cameraX, cameraY, true, direction);
                }
            }

            // When a body queue is empty after the draw call, the move state is re-derived from
            // direction.
            if (queue.isEmpty() && !isOverlay) {
                updateMoveState(entity);
            }
        }

    }

    /**
     * Mirrors flag bits into six effect slots: 512 to slot 0, 2048 to 1, 8192 to 2, 16384 to 3,
     * 4096 to 4 and 1024 to 5. effectSlots must exist with at least six entries. A set bit keeps
     * an already filled slot as it is; a clear bit empties the slot.
     */
    public static void refreshEffectSlots(Entity entity) {
        if ((entity.flags & 512) == 512) {
            setEffectSlot(entity, 0, ActionTable.effectSprite0);
        } else {
            entity.effectSlots[0] = null;
        }

        if ((entity.flags & 2048) == 2048) {
            setEffectSlot(entity, 1, ActionTable.effectSprite1);
        } else {
            entity.effectSlots[1] = null;
        }

        if ((entity.flags & 8192) == 8192) {
            setEffectSlot(entity, 2, ActionTable.effectSprite2);
        } else {
            entity.effectSlots[2] = null;
        }

        if ((entity.flags & 16384) == 16384) {
            setEffectSlot(entity, 3, ActionTable.effectSprite3);
        } else {
            entity.effectSlots[3] = null;
        }

        if ((entity.flags & 4096) == 4096) {
            setEffectSlot(entity, 4, ActionTable.effectSprite4);
        } else {
            entity.effectSlots[4] = null;
        }

        if ((entity.flags & 1024) == 1024) {
            setEffectSlot(entity, 5, ActionTable.effectSprite5);
        } else {
            entity.effectSlots[5] = null;
        }

    }

    /**
     * Fills an empty slot with a fresh four-byte copy of effectData, which must be at most four
     * bytes long. A filled slot is never overwritten, so a slot kept across repeated refreshes is
     * not reset to effectData.
     */
    private static void setEffectSlot(Entity entity, int index, byte[] effectData) {
        if (entity.effectSlots[index] == null) {
            entity.effectSlots[index] = new byte[4];

            for (int i = 0; i < effectData.length; ++i) {
                entity.effectSlots[index][i] = effectData[i];
            }

        }
    }

    /**
     * Sends request 11 according to actionTypes[action]. Type 2 aims at entity.target, which must
     * be non-null. Type 1 aims at the local player with type 0. Type 4 aims at the target, unless
     * there is none or it is kind 1 or 2, in which case it aims at the local player. Other types
     * send nothing, and action must be non-negative.
     */
    public static void sendAction(Entity entity, int action) {
        if (action <= ActionTable.actions.length - 1) {
            int[] payload;
            byte type;
            if (ActionTable.actionTypes[action] == 2) {
                type = entity.target.kind;
                // The server is told kind 0 for a kind 3 target.
                if (type == 3) {
                    type = 0;
                }

                payload = new int[3];
                payload[0] = entity.target.id;
                payload[1] = type;
                payload[2] = action;
                // The payload is {aimed id, aimed type, action index}.
                GameState.sendRequest(payload, 11);
            } else if (ActionTable.actionTypes[action] == 1) {
                payload = new int[3];
                payload[0] = GameState.localPlayer.entityId;
                payload[1] = 0;
                payload[2] = action;
                GameState.sendRequest(payload, 11);
            } else if (ActionTable.actionTypes[action] == 4) {
                if (entity.target == null || entity.target.kind == 1 || entity.target.kind == 2) {
                    payload = new int[3];
                    payload[0] = GameState.localPlayer.entityId;
                    payload[1] = 0;
                    payload[2] = action;
                    GameState.sendRequest(payload, 11);
                    return;
                }

                type = entity.target.kind;
                if (type == 3) {
                    type = 0;
                }

                payload = new int[3];
                payload[0] = entity.target.id;
                payload[1] = type;
                payload[2] = action;
                GameState.sendRequest(payload, 11);
            }
        }

    }

    /**
     * Moves the entity toward (pointX, pointY) by at most a quarter tile per axis per call,
     * snapping once within that: tileW 32 gives 8 px steps. A point more than a screen away is
     * jumped to directly, and that path needs GameState.focus to be non-null.
     */
    public static void moveTowardPoint(Entity entity, int pointX, int pointY, MapData mapData) {
        int dirX = 0;
        int dirY = 0;
        int originX = entity.x;
        int originY = entity.y;
        int halfTileWidth = MapData.tileW / 2;
        // Points within one camera width and one camera height are walked to; anything further
        // falls through to the jump branch.
        if (GameUtil.abs(pointX - originX) <= GameUtil.cameraW && GameUtil.abs(pointY - originY) <= GameUtil.cameraH) {
            if (pointX - originX > 0) {
                dirX = 1;
            } else if (pointX - originX < 0) {
                dirX = -1;
            }

            if (pointY - originY > 0) {
                dirY = 1;
            } else if (pointY - originY < 0) {
                dirY = -1;
            }

            // Each axis moves independently, so a diagonal point is approached on both axes at
            // once and the shorter axis snaps first.
            if (GameUtil.abs(pointX - originX) > 0) {
                if (GameUtil.abs(pointX - originX) > halfTileWidth / 2) {
                    entity.x = entity.x + dirX * halfTileWidth / 2;
                } else {
                    entity.x = pointX;
                }
            }

            if (GameUtil.abs(pointY - originY) > 0) {
                if (GameUtil.abs(pointY - originY) > halfTileWidth / 2) {
                    entity.y = entity.y + dirY * halfTileWidth / 2;
                } else {
                    entity.y = pointY;
                }
            }

            // Vertical-only moves set direction 2 toward larger y or 1 toward smaller y. Any
            // horizontal component wins and also sets facingAnim. On foot the frame is 0 down, 1
            // up and 2 sideways; mounted it is always 1.
            if (dirX == 0) {
                if (dirY > 0) {
                    entity.direction = 2;
                    if (entity.mounted) {
                        entity.animState = 1;
                    } else {
                        entity.animState = 0;
                    }
                } else if (dirY < 0) {
                    entity.direction = 1;
                    if (entity.mounted) {
                        entity.animState = 1;
                    } else {
                        entity.animState = 1;
                    }
                }
            } else if (dirX > 0) {
                entity.direction = 4;
                entity.facingAnim = 4;
                if (entity.mounted) {
                    entity.animState = 1;
                } else {
                    entity.animState = 2;
                }
            } else if (dirX < 0) {
                entity.direction = 3;
                entity.facingAnim = 3;
                if (entity.mounted) {
                    entity.animState = 1;
                } else {
                    entity.animState = 2;
                }
            }

            // Once both axes have arrived, and the focus entity is idle with nothing playing on
            // this entity, the entity adopts the focus's direction and its idle frame.
            if (dirX == 0 && dirY == 0 && GameState.focus != null && GameState.focus.moveQueue.isEmpty() && entity.overlayQueue.isEmpty() && entity.effectQueue.isEmpty()) {
                entity.direction = GameState.focus.direction;
                updateMoveState(entity);
            }

            // Tile fields follow the new pixels; the camera follows Actor.playerEntity whichever
            // entity moved.
            setPositionByCoords(entity, entity.x, entity.y, entity.direction, mapData);
            GameUtil.updateCamera(Actor.playerEntity.x, Actor.playerEntity.y, mapData);
        } else {
            // Jump: the position is copied straight across. Only the player entity also recentres
            // the camera and clears the hover tile.
            entity.x = pointX;
            entity.y = pointY;
            entity.direction = GameState.focus.direction;
            if (entity == Actor.playerEntity) {
                GameUtil.updateCamera(entity.x, entity.y, GameState.map);
                MapData.hoverX = -1;
                MapData.hoverY = -1;
            }
        }

    }

    /**
     * Places the entity on a tile. tileIndex is tileX * width + tileY, so tileX is the row: width
     * 20, tileX 3 and tileY 5 give 65. Pixels come from mapData.indexToPixels.
     */
    public static void setPositionByTile(Entity entity, byte tileX, byte tileY, byte direction, MapData mapData) {
        entity.tileX = tileX;
        entity.tileY = tileY;
        // tileX and tileY are bytes and tileIndex is narrowed to short, so maps must stay within
        // those ranges.
        entity.tileIndex = (short) (tileX * mapData.width + tileY);
        entity.direction = direction;
        int[] coords = mapData.indexToPixels(entity.tileIndex);
        entity.x = coords[0];
        entity.y = coords[1];
    }

    /**
     * Inverse of setPositionByTile: index 65 on a width-20 map gives tileX 65 / 20 = 3 and tileY
     * 65 % 20 = 5, both narrowed to byte.
     */
    public static void setPositionByIndex(Entity entity, int tileIndex, byte direction, MapData mapData) {
        entity.tileIndex = tileIndex;
        entity.direction = direction;
        entity.tileX = (byte) (tileIndex / mapData.width);
        entity.tileY = (byte) (tileIndex % mapData.width);
        int[] coords = mapData.indexToPixels(entity.tileIndex);
        entity.x = coords[0];
        entity.y = coords[1];
    }

    /**
     * Called after pixel moves so tileX, tileY and tileIndex match x and y; tileIndex uses the
     * same row-major formula as setPositionByTile.
     */
    public static void setPositionByCoords(Entity entity, int x, int y, byte direction, MapData mapData) {
        entity.x = x;
        entity.y = y;
        entity.direction = direction;
        entity.tileX = (byte) mapData.toTileX(x, y);
        entity.tileY = (byte) mapData.toTileY(x, y);
        entity.tileIndex = (short) (entity.tileX * mapData.width + entity.tileY);
    }

    /**
     * Picks the stand frame. Kind 1 uses directionToAnim directly, mounted entities frame 0, and
     * others 5 plus the direction frame plus 14 for large bodies. A large entity facing direction
     * 1 gets 5 + 1 + 14 = 20.
     */
    public static void updateMoveState(Entity entity) {
        if (entity.kind == 1) {
            entity.animState = (byte) (0 + directionToAnim(entity.direction));
        } else if (entity.mounted) {
            entity.animState = 0;
        } else {
            entity.animState = (byte) (5 + directionToAnim(entity.direction) + entity.large * 14);
        }

    }

    /**
     * Turns toward the target along the axis with the larger pixel gap; ties go vertical. Larger x
     * on this entity means direction 3 and smaller x means 4; larger y means 1, otherwise 2.
     * facingAnim changes only on the horizontal choices, and no target leaves facing as it is.
     */
    public static void updateFacing(Entity entity) {
        if (entity.target != null) {
            int diffX = entity.x - entity.target.x;
            int diffY = entity.y - entity.target.y;
            if (GameUtil.abs(diffX) > GameUtil.abs(diffY)) {
                if (diffX > 0) {
                    entity.direction = 3;
                    entity.facingAnim = 3;
                } else {
                    entity.direction = 4;
                    entity.facingAnim = 4;
                }
            } else if (diffY > 0) {
                entity.direction = 1;
            } else {
                entity.direction = 2;
            }
        }

    }

    /**
     * Maps direction to a frame offset: 1 gives 1, 2 gives 0, and 3 and 4 both give 2 by falling
     * through into default; anything else gives 0.
     */
    private static byte directionToAnim(byte direction) {
        byte anim = 0;
        switch (direction) {
            case 1:
                anim = 1;
                break;
            case 2:
                anim = 0;
                break;
            case 3:
            case 4:
                anim = 2;
            default:
                return anim;
        }

        return anim;
    }

    /**
     * Faces the current target first, so ActionTable.setAnim gets the matching direction frame.
     */
    public static void faceAndAct(Entity entity, int action) {
        updateFacing(entity);
        ActionTable.setAnim(entity, action, directionToAnim(entity.direction));
    }

    /**
     * Routes an incoming action. With effectFlag 0, non-kind-3 entities, and kind 3 with action
     * 81, queue the action, and every action but 81 becomes lastAction; kind 3 with any other
     * action is ignored. With a nonzero effectFlag, a type-1 action's first frame goes to
     * hitEffects, and a positive hpLoss adds the hit sprite to statusEffects, so heals add none.
     */
    private static void queueAction(Entity entity, int action, int effectFlag, int hpLoss) {
        if (effectFlag == 0 && (entity.kind != 3 || action == 81)) {
            if (action != 81) {
                entity.lastAction = action;
            }

            if (action > -1) {
                entity.actionQueue.addElement(new Byte((byte) action));
            }
        } else if (effectFlag != 0) {
            if (action > -1 && ActionTable.actionTypes[action] == 1) {
                Object[] actionData = (Object[]) ActionTable.actions[action];
                byte[] frame = (byte[]) actionData[0];
                entity.hitEffects.addElement(frame);
            }

            if (hpLoss > 0) {
                ActionTable.queueSprite(entity.statusEffects, ActionTable.hitSprite, (byte) 0, (byte) 0, (byte) -1);
            }
        }

    }

    public static boolean isAtTarget(Entity entity) {
        // only speeds divisible by 4 land exactly on the target point
        if (entity.speed % 4 == 0) {
            if (entity.x == targetX && entity.y == targetY) {
                return true;
            }
            return false;
        }
        // Speeds not divisible by 4 always count as arrived. handleKey resets speed to 8 when
        // mounted and 6 on foot, so on foot every key press starts a new step.
        return true;
    }

    /**
     * Moves along one axis per call, x before y, after snapping any axis that is within one speed
     * of its goal. With speed 6, x goes from 100 toward 110 as 106 on the first call; then the gap
     * of 4 snaps to 110.
     */
    private static void stepTowardTargetStraight(Entity entity) {
        if (GameUtil.abs(entity.x - targetX) < entity.speed) {
            entity.x = targetX;
        }

        if (GameUtil.abs(entity.y - targetY) < entity.speed) {
            entity.y = targetY;
        }

        if (entity.x < targetX) {
            entity.x += entity.speed;
        } else if (entity.x > targetX) {
            entity.x -= entity.speed;
        } else if (entity.y < targetY) {
            entity.y += entity.speed;
        } else {
            if (entity.y <= targetY) {
                return;
            }

            entity.y -= entity.speed;
        }

    }

    /**
     * Moves both axes per call, y at half the x speed, each axis snapping when closer than its own
     * step; speed 8 covers 8 px in x and 4 px in y per call.
     */
    private static void stepTowardTargetDiagonal(Entity entity) {
        if (GameUtil.abs(entity.x - targetX) < entity.speed) {
            entity.x = targetX;
        }

        if (GameUtil.abs(entity.y - targetY) < entity.speed / 2) {
            entity.y = targetY;
        }

        if (entity.x < targetX) {
            entity.x += entity.speed;
        } else if (entity.x > targetX) {
            entity.x -= entity.speed;
        }

        if (entity.y < targetY) {
            entity.y += entity.speed / 2;
        } else {
            if (entity.y <= targetY) {
                return;
            }

            entity.y -= entity.speed / 2;
        }

    }

    /**
     * Starts a vertical step for direction 2 (larger y) or 1 (smaller y), sliding sideways around
     * blocked tiles. Wherever it moves, targetY, and on slides targetX, is set to the position
     * reached. Tile row and column come from the index as index / width and index % width.
     */
    private static void stepAroundObstacleVertical(MapData mapData, Entity entity) {
        short nextIndex = -1;
        boolean leftBlocked = false;
        boolean rightBlocked = false;
        short step = 0;
        if (entity.direction == 2) {
            step = (short) entity.speed;
        } else if (entity.direction == 1) {
            step = (short) -entity.speed;
        }

        short currentIndex = mapData.pixelToIndex(entity.x, entity.y);
        int tileRow = currentIndex / mapData.width;
        int tileCol = currentIndex % mapData.width;
        // At the first tile going direction 1, or the last tile going direction 2, the step is
        // abandoned.
        if (tileRow == 0 && tileCol == 0 && entity.direction == 1) {
            return;
        }

        if (tileRow == mapData.height - 1 && tileCol == mapData.width - 1 && entity.direction == 2) {
            return;
        }

        // On a map edge the step becomes a slide. The tile at index - 1 (direction 1) or index +
        // width (direction 2) is checked, and if it is open the entity moves half a step along y
        // and one full speed toward smaller x.
        if (tileRow == 0 && entity.direction == 1 || tileCol == mapData.width - 1 && entity.direction == 2) {
            if (entity.direction == 1) {
                currentIndex = (short) (currentIndex - 1);
            } else if (entity.direction == 2) {
                currentIndex = (short) (currentIndex + mapData.width);
            }

            if (!MapData.isBlocked(currentIndex)) {
                targetY = step > 0 ? entity.y + entity.speed / 2 : entity.y - entity.speed / 2;
                entity.facingAnim = 3;
                targetX = entity.x - entity.speed;
                entity.y += step / 2;
                entity.x -= entity.speed;
            }
        } else if (tileRow == mapData.height - 1 && entity.direction == 2 || tileCol == 0 && entity.direction == 1) {
            if (entity.direction == 1) {
                currentIndex = (short) (currentIndex - mapData.width);
            } else if (entity.direction == 2) {
                currentIndex = (short) (currentIndex + 1);
            }

            if (!MapData.isBlocked(currentIndex)) {
                targetY = step > 0 ? entity.y + entity.speed / 2 : entity.y - entity.speed / 2;
                entity.facingAnim = 4;
                targetX = entity.x + entity.speed;
                entity.y += step / 2;
                entity.x += entity.speed;
            }
        } else {
            // Away from the edges, the tile one speed ahead decides: open means a full vertical
            // step, and blocked means a slide toward whichever neighbour is open.
            if (entity.direction == 2) {
                nextIndex = mapData.pixelToIndex(entity.x, entity.y + entity.speed);
            } else if (entity.direction == 1) {
                nextIndex = mapData.pixelToIndex(entity.x, entity.y - entity.speed);
            }

            boolean frontBlocked = MapData.isBlocked(nextIndex);
            if (frontBlocked) {
                // slide sideways around the blocked tile when one side is free
                if (entity.direction == 2) {
                    leftBlocked = MapData.isBlocked(nextIndex - 1);
                    rightBlocked = MapData.isBlocked(nextIndex - mapData.width);
                } else if (entity.direction == 1) {
                    rightBlocked = MapData.isBlocked(nextIndex + 1);
                    leftBlocked = MapData.isBlocked(nextIndex + mapData.width);
                }

                // Exactly one open side picks the slide. With both sides open, the entity slides
                // only at speeds not divisible by 4, toward the side of the blocked tile's pixel x
                // it is already on. Both sides blocked, or x exactly on that tile's x, means no
                // move.
                if (!leftBlocked && rightBlocked) {
                    targetY = step > 0 ? entity.y + entity.speed / 2 : entity.y - entity.speed / 2;
                    entity.facingAnim = 3;
                    targetX = entity.x - entity.speed;
                    entity.y += step / 2;
                    entity.x -= entity.speed;
                } else if (leftBlocked && !rightBlocked) {
                    targetY = step > 0 ? entity.y + entity.speed / 2 : entity.y - entity.speed / 2;
                    entity.facingAnim = 4;
                    targetX = entity.x + entity.speed;
                    entity.y += step / 2;
                    entity.x += entity.speed;
                } else if (!leftBlocked && !rightBlocked && entity.speed % 4 != 0) {
                    int[] coords = mapData.indexToPixels(nextIndex);
                    if (entity.x > coords[0]) {
                        targetY = step > 0 ? entity.y + entity.speed / 2 : entity.y - entity.speed / 2;
                        entity.facingAnim = 4;
                        targetX = entity.x + entity.speed;
                        entity.y += step / 2;
                        entity.x += entity.speed;
                    } else if (entity.x < coords[0]) {
                        targetY = step > 0 ? entity.y + entity.speed / 2 : entity.y - entity.speed / 2;
                        entity.facingAnim = 3;
                        targetX = entity.x - entity.speed;
                        entity.y += step / 2;
                        entity.x -= entity.speed;
                    }
                }
            } else {
                targetY = step > 0 ? entity.y + entity.speed : entity.y - entity.speed;
                entity.y += step;
            }
        }

    }

    /**
     * Horizontal counterpart for direction 3 (smaller x) and 4 (larger x). x moves one speed at
     * the end of every path that does not return, and blocked tiles add a half-speed shift along
     * y.
     */
    private static void stepAroundObstacleHorizontal(MapData mapData, Entity entity) {
        boolean upperBlocked = false;
        boolean lowerBlocked = false;
        short step = 0;
        if (entity.direction == 3) {
            step = (short) -entity.speed;
        } else if (entity.direction == 4) {
            step = (short) entity.speed;
        }

        short currentIndex = mapData.pixelToIndex(entity.x, entity.y);
        int tileRow = currentIndex / mapData.width;
        int tileCol = currentIndex % mapData.width;
        // The corner at row 0 and the last column going direction 4, and the one at the last row
        // and column 0 going direction 3, abandon the step.
        if (tileRow == 0 && tileCol == mapData.width - 1 && entity.direction == 4) {
            return;
        }

        if (tileRow == mapData.height - 1 && tileCol == 0 && entity.direction == 3) {
            return;
        }

        // Edge slides: row 0 going 4, or column 0 going 3, checks index + 1 or index + width and
        // shifts toward larger y. The last row going 3, or the last column going 4, checks index -
        // 1 or index - width and shifts toward smaller y. A blocked check tile cancels the whole
        // step, x included.
        if (tileRow == 0 && entity.direction == 4 || tileCol == 0 && entity.direction == 3) {
            if (entity.direction == 4) {
                currentIndex = (short) (currentIndex + 1);
            } else if (entity.direction == 3) {
                currentIndex = (short) (currentIndex + mapData.width);
            }

            if (MapData.isBlocked(currentIndex)) {
                return;
            }

            targetX = step > 0 ? entity.x + entity.speed : entity.x - entity.speed;
            targetY = entity.y + entity.speed / 2;
            entity.y += entity.speed / 2;
        } else if (tileRow == mapData.height - 1 && entity.direction == 3 || tileCol == mapData.width - 1 && entity.direction == 4) {
            if (entity.direction == 3) {
                currentIndex = (short) (currentIndex - 1);
            } else if (entity.direction == 4) {
                currentIndex = (short) (currentIndex - mapData.width);
            }

            if (MapData.isBlocked(currentIndex)) {
                return;
            }

            targetX = step > 0 ? entity.x + entity.speed : entity.x - entity.speed;
            targetY = entity.y - entity.speed / 2;
            entity.y -= entity.speed / 2;
        } else {
            // The side probes depend on direction. Going 4, lower is front + width and upper is
            // front - 1; going 3, lower is front + 1 and upper is front - width.
            short frontIndex = mapData.pixelToIndex(entity.x + step, entity.y);
            boolean frontBlocked = MapData.isBlocked(frontIndex);
            if (entity.direction == 4) {
                lowerBlocked = MapData.isBlocked(frontIndex + mapData.width);
                upperBlocked = MapData.isBlocked(frontIndex - 1);
            } else if (entity.direction == 3) {
                lowerBlocked = MapData.isBlocked(frontIndex + 1);
                upperBlocked = MapData.isBlocked(frontIndex - mapData.width);
            }

            // A blocked front slides toward the open side along y. With both sides open, speeds
            // not divisible by 4 move away from the tile's centre line at coords[1] + tileH / 2,
            // and sitting exactly on it stops the step. Both sides blocked, or a speed divisible
            // by 4, also stops it.
            if (frontBlocked) {
                if (lowerBlocked && !upperBlocked) {
                    targetX = step > 0 ? entity.x + entity.speed : entity.x - entity.speed;
                    targetY = entity.y - entity.speed / 2;
                    entity.y -= entity.speed / 2;
                } else if (!lowerBlocked && upperBlocked) {
                    targetX = step > 0 ? entity.x + entity.speed : entity.x - entity.speed;
                    targetY = entity.y + entity.speed / 2;
                    entity.y += entity.speed / 2;
                } else {
                    if (lowerBlocked || upperBlocked || entity.speed % 4 == 0) {
                        return;
                    }

                    int[] coords = mapData.indexToPixels(frontIndex);
                    if (entity.y > coords[1] + MapData.tileH / 2) {
                        targetX = step > 0 ? entity.x + entity.speed : entity.x - entity.speed;
                        targetY = entity.y + entity.speed / 2;
                        entity.y += entity.speed / 2;
                    } else {
                        if (entity.y >= coords[1] + MapData.tileH / 2) {
                            return;
                        }

                        targetX = step > 0 ? entity.x + entity.speed : entity.x - entity.speed;
                        targetY = entity.y - entity.speed / 2;
                        entity.y -= entity.speed / 2;
                    }
                }
            } else {
                targetX = step > 0 ? entity.x + entity.speed : entity.x - entity.speed;
            }
        }

        // Reached by every branch that did not return: the horizontal step itself.
        entity.x += step;
    }

    /**
     * Handles one key or frame of player movement. Flags 1024, 512 or 4 freeze the entity: the key
     * is ignored and only the move state and tile fields are refreshed.
     */
    public static void handleKey(int keyCode, Entity entity, MapData mapData) {
        if ((entity.flags & 1024) == 1024 || (entity.flags & 512) == 512 || (entity.flags & 4) == 4) {
            updateMoveState(entity);
            setPositionByCoords(entity, entity.x, entity.y, entity.direction, GameState.map);
            return;
        }

        switch (keyCode) {
            // Key -6 dismounts, opening menu 85 if the entity was mounted. It drops the path,
            // locks the target and replays lastAction: values of 100 or more as a script event,
            // smaller ones as a script.
            case -6:
                if (entity.mounted) {
                    entity.mounted = false;
                    GameState.showMenu(null, 85);
                }

                entity.moveQueue.removeAllElements();
                targetLocked = true;
                if (entity.lastAction >= 100) {
                    ScriptRunner.runScriptEvent(entity.lastAction);
                } else {
                    ScriptRunner.runScript(entity.lastAction);
                }
                break;
            case -4:
                // Direction keys -4, -3, -2 and -1 map to directions 4, 3, 2 and 1. Once the last
                // step has arrived, a new one starts through the obstacle helper. Otherwise the
                // pending step continues, straight when either axis already matches the target and
                // diagonal when neither does.
                if (isAtTarget(entity)) {
                    entity.animState = (byte) (entity.mounted ? 1 : 2);
                    entity.facingAnim = 4;
                    entity.direction = 4;
                    stepAroundObstacleHorizontal(mapData, entity);
                } else if (entity.x == targetX || entity.y == targetY) {
                    stepTowardTargetStraight(entity);
                } else {
                    stepTowardTargetDiagonal(entity);
                }
                break;
            case -3:
                if (isAtTarget(entity)) {
                    entity.animState = (byte) (entity.mounted ? 1 : 2);
                    entity.facingAnim = 3;
                    entity.direction = 3;
                    stepAroundObstacleHorizontal(mapData, entity);
                } else if (entity.x == targetX || entity.y == targetY) {
                    stepTowardTargetStraight(entity);
                } else {
                    stepTowardTargetDiagonal(entity);
                }
                break;
            case -2:
                if (isAtTarget(entity)) {
                    entity.animState = (byte) (entity.mounted ? 1 : 0);
                    entity.direction = 2;
                    stepAroundObstacleVertical(mapData, entity);
                } else if (entity.x == targetX || entity.y == targetY) {
                    stepTowardTargetStraight(entity);
                } else {
                    stepTowardTargetDiagonal(entity);
                }
                break;
            case -1:
                if (isAtTarget(entity)) {
                    // Moving in direction 1 uses frame 1 whether mounted or not.
                    entity.animState = 1;
                    entity.direction = 1;
                    stepAroundObstacleVertical(mapData, entity);
                } else if (entity.x == targetX || entity.y == targetY) {
                    stepTowardTargetStraight(entity);
                } else {
                    stepTowardTargetDiagonal(entity);
                }
                break;
            default:
                // With no key and no path, an unfinished step still completes, and arrival
                // restores the stand frame.
                if (entity.moveQueue.isEmpty()) {
                    if (entity.x == targetX || entity.y == targetY) {
                        stepTowardTargetStraight(entity);
                    } else {
                        stepTowardTargetDiagonal(entity);
                    }

                    if (isAtTarget(entity)) {
                        updateMoveState(entity);
                    }
                }
        }

        // Speed is reset only between steps, from the player's mount state: 8 when mounted, 6 on
        // foot.
        if (isAtTarget(entity)) {
            entity.speed = Actor.playerEntity.mounted ? 8 : 6;
        }

        // Tile fields follow whatever pixel move happened above.
        setPositionByCoords(entity, entity.x, entity.y, entity.direction, mapData);
    }

    /**
     * Per-frame update of every active entity, summon, NPC and the player; it returns
     * visibleEntities indices in draw order.
     */
    public static int[] updateEntities(Entity player, MapData mapData, Vector npcList, Vector summons) {
        // A pending change makes the incoming set active and keeps the old set in previousEntities
        // for the newcomer check.
        if (entitiesChanged) {
            previousEntities = activeEntities;
            activeEntities = currentEntities;
        }

        // visibleEntities is rebuilt from scratch; each checkInView below that succeeds appends to
        // it, including summons, NPCs and the player.
        visibleEntities.removeAllElements();

        int i;
        for (i = 0; i < activeEntities.size(); ++i) {
            Entity entity = (Entity) activeEntities.elementAt(i);
            if (entitiesChanged) {
                // entities that newly entered the set start fresh
                if (!previousEntities.contains(entity)) {
                    // Newcomers get full hp and mp on their actor, cleared flags and alert, fresh
                    // effect slots and a snap to their goal tile. Actor.getActor must find the
                    // actor of every newcomer.
                    Actor actor = Actor.getActor(entity.id);
                    actor.hp = actor.maxHp;
                    actor.mp = actor.maxMp;
                    entity.hp = actor.hp;
                    entity.flags = 0;
                    entity.alerted = false;
                    actor.flags = entity.flags;
                    refreshEffectSlots(entity);
                    updateMoveState(entity);
                    setPositionByTile(entity, entity.goalTileX, entity.goalTileY, entity.direction, GameState.map);
                }
            }

            checkInView(entity);
            // Idle entities near the camera, judged by their current pixel or by their goal tile,
            // get a fresh tile path to the goal. Aggressive entities are held in place only when
            // canMove is false and pathBlocked is true.
            if (entity.moveQueue.isEmpty()) {
                int[] pixelCoords = GameState.map.tileToPixels(entity.goalTileX, entity.goalTileY);
                if (GameUtil.inRect(entity.x, entity.y, SpriteLoader.FRAME_WIDTH, SpriteLoader.FRAME_HEIGHT, GameUtil.cameraX, GameUtil.cameraY, GameUtil.cameraW, GameUtil.cameraH) || GameUtil.inRect(pixelCoords[0], pixelCoords[1], SpriteLoader.FRAME_WIDTH, SpriteLoader.FRAME_HEIGHT, GameUtil.cameraX, GameUtil.cameraY, GameUtil.cameraW, GameUtil.cameraH)) {
                    if (!entity.aggressive || entity.aggressive && (entity.canMove || !entity.pathBlocked)) {
                        PathFinder.findPathTiles(entity.tileX, entity.tileY, entity.goalTileX, entity.goalTileY, entity.moveQueue);
                        // A kind 0 entity for which no path was found, and which is not on its
                        // goal tile, is placed there directly.
                        if (entity.kind == 0 && (entity.tileX != entity.goalTileX || entity.tileY != entity.goalTileY) && entity.moveQueue.isEmpty()) {
                            setPositionByTile(entity, entity.goalTileX, entity.goalTileY, entity.direction, GameState.map);
                        }
                    }
                } else if (!entity.aggressive || entity.aggressive && (entity.canMove || !entity.pathBlocked)) {
                    // Idle entities away from the camera skip pathfinding and snap to their goal
                    // tile.
                    updateMoveState(entity);
                    setPositionByTile(entity, entity.goalTileX, entity.goalTileY, entity.direction, GameState.map);
                }
            }

            // Every active entity advances along its path each frame, visible or not.
            updateEntity(entity, mapData);
        }

        if (entitiesChanged) {
            // Emptying previousEntities clears the old active Vector, which activeEntities no
            // longer references.
            previousEntities.removeAllElements();
            entitiesChanged = false;
        }

        // A kind 0 target that left the screen is deselected; targetLocked survives while
        // keepTarget is set.
        if (Actor.playerEntity.target != null && Actor.playerEntity.target.kind == 0 && visibleEntities.indexOf(Actor.playerEntity.target) == -1) {
            Actor.playerEntity.target.selected = false;
            Actor.playerEntity.target = null;
            if (!keepTarget) {
                targetLocked = false;
            }
        }

        Summon summon;
        // Live summons drop kind 0 targets that left the active set, then advance, and expire when
        // off screen with flag bit 4.
        for (i = 0; i < summons.size(); ++i) {
            summon = (Summon) summons.elementAt(i);
            if (!summon.expired) {
                if (summon.entity.target != null && summon.entity.target.kind == 0 && activeEntities.indexOf(summon.entity.target) == -1) {
                    summon.entity.target = null;
                }

                updateEntity(summon.entity, mapData);
                if (!checkInView(summon.entity) && (summon.entity.flags & 4) == 4) {
                    summon.expired = true;
                }
            }
        }

        // NPC entities are only checked for view, which also lists them for drawing.
        if (npcList != null) {
            for (i = 0; i < npcList.size(); ++i) {
                NpcEntry npcEntry = (NpcEntry) npcList.elementAt(i);
                checkInView(npcEntry.entity);
            }
        }

        // checkInView deselects every visible entity except the player's target, and every
        // off-screen entity, so a target that left the view is dropped here.
        checkInView(player);
        if (player.target != null && !player.target.selected) {
            player.target = null;
        }

        // Draw order: lower tileIndex first, then lower y.
        return sortedIndices(visibleEntities);
    }

    /**
     * Tests the entity against the camera minus its bottom 32 px, using a sprite frame as the
     * entity's extent. On screen, NPCs tick, kind 1 runs its AI, and the entity is listed and
     * deselected unless it is the player's target. Off screen, kind 1 keeps chasing while its
     * target stays within 7 tiles of home, and every effect queue is cleared.
     */
    public static boolean checkInView(Entity entity) {
        // The bottom 32 px of the camera do not count as in view.
        if (GameUtil.inRect(entity.x, entity.y, SpriteLoader.FRAME_WIDTH, SpriteLoader.FRAME_HEIGHT, GameUtil.cameraX, GameUtil.cameraY, GameUtil.cameraW, GameUtil.cameraH - 32)) {
            if (entity.kind == 2) {
                NpcEntry npcEntry;
                // Visible NPCs tick, and visible kind 1 entities run one AI step.
                if ((npcEntry = MapData.findNpc(entity.id)) != null) {
                    npcEntry.tick();
                }
            } else if (entity.kind == 1) {
                updateAiState(GameState.map, entity);
            }

            visibleEntities.addElement(entity);
            // Selection survives a frame only on the player's target.
            if (entity != Actor.playerEntity.target) {
                entity.selected = false;
            }

            return true;
        } else {
            if (entity.kind == 1 && entity.target != null) {
                // A target further than 7 tiles from home on either axis is forgotten rather than
                // chased.
                if (GameUtil.abs(entity.target.tileY - entity.homeTileY) <= 7 && GameUtil.abs(entity.target.tileX - entity.homeTileX) <= 7) {
                    updateAiState(GameState.map, entity);
                } else {
                    entity.target = null;
                }
            }

            // Before the queues are cleared, the flags of the newest pending damage event are
            // applied, so status from the dropped events still takes effect.
            if (entity.damageQueue != null && !entity.damageQueue.isEmpty()) {
                int[] info = (int[]) ((Object[]) entity.damageQueue.lastElement())[1];
                entity.flags = (short) info[1];
            }

            // Off screen, every effect queue and pending number is dropped and the entity
            // deselected, so nothing resumes mid-animation when it returns.
            entity.actionQueue.removeAllElements();
            entity.overlayQueue.removeAllElements();
            entity.hitEffects.removeAllElements();
            entity.statusEffects.removeAllElements();
            entity.effectQueue.removeAllElements();
            entity.floatingNumbers.removeAllElements();
            entity.damageQueue.removeAllElements();
            entity.selected = false;
            return false;
        }
    }

    /**
     * Builds rows of {position in list, tileIndex, y} for sortIndices.
     */
    private static int[] sortedIndices(Vector entities) {
        int[][] table = new int[entities.size()][3];

        for (int i = 0; i < table.length; ++i) {
            Entity entity = (Entity) entities.elementAt(i);
            table[i][0] = i;
            table[i][1] = entity.tileIndex;
            table[i][2] = entity.y;
        }

        return sortIndices(table);
    }

    // orders the rows by tile index, then by y, and returns their original positions
    private static int[] sortIndices(int[][] table) {
        int rowCount = table.length;

        int i;
        // Exchange sort in place: each later row that should come first is swapped into slot i.
        // Rows with equal tileIndex and y also swap, so ties do not keep their input order. Rows
        // {0, 40, 100} and {1, 12, 300} give order [1, 0].
        for (i = 0; i < rowCount - 1; ++i) {
            int j = i + 1;

            while (j < rowCount) {
                if (table[i][1] > table[j][1] || table[i][1] == table[j][1] && table[i][2] >= table[j][2]) {
                    int[] row = table[i];
                    table[i] = table[j];
                    table[j] = row;
                }

                ++j;
            }
        }

        // Only the original positions are returned; callers index visibleEntities with them.
        int[] sortedIndex = new int[rowCount];

        for (i = 0; i < rowCount; ++i) {
            sortedIndex[i] = table[i][0];
        }

        return sortedIndex;
    }

    /**
     * Advances an entity one frame along moveQueue, a list of Integer tile indices, and for kind 3
     * follows up on PathFinder.pendingTarget. Any exception is caught and dropped, leaving the
     * entity wherever this frame left it.
     */
    public static void updateEntity(Entity entity, MapData mapData) {
        try {
            // Flags 1024, 512 or 4 freeze movement: the path is discarded and the tile fields are
            // resynced.
            if ((entity.flags & 1024) == 1024 || (entity.flags & 512) == 512 || (entity.flags & 4) == 4) {
                if (!entity.moveQueue.isEmpty()) {
                    entity.moveQueue.removeAllElements();
                }

                updateMoveState(entity);
                setPositionByCoords(entity, entity.x, entity.y, entity.direction, GameState.map);
                return;
            }

            if (entity.moveQueue != null && !entity.moveQueue.isEmpty()) {
                // tileIndex jumps to the head tile at once; the goal pixel is that tile's point
                // lowered by half a tile height.
                int currentIndex = ((Integer) entity.moveQueue.elementAt(0)).intValue();
                entity.tileIndex = (short) currentIndex;
                int[] targetPosition = mapData.indexToPixels(currentIndex);
                targetPosition[1] += MapData.tileH / 2;
                // The player's path goal is mirrored into targetX and targetY, so keyboard steps
                // pick up from the same point.
                if (entity.kind == 3) {
                    targetX = targetPosition[0];
                    targetY = targetPosition[1];
                }

                // vertical movement is halved while still moving horizontally
                int stepY = entity.speed;
                // With speed 4, 10 px left in x and 6 in y, the entity moves 4 across and 2 along
                // y; once x is within 4, y moves at 4.
                if (GameUtil.abs(entity.x - targetPosition[0]) >= entity.speed) {
                    stepY = entity.speed / 2;
                }

                // Horizontal moves set direction and facingAnim to 4 or 3, with frame 5 for kind
                // 1, 1 when mounted and 2 for walkers. An x gap below one speed snaps instead.
                if (targetPosition[0] > entity.x && GameUtil.abs(entity.x - targetPosition[0]) >= entity.speed) {
                    entity.facingAnim = 4;
                    entity.direction = 4;
                    if (entity.kind == 1) {
                        entity.animState = 5;
                    } else if (entity.mounted) {
                        entity.animState = 1;
                    } else {
                        entity.animState = 2;
                    }

                    entity.x += entity.speed;
                } else if (targetPosition[0] < entity.x && GameUtil.abs(entity.x - targetPosition[0]) >= entity.speed) {
                    entity.facingAnim = 3;
                    entity.direction = 3;
                    if (entity.kind == 1) {
                        entity.animState = 5;
                    } else if (entity.mounted) {
                        entity.animState = 1;
                    } else {
                        entity.animState = 2;
                    }

                    entity.x -= entity.speed;
                } else {
                    entity.x = targetPosition[0];
                }

                // Vertical moves change direction only at full speed, so a diagonal keeps its
                // horizontal facing; a y gap below stepY snaps instead.
                if (targetPosition[1] > entity.y && GameUtil.abs(entity.y - targetPosition[1]) >= stepY) {
                    if (stepY == entity.speed) {
                        entity.direction = 2;
                        if (entity.kind == 1) {
                            entity.animState = 3;
                        } else if (entity.mounted) {
                            entity.animState = 1;
                        } else {
                            entity.animState = 0;
                        }
                    }

                    entity.y += stepY;
                } else if (targetPosition[1] < entity.y && GameUtil.abs(entity.y - targetPosition[1]) >= stepY) {
                    if (stepY == entity.speed) {
                        entity.direction = 1;
                        if (entity.kind == 1) {
                            entity.animState = 4;
                        } else if (entity.mounted) {
                            entity.animState = 1;
                        } else {
                            entity.animState = 1;
                        }
                    }

                    entity.y -= stepY;
                } else {
                    entity.y = targetPosition[1];
                }

                // Within one step on both axes the tile counts as reached: it is popped, and an
                // empty queue ends the walk.
                if (GameUtil.abs(entity.x - targetPosition[0]) < entity.speed && GameUtil.abs(entity.y - targetPosition[1]) < stepY) {
                    entity.moveQueue.removeElementAt(0);
                    if (entity.moveQueue.isEmpty()) {
                        // moveCounter resets and the stand frame returns when the last tile is
                        // reached.
                        entity.moveCounter = 0;
                        updateMoveState(entity);
                        // A pending select picks the first map NPC within 2 tiles on both axes,
                        // selects it, makes it the target and faces direction 1. The request
                        // clears whether or not an NPC was found.
                        if (entity.kind == 3 && GameResources.pendingSelect) {
                            int i = 0;

                            while (i < mapData.npcs.size()) {
                                NpcEntry npcEntry = (NpcEntry) GameState.map.npcs.elementAt(i);
                                entity.tileX = (byte) mapData.toTileX(entity.x, entity.y);
                                entity.tileY = (byte) mapData.toTileY(entity.x, entity.y);
                                if (GameUtil.abs(npcEntry.tileY - entity.tileY) <= 2 && GameUtil.abs(npcEntry.tileX - entity.tileX) <= 2) {
                                    entity.direction = 1;
                                    if (entity.target != null) {
                                        entity.target.selected = false;
                                    }

                                    npcEntry.entity.selected = true;
                                    entity.target = npcEntry.entity;
                                    updateMoveState(entity);
                                    break;
                                }

                                ++i;
                            }

                            GameResources.pendingSelect = false;
                        }
                    }
                }

                setPositionByCoords(entity, entity.x, entity.y, entity.direction, mapData);
            }

            // After a finished walk the player heads for PathFinder.pendingTarget, unless it is
            // already within one tile of it on both axes, which clears the request.
            if (!entity.moveQueue.isEmpty() || entity.kind != 3 || PathFinder.pendingTarget <= -1) {
                return;
            }

            byte targetTileX = (byte) (PathFinder.pendingTarget / mapData.width);
            byte targetTileY = (byte) (PathFinder.pendingTarget % mapData.width);
            if (GameUtil.abs(entity.tileX - targetTileX) <= 1 && GameUtil.abs(entity.tileY - targetTileY) <= 1) {
                PathFinder.pendingTarget = -1;
                return;
            }

            // The index being pathed to is logged before the search.
            DebugConsole.out.println("FindPath.finalID=" + PathFinder.pendingTarget);
            PathFinder.findPathIndex(entity.tileIndex, PathFinder.pendingTarget, entity.moveQueue);
        } catch (Exception e) {
        }

    }

    /**
     * Kind 1 state machine: state 0 idles and wanders, 1 plans a chase, 2 follows it and 3 returns
     * home. Paths are written into moveQueue for updateEntity to walk.
     */
    private static void updateAiState(MapData mapData, Entity entity) {
        switch (entity.aiState) {
            case 0:
                // Gaining a target switches to chasing at speed 4 and drops the wander path.
                if (entity.target != null) {
                    entity.aiState = 1;
                    entity.speed = 4;
                    entity.idleTicks = 0;
                    entity.moveQueue.removeAllElements();
                    break;
                }

                // wanderState 0 walks back to returnIndex and waits in 3. State 1 picks a random
                // tile around home when wandering is set, then waits in 2. State 2 rerolls once
                // its path is done, and state 3 counts frames stopped and rerolls at 20. Unknown
                // values reset to 0.
                switch (entity.wanderState) {
                    case 0:
                        updateMoveState(entity);
                        PathFinder.findPathIndex(entity.tileIndex, entity.returnIndex, entity.moveQueue);
                        entity.wanderState = 3;
                        return;
                    case 1:
                        if (entity.wandering) {
                            int goalY = entity.homeTileY + GameUtil.randomOffset(wanderRangeX);
                            int goalX = entity.homeTileX + GameUtil.randomOffset(wanderRangeY);
                            PathFinder.findPathTiles(entity.tileX, entity.tileY, goalX, goalY, entity.moveQueue);
                        }

                        entity.wanderState = 2;
                        return;
                    case 2:
                        if (entity.moveQueue == null || entity.moveQueue.isEmpty()) {
                            // The reroll is random(14) shifted right by three bits, so a result
                            // from 0 to 7 gives 0 and one from 8 to 13 gives 1.
                            entity.wanderState = (byte) (GameUtil.random(14) >> 3);
                        }

                        return;
                    case 3:
                        if (entity.moveQueue.isEmpty()) {
                            ++entity.idleTicks;
                        }

                        // idleTicks counts only frames with an empty path, so the 20-frame pause
                        // starts after the walk home ends.
                        if (entity.idleTicks == 20) {
                            entity.idleTicks = 0;
                            entity.wanderState = (byte) (GameUtil.random(14) >> 3);
                        }

                        return;
                    default:
                        entity.wanderState = 0;
                        return;
                }
            case 1:
                if (entity.target != null) {
                    // spread chasers around the target depending on their id
                    entity.chaseDir = entity.id % 3;
                    // chaseDir starts from id % 3 and is remapped by which side of the target the
                    // entity is on. Id 7 gives 1, which becomes 4 when the entity has smaller x
                    // and smaller y than the target. The result, modulo 8, is passed to
                    // PathFinder.stepIndex with the target's tile.
                    if (entity.x < entity.target.x) {
                        if (entity.y < entity.target.y) {
                            if (entity.chaseDir == 0) {
                                entity.chaseDir = 0;
                            } else if (entity.chaseDir == 1) {
                                entity.chaseDir = 4;
                            } else {
                                entity.chaseDir = 2;
                            }
                        } else if (entity.chaseDir == 0) {
                            entity.chaseDir = 1;
                        } else if (entity.chaseDir == 1) {
                            entity.chaseDir = 5;
                        } else {
                            entity.chaseDir = 2;
                        }
                    } else if (entity.y < entity.target.y) {
                        if (entity.chaseDir == 0) {
                            entity.chaseDir = 0;
                        } else if (entity.chaseDir == 1) {
                            entity.chaseDir = 7;
                        } else {
                            entity.chaseDir = 3;
                        }
                    } else if (entity.chaseDir == 0) {
                        entity.chaseDir = 1;
                    } else if (entity.chaseDir == 1) {
                        entity.chaseDir = 6;
                    } else {
                        entity.chaseDir = 3;
                    }

                    int currentIndex = entity.tileIndex;
                    int targetIndex = mapData.pixelToIndex(entity.target.x, entity.target.y);
                    int stepIndex = PathFinder.stepIndex(targetIndex, entity.chaseDir % 8);
                    // A negative step index falls back to PathFinder.nearestIndex for the target's
                    // tile.
                    if (stepIndex < 0) {
                        stepIndex = PathFinder.nearestIndex(targetIndex);
                    }

                    // A path is planned only when the entity is more than one tile away on either
                    // axis; nearer, it stays put.
                    if (GameUtil.abs(entity.x - entity.target.x) > MapData.tileW || GameUtil.abs(entity.y - entity.target.y) > MapData.tileH) {
                        PathFinder.findPathIndex(currentIndex, stepIndex, entity.moveQueue);
                    }
                }

                // State 2 follows on the next AI call whether or not a path was planned.
                entity.aiState = 2;
                break;
            case 2:
                // The chase ends when the target strays beyond 7 tiles of home. An empty path, or
                // arrival within one tile, sends the entity back to state 1 to replan; arrival
                // also stops it.
                if (entity.target != null && (GameUtil.abs(entity.target.tileY - entity.homeTileY) > 7 || GameUtil.abs(entity.target.tileX - entity.homeTileX) > 7)) {
                    entity.target = null;
                }

                if (entity.target != null) {
                    if (entity.moveQueue.isEmpty()) {
                        entity.aiState = 1;
                    }

                    if (GameUtil.abs(entity.x - entity.target.x) <= MapData.tileW && GameUtil.abs(entity.y - entity.target.y) <= MapData.tileH) {
                        entity.moveQueue.removeAllElements();
                        updateMoveState(entity);
                        entity.aiState = 1;
                    }
                } else {
                    // With no target, the entity walks home and waits in state 3.
                    PathFinder.findPathIndex(entity.tileIndex, entity.returnIndex, entity.moveQueue);
                    entity.aiState = 3;
                }
                break;
            case 3:
                // Once home, the entity idles at speed 2 and, unless flag bit 4 is set, lets the
                // matching summon think; MapData.findSummon must find it.
                if (entity.moveQueue.isEmpty()) {
                    entity.aiState = 0;
                    entity.speed = 2;
                    if (4 != (entity.flags & 4)) {
                        Summon summon = MapData.findSummon(entity.id);
                        summon.think(mapData);
                    }
                }
        }

    }

    /**
     * Draws one floating number and raises it 2 px per call. digits counts the characters of
     * -amount, so damage 25 gives "-25", three characters.
     */
    private static void drawDamageNumber(Graphics g, Entity entity, int index, int[] damageInfo, int screenX, int screenY) {
        int digits = Integer.toString(-damageInfo[0]).length();
        // damageInfo: value, rise offset, crit flags; after rising past 20 it is marked for removal
        if (damageInfo[1] > 20) {
            // After rising past 20, which takes eleven drawn frames from 0, the entry is marked
            // with -1 and removed below in the same call.
            damageInfo[0] = -1;
            damageInfo[1] = 0;
        } else {
            damageInfo[1] += 2;
        }

        int baseY = screenY - damageInfo[1];
        int digitWidth;
        int digitHeight;
        Image digitImage = null;
        // Heals (negative amounts) use 11×16 digits. Crits (flag bit 1) use 12×15 while rise is
        // under 10 and 14×18 after; normal hits use 9×10 and then 10×12.
        if (damageInfo[0] < 0) {
            digitWidth = 11;
            digitHeight = 16;
        } else if ((damageInfo[2] & 1) == 1) {
            if (damageInfo[1] < 10) {
                digitWidth = 12;
                digitHeight = 15;
            } else {
                digitWidth = 14;
                digitHeight = 18;
            }
        } else if (damageInfo[1] < 10) {
            digitWidth = 9;
            digitHeight = 10;
        } else {
            digitWidth = 10;
            digitHeight = 12;
        }

        if (digits != 0) {
            // Centring: three characters of width 10 move the start 15 px left.
            screenX -= digits * digitWidth / 2;
        }

        int drawY = baseY - digitHeight;
        // Amount 0 shows MISS in white.
        if (damageInfo[0] == 0) {
            GameUtil.drawText(g, "MISS", screenX, drawY, Graphics.HCENTER | Graphics.TOP, 16777215);
        } else if (damageInfo[0] == -1) {
            // The removal happens while drawEntityInfo loops over the same list.
            entity.floatingNumbers.removeElementAt(index);
            trimQueue(entity.floatingNumbers);
        } else {
            if (damageInfo[0] < 0) {
                digitImage = GameResources.healDigits;
            } else if ((damageInfo[2] & 1) == 1) {
                if (damageInfo[1] < 10) {
                    digitImage = GameResources.critDigitsSmall;
                } else {
                    digitImage = GameResources.critDigitsLarge;
                }
            } else if (damageInfo[1] < 10) {
                digitImage = GameResources.normalDigitsSmall;
            } else {
                digitImage = GameResources.normalDigitsLarge;
            }

            // drawNumber receives -amount, the same value whose length set the centring.
            GameUtil.drawNumber(g, digitImage, -damageInfo[0], screenX, drawY, digitWidth, digitHeight, 0);
        }

    }

    /**
     * Adds a floating number only when the actor has an entity and show is set.
     */
    private static void queueActorEvent(Actor actor, int amount, int flags, boolean show) {
        Entity entity = getEntity(actor.entityId);
        if (entity == null) {
            return;
        }

        if (show) {
            entity.floatingNumbers.addElement(new int[]{amount, 0, flags});
        }

    }

    /**
     * Applies a server update to an actor. hp loss is actor.hp - hp, read before actor.hp is
     * overwritten at the end, so these steps must stay in this order. Going from 100 to 70 is a
     * loss of 30; from 70 to 90, a loss of -20.
     */
    public static void onActorUpdate(Actor actor, int actionCode, int hp, int mp, int flags, int effectFlag, int attackerId, int attackerType, boolean hadLineOfSight) {
        Entity entity = getEntity(actor.entityId);
        if (entity == null) {
            return;
        }

        queueAction(entity, actionCode, effectFlag, actor.hp - hp);
        // Numbers are queued only for hits by the local player or hits on the player's own entity.
        // With a nonzero effectFlag, a zero loss with flag bit 2 shows MISS at once; any nonzero
        // loss waits in damageQueue until drawQueuedEffects releases it.
        if (attackerType == 0 && attackerId == GameState.localPlayer.entityId || entity == Actor.playerEntity) {
            if (effectFlag != 0) {
                if (actor.hp - hp == 0) {
                    if ((flags & 2) == 2) {
                        entity.floatingNumbers.addElement(new int[]{0, 0, 0});
                    }
                } else {
                    entity.damageQueue.addElement(new Object[]{actor, new int[]{actor.hp - hp, flags, entity.kind, effectFlag}});
                }
            } else if (effectFlag == 0 && actor.hp - hp != 0) {
                entity.damageQueue.addElement(new Object[]{actor, new int[]{actor.hp - hp, flags, entity.kind, effectFlag}});
            }
        }

        // Only type-2 actions touch recentAttackers. Hits from the local player or the focus add
        // the struck entity unless it is the player or the focus. Other effectFlag 0 hits seen in
        // line of sight add it too, and the first time, unless it shows a badge, alert it.
        if (actionCode > -1 && ActionTable.actionTypes[actionCode] == 2) {
            if (hadLineOfSight && attackerType == 0 && (attackerId == GameState.localPlayer.entityId || GameState.focus != null && attackerId == GameState.focus.id)) {
                if (entity != Actor.playerEntity && entity != GameState.focus && !recentAttackers.contains(entity)) {
                    if (recentAttackers.size() > 9) {
                        recentAttackers.removeElementAt(0);
                    }

                    recentAttackers.addElement(entity);
                }
            } else if (hadLineOfSight && effectFlag == 0 && !recentAttackers.contains(entity)) {
                if (recentAttackers.size() > 9) {
                    recentAttackers.removeElementAt(0);
                }

                recentAttackers.addElement(entity);
                if (!entity.showBadge && !entity.alerted) {
                    entity.alerted = true;
                    // The chat line names the actor in red (0xFF0000); the notice uses white text
                    // with the message icon.
                    GameState.chat.addMessage(actor.label + " 正在攻击你！", 16711680);
                    GameUtil.showNotice(actor.label + " 正在攻击你！", 16777215, GameResources.msgIcon);
                }
            }
        }

        // hp 0 takes the entity out of recentAttackers.
        if (hp == 0) {
            recentAttackers.removeElement(entity);
        }

        // New values land only now; maxHp grows to any hp above it.
        actor.mp = mp;
        actor.hp = hp;
        actor.flags = flags;
        // Flags go to both actor and entity, and slots are then refreshed from the entity's new
        // flags.
        entity.flags = flags;
        refreshEffectSlots(entity);
        if (actor.maxHp < actor.hp) {
            actor.maxHp = actor.hp;
        }

        entity.hp = actor.hp;
    }

    /**
     * Adds a floating number to the NPC's entity when show is set.
     */
    private static void queueNpcEvent(NpcEntry npc, int amount, int flags, boolean show) {
        if (show) {
            npc.entity.floatingNumbers.addElement(new int[]{amount, 0, flags});
        }

    }

    /**
     * NPC counterpart of onActorUpdate. Damage numbers appear only for local-player hits with a
     * nonzero effectFlag, recentAttackers is updated for any action type, and no alert is raised.
     */
    public static void onNpcUpdate(NpcEntry npc, int action, int hp, int flags, int effectFlag, int attackerId, int attackerType, boolean hadLineOfSight) {
        queueAction(npc.entity, action, effectFlag, npc.entity.hp - hp);
        if (attackerType == 0 && attackerId == GameState.localPlayer.entityId && effectFlag != 0) {
            if (npc.entity.hp - hp != 0) {
                npc.entity.damageQueue.addElement(new Object[]{npc, new int[]{npc.entity.hp - hp, flags, npc.entity.kind, effectFlag}});
            } else if ((flags & 2) == 2) {
                npc.entity.floatingNumbers.addElement(new int[]{0, 0, 0});
            }
        }

        if (hadLineOfSight && attackerType == 0 && (attackerId == GameState.localPlayer.entityId || GameState.focus != null && attackerId == GameState.focus.id)) {
            if (!recentAttackers.contains(npc.entity)) {
                if (recentAttackers.size() > 9) {
                    recentAttackers.removeElementAt(0);
                }

                recentAttackers.addElement(npc.entity);
            }
        } else if (hadLineOfSight && effectFlag == 0 && !recentAttackers.contains(npc.entity)) {
            if (recentAttackers.size() > 9) {
                recentAttackers.removeElementAt(0);
            }

            recentAttackers.addElement(npc.entity);
        }

        if (hp == 0) {
            recentAttackers.removeElement(npc.entity);
        }

        // hp is stored last, since the hp loss above was computed from the old entity.hp.
        npc.entity.flags = flags;
        refreshEffectSlots(npc.entity);
        npc.entity.hp = hp;
    }

    private static void queueSummonEvent(Summon summon, int amount, int flags, boolean show) {
        if (show) {
            summon.entity.floatingNumbers.addElement(new int[]{amount, 0, flags});
        }

    }

    /**
     * Summon counterpart of onNpcUpdate. Action -2 revives: blinking restarts, flags are forced to
     * 0, expired clears, and the reset sprite plays as an overlay instead of queueing an action.
     */
    public static void onSummonUpdate(Summon summon, int action, int hp, int flags, int effectFlag, int attackerId, int attackerType, boolean hadLineOfSight) {
        if (action == -2) {
            summon.entity.blinkCounter = 0;
            // Forcing flags to 0 clears the stored flags and effect slots on revival, whatever
            // flags arrived.
            flags = 0;
            summon.expired = false;
            ActionTable.queueSprite(summon.entity.overlayQueue, ActionTable.resetSprite, (byte) 0, (byte) 0, (byte) 0);
        } else {
            queueAction(summon.entity, action, effectFlag, summon.entity.hp - hp);
        }

        if (attackerType == 0 && attackerId == GameState.localPlayer.entityId && effectFlag != 0) {
            if (summon.entity.hp - hp != 0) {
                summon.entity.damageQueue.addElement(new Object[]{summon, new int[]{summon.entity.hp - hp, flags, summon.entity.kind, effectFlag}});
            } else if ((flags & 2) == 2) {
                summon.entity.floatingNumbers.addElement(new int[]{0, 0, 0});
            }
        }

        if (hadLineOfSight && attackerType == 0 && (attackerId == GameState.localPlayer.entityId || GameState.focus != null && attackerId == GameState.focus.id)) {
            if (!recentAttackers.contains(summon.entity)) {
                if (recentAttackers.size() > 9) {
                    recentAttackers.removeElementAt(0);
                }

                recentAttackers.addElement(summon.entity);
            }
        } else if (hadLineOfSight && effectFlag == 0 && !recentAttackers.contains(summon.entity)) {
            if (recentAttackers.size() > 9) {
                recentAttackers.removeElementAt(0);
            }

            recentAttackers.addElement(summon.entity);
        }

        if (hp == 0) {
            recentAttackers.removeElement(summon.entity);
        }

        // hp is stored last, after flags and slots, because the loss above was computed from the
        // old entity.hp.
        summon.entity.flags = flags;
        refreshEffectSlots(summon.entity);
        summon.entity.hp = hp;
    }

    /**
     * The local player's entityId returns Actor.playerEntity; any other id is looked up in
     * entityMap, and callers treat a null result as no entity.
     */
    public static Entity getEntity(int id) {
        if (id == GameState.localPlayer.entityId) {
            return Actor.playerEntity;
        } else {
            return (Entity) entityMap.get(new Integer(id));
        }
    }
}
