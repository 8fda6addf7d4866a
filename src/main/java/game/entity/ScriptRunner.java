package game.entity;

/**
 * Using a shortcut: ids below 100 are actions, 100 and up items.
 */
public final class ScriptRunner {

    /** The command that uses an item: {item id}. */
    public static final int USE_ITEM = 20;

    public static void runScript(int id) {
        EntityController.sendAction(Actor.playerEntity, id);
    }

    public static void runScriptEvent(int id) {
        GameState.sendRequest(new int[]{id}, USE_ITEM);
    }
}
