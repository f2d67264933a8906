/*
 * Wraps File.renameTo as a function value that returns whether renaming succeeded.
 */
package app.alveria.core.game

import java.io.File

object RenameFile : (File, File) -> Boolean {
  override fun invoke(from: File, to: File) = from.renameTo(to)
}
