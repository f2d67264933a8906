/*
 * Decodes a fixed-size sprite sheet from the given directory and cuts it into separate bitmaps
 * held as fields: nine-slice frames, per-tone lists of button and arrow states, checkbox pieces,
 * an optional caret and slot frames. Field initializers and both init blocks run in declaration
 * order. So the size check runs before any cut, and every cut runs before the last init recycles
 * the sheet.
 */
package app.alveria.ui.kit

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.FileNotFoundException

// Slices gui-new.png, a 597 × 1220 sprite sheet, into the pieces the kit draws with.

class GuiSheet(dir: File) {
    /**
     * decodeFile returns null for a missing or undecodable file, and the elvis turns that into an
     * exception so construction fails.
     */
    val png = BitmapFactory.decodeFile(File(dir, "gui-new.png").path)
        ?: throw FileNotFoundException("gui-new.png")

    init {
        // The layout is hard-coded for this exact sheet. Refuse any other size outright
        // rather than slice the wrong pieces.
        check(png.width == 597 && png.height == 1220) {
            "gui-new.png is ${png.width}×${png.height}, not the layout read here"
        }
    }

    // One frame in three looks. The centre is a single pixel, stretched to fill.
    val frame = nine(0, 0)
    /**
     * Both frames take their corners and edges from (17, 0) and differ only in the centre column;
     * the default would be 17 + 8 = 25.
     */
    val deepFrame = nine(17, 0, centreX = 42)
    val shallowFrame = nine(17, 0, centreX = 76)

    // A button's four states sit side by side, 17 px apart.
    @JvmField val buttons = mapOf(
        Tone.GREY to states(0),
        Tone.GREEN to states(68),
        Tone.ORANGE to listOf(225, 352, 17, 369).map { nine(it, 17) },
        Tone.RED to states(136),
    )

    // The arrows, again four states deep.
    @JvmField val arrows = mapOf(
        Tone.GREY to arrowStates(232, x = 0, state = 0),
        Tone.GREEN to arrowStates(296, x = 68, state = 0),
        Tone.ORANGE to arrowStates(232, x = 0, state = 2),
        Tone.RED to arrowStates(360, x = 136, state = 0),
    )

    // Four states, 28 px apart.
    @JvmField val checkbox = List(4) { piece(SHEET_ORDER[it] * 28, 132, 28, 28) }
    /**
     * x = 112 is the column just after the four checkbox states at 0, 28, 56 and 84.
     */
    @JvmField val check = piece(112, 132, 28, 28)

    // The small dropdown caret, if its icon is there, cut to at most 32 × 32.
    @JvmField val caret: Bitmap? = BitmapFactory.decodeFile(File(dir, "icons/mip/dropdown.png").path)
        ?.let { Bitmap.createBitmap(it, 0, 0, minOf(32, it.width), minOf(32, it.height)) }

    // Slot frames, with wide corners.
    val slot = listOf(0, 160, 0, 80).map { x ->
        nine(x, 736, corner = 40, far = 39)
    }

    /**
     * This block has to stay below every field that cuts from png; a field declared after it would
     * slice a recycled bitmap.
     */
    init {
        // Every piece is its own copy by now; the sheet itself is no longer needed.
        png.recycle()
    }

    // A nine-slice whose top left is at (x, y): corners of `corner` px, the far edges `far` px,
    // and a one-pixel centre taken from column centreX.
    private fun nine(x: Int, y: Int, corner: Int = 8, far: Int = 8, centreX: Int = x + corner): NineSlice {
        // Columns start at x, x + corner and x + corner + 1, with widths corner, 1 and far. With
        // the defaults that is 8 + 1 + 8 = 17 px, which matches the state spacing.
        val offsets = intArrayOf(0, corner, corner + 1)
        val sizes = intArrayOf(corner, 1, far)
        return NineSlice(ArrayList(List(9) { i ->
            val col = i % 3
            val row = i / 3
            when (i) {
                // Slot 4 is the centre; it keeps row y + corner but takes its column from centreX.
                4 -> piece(centreX, y + corner, 1, 1)
                else -> piece(x + offsets[col], y + offsets[row], sizes[col], sizes[row])
            }
        }))
    }

    /**
     * For top = 0 the four states come from x = 0, 51, 17 and 34, following SHEET_ORDER.
     */
    fun states(top: Int) = List(4) { nine(top + SHEET_ORDER[it] * 17, 17) }

    fun arrowStates(top: Int, x: Int, state: Int) = List(4) { s ->
        val st = SHEET_ORDER[s].let { if (s == 0) state else it }   // the first state takes the given column
        // Glyph strips sit 96 px apart, and each one's edge and fill start 24 px in.
        val glyphX = st * 96
        val ghostX = x + st * 17
        // Left point, right point, middle, then the left and right ends' three bands.
        ArrowSlices(
            piece(glyphX, top, 24, 64),
            piece(glyphX + 24, top, 24, 64),
            piece(glyphX + 24, top, 1, 64),
            listOf(piece(ghostX, 17, 8, 8), piece(ghostX, 25, 8, 1), piece(ghostX, 26, 8, 8)),
            listOf(piece(ghostX + 9, 17, 8, 8), piece(ghostX + 9, 25, 8, 1), piece(ghostX + 9, 26, 8, 8)),
        )
    }

    fun piece(x: Int, y: Int, w: Int, h: Int): Bitmap = Bitmap.createBitmap(png, x, y, w, h)

    /**
     * SHEET_ORDER maps a list index to its sheet column.
     */
    companion object {
        // Sheet column of each state, in the order the states are listed.
        @JvmField
        val SHEET_ORDER = intArrayOf(0, 3, 1, 2)
    }
}
