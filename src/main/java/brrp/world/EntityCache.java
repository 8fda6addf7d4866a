package brrp.world;

import java.util.Hashtable;

/**
 * Actors by Integer id.
 */
public class EntityCache extends Hashtable {
}
