package viewmodelkeys

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import kotlin.reflect.KClass

object ViewModelKeys {
    // The extras key under which a factory finds the store key of the model it creates.
    val ViewModelKey: CreationExtras.Key<String> = ViewModelProvider.NewInstanceFactory.VIEW_MODEL_KEY

    // The store key used when the caller gives none. Local and anonymous classes have no
    // qualified name, so they need an explicit key.
    fun <T : ViewModel> defaultKey(modelClass: KClass<T>): String {
        val name = requireNotNull(modelClass.qualifiedName) {
            "Local and anonymous classes can not be ViewModels"
        }
        return "androidx.lifecycle.ViewModelProvider.DefaultKey:$name"
    }
}
