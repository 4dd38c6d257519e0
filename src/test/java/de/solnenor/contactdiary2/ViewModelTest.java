/*
 * Checks that InitializerFactory creates a ViewModel only through the initializer registered for
 * that class. The registered class must come back as the very instance the initializer returns,
 * and an unregistered class must raise IllegalArgumentException. This runs as a plain JUnit test
 * without Robolectric.
 */
package de.solnenor.contactdiary2;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;

import org.junit.Test;

import viewmodel.InitializerFactory;
import viewmodel.ViewModelInitializer;

public class ViewModelTest {

    public static class Registered extends ViewModel { }

    public static class Unregistered extends ViewModel { }

    @Test
    public void factoryCreatesThroughTheInitializerOfTheClassOnly() {
        Registered created = new Registered();
        ViewModelProvider provider = new ViewModelProvider(new ViewModelStore(),
                new InitializerFactory(new ViewModelInitializer<>(Registered.class, extras -> created)));
        assertSame(created, provider.get(Registered.class));
        assertThrows(IllegalArgumentException.class, () -> provider.get(Unregistered.class));
    }
}
