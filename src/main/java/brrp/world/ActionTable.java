package brrp.world;

import java.util.Vector;

/**
 * Skill and effect tables. A frame array is {sprite id in the /sk/ set, first frame, last step,
 * current step, kind}; kinds 2, 3 and 11 are drawn behind the body.
 */
public final class ActionTable {

    /** Per skill: {its effect frame array, its body frame array}. */
    public static final Object[] SKILLS = new Object[82];
    /** Per skill: 1 the caster, 2 a target, 4 the target or else the caster. */
    public static final byte[] SKILL_TARGET_TYPES = new byte[82];

    public static final byte[] SELECTION_EFFECT = {1, 0, 3, 0, -1};
    public static final byte[] PLAYER_EFFECT = {1, 4, 3, 0, -1};
    public static final byte[] STATE_EFFECT_512 = {2, 0, 3, 0};
    public static final byte[] STATE_EFFECT_2048 = {3, 0, 3, 0};
    public static final byte[] STATE_EFFECT_8192 = {4, 0, 3, 0};
    public static final byte[] STATE_EFFECT_16384 = {5, 0, 3, 0};
    public static final byte[] STATE_EFFECT_4096 = {6, 0, 3, 0};
    public static final byte[] STATE_EFFECT_1024 = {7, 0, 3, 0};
    public static final byte[] RESPAWN_EFFECT = {8, 0, 5, 0, 0};
    public static final byte[] HIT_EFFECT = {11, 0, 2, 0, -1};

    /** Effect kinds in turn: in front, behind (2, 3, 11) and in front again. */
    private static final byte[] KINDS = {0, 2, 1, 3, 0, 11};

    static {
        // Skill 0, the first last-used skill, falls back to the caster, so it needs no target.
        for (int id = 0; id < SKILLS.length; id++) {
            SKILLS[id] = new Object[]{
                    new byte[]{(byte) (12 + id % 6), 0, 3, 0, KINDS[id % 6]},
                    new byte[]{0, 8, 1, 0, -1}};
            SKILL_TARGET_TYPES[id] = id % 3 == 0 ? (byte) 4 : id % 3 == 1 ? (byte) 2 : (byte) 1;
        }
    }

    /**
     * Queues the skill on the actor: its body frames, facing frameDir (0 front, 1 back, 2 side),
     * and its effect.
     */
    public static void playSkill(Actor actor, int skillId, byte frameDir) {
        Object[] skill = (Object[]) SKILLS[skillId];
        if (actor.type == 1) {
            // Monster sheets have no cast frames: the walking frame of the facing (3 to 5) stands
            // in, for one step, since a second step would show another facing or frame 6.
            addEffect(actor.actionFrames, new byte[]{0, 3, 0, 0, -1}, frameDir, (byte) 0, (byte) -1);
        } else {
            addEffect(actor.actionFrames, (byte[]) skill[1], (byte) (frameDir * 2 + actor.bodyType * 14), (byte) 0, (byte) -1);
        }
        addEffect(actor.effectFrames, (byte[]) skill[0], (byte) 0, (byte) 0, ((byte[]) skill[0])[4]);
    }

    /** Queues a copy of preset, its first frame moved by frameOffset, at step and of kind. */
    public static void addEffect(Vector queue, byte[] preset, byte frameOffset, byte step, byte kind) {
        byte[] frame = new byte[5];
        System.arraycopy(preset, 0, frame, 0, preset.length);
        frame[1] += frameOffset;
        frame[3] = step;
        frame[4] = kind;
        queue.addElement(frame);
    }
}
