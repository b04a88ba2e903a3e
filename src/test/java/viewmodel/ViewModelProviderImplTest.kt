/*
 * Plain JUnit tests for ViewModelProviderImpl. A factory that logs what it finds in CreationExtras
 * builds the models by reflection. The tests check caching in the ViewModelStore, the default key,
 * and reuse of one key across classes.
 */
package viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.MutableCreationExtras
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import viewmodelkeys.ViewModelKeys
import kotlin.reflect.KClass

class ViewModelProviderImplTest {
    class ModelA : ViewModel()
    class ModelB : ViewModel()

    /**
     * A custom key whose value, "mine", must reach the factory unchanged beside the provider's own
     * entries.
     */
    private val userKey = object : CreationExtras.Key<String> {}
    private val keysSeen = ArrayList<String?>()
    private val userValues = ArrayList<String?>()

    /**
     * Each create call logs the VIEW_MODEL_KEY the provider adds and the user value, so the list
     * sizes count factory calls. No-arg constructors let reflection build both models.
     */
    private val factory = object : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: KClass<T>, extras: CreationExtras): T {
            keysSeen.add(extras[ViewModelProvider.VIEW_MODEL_KEY])
            userValues.add(extras[userKey])
            @Suppress("UNCHECKED_CAST")
            return modelClass.java.getDeclaredConstructor().newInstance() as T
        }
    }

    private fun extras() = MutableCreationExtras().apply { set(userKey, "mine") }

    /**
     * The second lookup is served from the store, so the factory runs once. The default key is the
     * prefix plus the class's qualified name.
     */
    @Test
    fun createsOnceUnderDefaultKey() {
        val store = ViewModelStore()
        val provider = ViewModelProviderImpl(store, factory, extras())
        val first = provider.getViewModel(ModelA::class)
        assertSame(first, provider.getViewModel(ModelA::class))
        val key = "androidx.lifecycle.ViewModelProvider.DefaultKey:" + ModelA::class.qualifiedName
        assertEquals(listOf(key), keysSeen)
        assertEquals(listOf("mine"), userValues)
        assertSame(first, store[key])
    }

    /**
     * A model of another class under the same key "k" is not returned. The factory runs again, and
     * its result replaces the old entry.
     */
    @Test
    fun replacesModelOfAnotherClass() {
        val store = ViewModelStore()
        val provider = ViewModelProviderImpl(store, factory, extras())
        provider.getViewModel(ModelB::class, "k")
        val a = provider.getViewModel(ModelA::class, "k")
        assertTrue(store["k"] is ModelA)
        assertSame(a, store["k"])
        assertEquals(listOf("k", "k"), keysSeen)
    }

    /**
     * An anonymous class has no qualified name, so no default key can be built for it.
     */
    @Test
    fun anonymousClassHasNoDefaultKey() {
        val anonymous = object : ViewModel() {}
        assertThrows(IllegalArgumentException::class.java) { ViewModelKeys.defaultKey(anonymous::class) }
    }
}
