package game.entity;

import java.util.Hashtable;

/**
 * Entities by Integer id.
 */
public class EntityMap extends Hashtable {
}
