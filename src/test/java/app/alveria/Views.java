package app.alveria;

import android.view.View;
import android.view.ViewGroup;
import java.util.ArrayList;
import java.util.List;

/** The one walk through a view tree that the tests' finders share. */
public final class Views {
    private Views() {}

    /** The views of [type] from [root] down, parents first, in drawing order; with [shown], none under a view that isn't VISIBLE. */
    public static <T extends View> List<T> under(View root, Class<T> type, boolean shown) {
        List<T> out = new ArrayList<>();
        add(root, type, shown, out);
        return out;
    }

    private static <T extends View> void add(View view, Class<T> type, boolean shown, List<T> out) {
        if (shown && view.getVisibility() != View.VISIBLE) return;
        if (type.isInstance(view)) out.add(type.cast(view));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) add(group.getChildAt(i), type, shown, out);
        }
    }
}
