package app.alveria.core.game

import kotlin.text.Regex

/** Stores a new pattern in the holder. */
class RegexSetter(private val regex: Regex, private val classId: Byte) : (Any?) -> Unit {
	override fun invoke(nativePattern: Any?) {
		// Anything other than a non-null String throws here, and nothing is stored.
		regex.nativePattern = nativePattern as String
	}
}
