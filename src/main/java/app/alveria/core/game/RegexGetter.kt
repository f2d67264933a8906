package app.alveria.core.game

import kotlin.text.Regex

/** Reads the pattern the holder keeps. */
class RegexGetter(
	private val regex: Regex,
	private val classId: Byte
) : () -> String? {
	override fun invoke(): String? {
		return regex.pattern
	}
}
