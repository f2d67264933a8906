package app.alveria.ui.kit

import kotlin.reflect.KProperty1

// One box style per job: its fill colour and the sheet's nine-slice for its edge,
// pointed at straight through the slice's property.
enum class Frame(@JvmField val fill: Int, @JvmField val sprites: KProperty1<GuiSheet, NineSlice>) {
    /**
     * Read as sprites.get(sheet); renaming a GuiSheet property breaks this at compile time, not at
     * runtime.
     */
    PANEL(0xFF313031.toInt(), GuiSheet::frame),
    DEEP(0xFF242324.toInt(), GuiSheet::deepFrame),
    SHALLOW(0xFF414040.toInt(), GuiSheet::shallowFrame),
}
