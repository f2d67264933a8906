package app.alveria

// Callbacks that ignore what they are given.
class NoOpCallbacks(val id: Byte) : (String, Any) -> Any {

    override operator fun invoke(name: String, value: Any): Any {
        return when (id.toInt()) {
            0 -> Unit
            1 -> Unit
            // Only id 2 returns something other than Unit: an empty map.
            2 -> emptyMap<String, String>()
            else -> Unit
        }
    }
}
