/*
 * Returns the ViewModel stored under key when it is of the requested class. Otherwise it creates
 * one through the factory and stores it under that key, replacing any entry of another type.
 */
package viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.MutableCreationExtras
import kotlin.reflect.KClass
import androidx.lifecycle.ViewModelProvider.Companion.VIEW_MODEL_KEY
import viewmodelkeys.ViewModelKeys.defaultKey

class ViewModelProviderImpl(
    private val store: ViewModelStore,
    private val factory: ViewModelProvider.Factory,
    private val extras: CreationExtras
) {
    @Suppress("UNCHECKED_CAST")
    fun <VM: ViewModel> getViewModel(modelClass: KClass<VM>, key: String = defaultKey(modelClass)): VM {
        val viewModel = store[key]
        if (modelClass.isInstance(viewModel)) {
            return viewModel as VM
        }
        // The factory receives a fresh MutableCreationExtras built from extras, with
        // VIEW_MODEL_KEY set to this call's key.
        val mutableExtras = MutableCreationExtras(extras)
        mutableExtras[VIEW_MODEL_KEY] = key
        val newViewModel = factory.create(modelClass, mutableExtras)
        store.put(key, newViewModel)
        return newViewModel
    }
}
