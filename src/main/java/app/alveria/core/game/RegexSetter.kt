package app.alveria.core.game

import kotlin.jvm.internal.Ref

/** Stores a new pattern in the holder. */
class RegexSetter(private val regex: Ref.ObjectRef<String>, private val classId: Byte) : (Any?) -> Unit {
	override fun invoke(nativePattern: Any?) {
		// Anything other than a non-null String throws here, and nothing is stored.
		regex.element = nativePattern as String
	}
}
