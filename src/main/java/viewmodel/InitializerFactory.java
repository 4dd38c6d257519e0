package viewmodel;

import androidx.lifecycle.h0_2;
import androidx.lifecycle.i0_2;
import androidx.lifecycle.j0_2;

import s2.i_2;

/**
 * [InitializerFactory] creates view models through the initializers
 * registered for their classes.
 *
 * @param initializers [ViewModelInitializer]s for every class which should be supported
 */
public final class InitializerFactory implements i0_2.b_2 {

    private final ViewModelInitializer<?>[] factories;

    public InitializerFactory(ViewModelInitializer<?>... initializers) {
        factories = initializers;

    }

    @Override
    public <VM extends h0_2> VM b(Class<VM> viewModelClass, CreationExtras extras) {
        h0_2 viewModel = null;

        for (ViewModelInitializer<?> factory : factories) {
            if (i_2.a(factory.getClazz(), viewModelClass)) {
                Object vm = factory.getInitializer().c(extras);
                viewModel = vm instanceof h0_2 ? (h0_2) vm : null;
            }
        }

        if (viewModel == null) {
            throw new IllegalArgumentException("No initializer set for given class " + viewModelClass.getName());
        }

        //noinspection unchecked
        return (VM) viewModel;

    }

    @Override
    public h0_2 a(Class modelClass) {
        return j0_2.a(this, modelClass);
    }
}
