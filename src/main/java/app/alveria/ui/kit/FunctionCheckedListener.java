/*
 * Adapts a one-argument Kotlin function into a checked-change listener that passes on only the new
 * checked state, boxed as a Boolean, and drops the button.
 */
package app.alveria.ui.kit;

import android.widget.CompoundButton;

import kotlin.jvm.functions.Function1;

public final class FunctionCheckedListener implements CompoundButton.OnCheckedChangeListener {
	public final /* synthetic */ Function1 f$0;

	public /* synthetic */ FunctionCheckedListener(Function1 function1) {
		this.f$0 = function1;
	}

	@Override public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
		this.f$0.invoke(Boolean.valueOf(z));
	}
}
