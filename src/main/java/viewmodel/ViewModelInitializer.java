package viewmodel;

import androidx.lifecycle.h0_2;

import r2.l_2;

public final class ViewModelInitializer<T extends h0_2> {

    private final Class<T> clazz;
    private final l_2<CreationExtras, T> initializer;

    /**
     * Creates a new initializer for model [T].
     * It allows to provide [CreationExtras] for creation of a view model.
     */
    public ViewModelInitializer(Class<T> clazz, l_2<? super CreationExtras, ? extends T> initializer) {
        this.clazz = clazz;
        this.initializer = (l_2<CreationExtras, T>) initializer;
    }

    public Class<T> getClazz() {
        return clazz;
    }

    public l_2<CreationExtras, T> getInitializer() {
        return initializer;
    }
}
