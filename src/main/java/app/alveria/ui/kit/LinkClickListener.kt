/*
 * On click, opens the stored URL string with an ACTION_VIEW intent started from the held context,
 * ignoring the clicked view.
 */
package app.alveria.ui.kit

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View

class LinkClickListener(
    @JvmField val context: Context,
    @JvmField val url: String
) : View.OnClickListener {
    override fun onClick(view: View) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        context.startActivity(intent)
    }
}
