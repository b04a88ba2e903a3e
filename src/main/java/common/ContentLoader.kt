package common

/** Loads the contents named by an argument; TimeAnalyze hands its refresh to it. */
class ContentLoader(private val loader: (String) -> Unit) {
    fun load(arg: String) = loader(arg)
}
