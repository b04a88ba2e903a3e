package viewmodelkeys

import androidx.lifecycle.ViewModel
import kotlin.reflect.KClass

object ViewModelKeys {
    // The store key used when the caller gives none. Local and anonymous classes have no
    // qualified name, so they need an explicit key.
    fun <T : ViewModel> defaultKey(modelClass: KClass<T>): String {
        val name = requireNotNull(modelClass.qualifiedName) {
            "Local and anonymous classes can not be ViewModels"
        }
        return "androidx.lifecycle.ViewModelProvider.DefaultKey:$name"
    }
}
