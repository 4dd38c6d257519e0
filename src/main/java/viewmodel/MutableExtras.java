/*
 * Writable extras: an instance starts as a copy of another instance's entries and lets callers add
 * or replace values by key.
 */
package viewmodel;

@SuppressWarnings("unused")
public final class MutableExtras extends CreationExtras {

    /**
     * Creates an instance with given [initialExtras]
     */
    public MutableExtras(CreationExtras initialExtras) {
        super();
        // Copies the entries, so later changes to either map do not affect the other.
        getExtras().putAll(initialExtras.getExtras());
    }

    /**
     * Creates an instance without a predefined extras.
     */
    public MutableExtras() {
        this(EmptyExtras.INSTANCE);
    }

    @Override
    public <T> T get(Key<T> key) {
        //noinspection unchecked
        return (T) getExtras().get(key);
    }

    /**
     * Associates the given [key] with a [t] value.
     */
    public <T> void set(Key<T> key, T t) {
        // A value for an existing key is overwritten; get returns null for keys never set.
        getExtras().put(key, t);
    }

}
