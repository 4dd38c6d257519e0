/*
 * Defines a typed key-value bag that subclasses fill and read. Keys implement Key<T>, and get(key)
 * returns a value of type T or null. All values live in one ordered map, which getExtras exposes
 * to subclasses and callers.
 */
package viewmodel;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Container for extra information used by a view model factory to create
 * new view model instances.
 */
public abstract class CreationExtras {

  /**
   * LinkedHashMap keeps insertion order, so iterating over or copying the map sees keys in the
   * order they were added.
   */
  private final Map<Key<?>, Object> extras = new LinkedHashMap<>();

  /**
   * Interface implemented by a key in a {@link CreationExtras}
   *
   * @param <T> type of an extra value for a key associated with this implementation.
   */
  public interface Key<T> { }

  /**
   * Returns an extra value associated with the given key.
   *
   * @param key the key associated with an extra value that should be returned.
   * @param <T> the type of the extra value.
   * @return a value associated with the key or {@code null} if there is no value.
   */
  public abstract <T> T get(Key<T> key);

  public final Map<Key<?>, Object> getExtras() {
    // Returns the live map, not a copy; writing through it changes this object.
    return extras;
  }

  /**
   * An implementation of {@link CreationExtras} that doesn't have any extras
   */
  public static final class EmptyExtras extends CreationExtras {
    /**
     * A shared singleton whose get always returns null, whatever its map contains.
     */
    public static final EmptyExtras INSTANCE = new EmptyExtras();

    private EmptyExtras() {
    }

    @Override
    public <T> T get(Key<T> key) {
      return null;
    }
  }
}
