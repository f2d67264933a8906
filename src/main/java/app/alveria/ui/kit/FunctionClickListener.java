/*
 * Adapts a no-argument Kotlin function into a click listener; each click invokes it, and the
 * clicked view is ignored.
 */
package app.alveria.ui.kit;

import android.view.View;

import kotlin.jvm.functions.Function0;

public final class FunctionClickListener implements View.OnClickListener {
	public final /* synthetic */ Function0 f$0;

	public /* synthetic */ FunctionClickListener(Function0 function0) {
		this.f$0 = function0;
	}

	@Override public final void onClick(View view) {
		this.f$0.invoke();
	}
}
