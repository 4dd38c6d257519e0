/*
 * Pairs a view model class with the function that builds it from extras, so InitializerFactory can
 * pick the function by class and call it.
 */
package viewmodel;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.viewmodel.CreationExtras;

import kotlin.jvm.functions.Function1;

public final class ViewModelInitializer<T extends ViewModel> {

    private final Class<T> clazz;
    private final Function1<CreationExtras, T> initializer;

    /**
     * Creates a new initializer for model [T].
     * It allows to provide [CreationExtras] for creation of a view model.
     */
    public ViewModelInitializer(Class<T> clazz, Function1<? super CreationExtras, ? extends T> initializer) {
        this.clazz = clazz;
        // The wildcard function is cast to the exact type. Generics are erased, so no check
        // happens at runtime, and whatever the function really returns is what reaches the
        // factory.
        this.initializer = (Function1<CreationExtras, T>) initializer;
    }

    public Class<T> getClazz() {
        return clazz;
    }

    public Function1<CreationExtras, T> getInitializer() {
        return initializer;
    }
}
