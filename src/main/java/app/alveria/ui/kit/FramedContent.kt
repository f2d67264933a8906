package app.alveria.ui.kit

import android.content.Context
import android.widget.LinearLayout

class FramedContent(
    @JvmField val context: Context,
    @JvmField val border: Frame,
    @JvmField val span: Int,
    @JvmField val build: (LinearLayout) -> Unit
) : Function1<Any?, Any?> {
    override fun invoke(arg: Any?): Any? {
        val view = arg as LinearLayout
        // Background is set before build, so children are laid out inside the framed, padded area.
        view.background = FramedDrawable(context, border)
        val inset = Factorio.dpi(context, 4)
        // Padding is span dp plus 4 dp on every side, e.g. span 8 gives 12 dp.
        val edge = Factorio.dpi(context, span) + inset
        view.setPadding(edge, edge, edge, edge)
        build(view)
        return Unit
    }
}
