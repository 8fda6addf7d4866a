package game.entity;

import java.util.Vector;

/**
 * Action and effect tables. A frame array is {sprite id in the /sk/ set, first frame, last step,
 * current step, kind}; kinds 2, 3 and 11 are drawn behind the body.
 */
public final class ActionTable {

    /** Per action: {its effect frame array, its body frame array}. */
    public static final Object[] actions = new Object[82];
    /** Per action: 1 the caster, 2 a target, 4 the target or else the caster. */
    public static final byte[] actionTypes = new byte[82];

    public static final byte[] selectSprite = {1, 0, 3, 0, -1};
    public static final byte[] markerSprite = {1, 4, 3, 0, -1};
    public static final byte[] effectSprite0 = {2, 0, 3, 0};
    public static final byte[] effectSprite1 = {3, 0, 3, 0};
    public static final byte[] effectSprite2 = {4, 0, 3, 0};
    public static final byte[] effectSprite3 = {5, 0, 3, 0};
    public static final byte[] effectSprite4 = {6, 0, 3, 0};
    public static final byte[] effectSprite5 = {7, 0, 3, 0};
    public static final byte[] resetSprite = {8, 0, 5, 0, 0};
    public static final byte[] hitSprite = {11, 0, 2, 0, -1};

    /** Effect kinds in turn: in front, behind (2, 3, 11) and in front again. */
    private static final byte[] KINDS = {0, 2, 1, 3, 0, 11};

    static {
        // Action 0, the first last-used action, falls back to the caster, so it needs no target.
        for (int id = 0; id < actions.length; id++) {
            actions[id] = new Object[]{
                    new byte[]{(byte) (12 + id % 6), 0, 3, 0, KINDS[id % 6]},
                    new byte[]{0, 8, 1, 0, -1}};
            actionTypes[id] = id % 3 == 0 ? (byte) 4 : id % 3 == 1 ? (byte) 2 : (byte) 1;
        }
    }

    /**
     * Queues the action on the entity: its body frames, facing anim (0 front, 1 back, 2 side),
     * and its effect.
     */
    public static void setAnim(Entity entity, int action, byte anim) {
        Object[] entry = (Object[]) actions[action];
        if (entity.kind == 1) {
            // Monster sheets have no cast frames: the walking frame of the facing (3 to 5) stands
            // in, for one step, since a second step would show another facing or frame 6.
            queueSprite(entity.effectQueue, new byte[]{0, 3, 0, 0, -1}, anim, (byte) 0, (byte) -1);
        } else {
            queueSprite(entity.effectQueue, (byte[]) entry[1], (byte) (anim * 2 + entity.large * 14), (byte) 0, (byte) -1);
        }
        queueSprite(entity.overlayQueue, (byte[]) entry[0], (byte) 0, (byte) 0, ((byte[]) entry[0])[4]);
    }

    /** Queues a copy of preset, its first frame moved by frameOffset, at step and of kind. */
    public static void queueSprite(Vector queue, byte[] preset, byte frameOffset, byte step, byte kind) {
        byte[] frame = new byte[5];
        System.arraycopy(preset, 0, frame, 0, preset.length);
        frame[1] += frameOffset;
        frame[3] = step;
        frame[4] = kind;
        queue.addElement(frame);
    }
}
