/*
 * Creates view models by finding the initializer registered for exactly the requested class and
 * running it with the given extras. The constructor keeps the varargs array as passed, and create
 * scans it in order on every request.
 */
package viewmodel;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.viewmodel.CreationExtras;

import kotlin.jvm.internal.Intrinsics;

/**
 * [InitializerFactory] creates view models through the initializers
 * registered for their classes.
 *
 * @param initializers [ViewModelInitializer]s for every class which should be supported
 */
public final class InitializerFactory implements ViewModelProvider.Factory {

    private final ViewModelInitializer<?>[] factories;

    public InitializerFactory(ViewModelInitializer<?>... initializers) {
        factories = initializers;

    }

    @Override
    public <VM extends ViewModel> VM create(Class<VM> viewModelClass, CreationExtras extras) {
        ViewModel viewModel = null;

        for (ViewModelInitializer<?> factory : factories) {
            // Matching is by class equality only, so a subclass of a registered class does not
            // match. Every match runs its initializer, and the last match decides the result.
            if (Intrinsics.areEqual(factory.getClazz(), viewModelClass)) {
                Object vm = factory.getInitializer().invoke(extras);
                viewModel = vm instanceof ViewModel ? (ViewModel) vm : null;
            }
        }

        // Thrown when no class matches, and also when the matching initializer returned null or
        // something that is not a ViewModel.
        if (viewModel == null) {
            throw new IllegalArgumentException("No initializer set for given class " + viewModelClass.getName());
        }

        //noinspection unchecked
        return (VM) viewModel;

    }

    @Override
    public ViewModel create(Class modelClass) {
        // Delegates to the interface's default single-argument create.
        return ViewModelProvider.Factory.super.create(modelClass);
    }
}
