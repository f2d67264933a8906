/*
 * Builds a text button whose background is a ButtonDrawable of the given tone and arrow. The
 * constructor strips the stock Button minimum sizes and press animation, picks a heavier font
 * weight for coloured tones, and widens the padding on the arrow side. The caret and tone
 * accessors forward to the drawable. setEnabled decides between fading the whole view and greying
 * the text, based on whether Factorio.get returns a sheet at the time of the call.
 */
package app.alveria.ui.kit;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.Button;

import androidx.annotation.NonNull;

import dev.alveria.R;

/**
 * A plain {@link Button} with a {@link ButtonDrawable} as its background, set in Titillium Web
 * with extra padding on the arrow side.
 */
public class FButton extends Button {
    public final ButtonDrawable bevel;

    public FButton(@NonNull Context context, @NonNull CharSequence text, @NonNull Tone tone,
                   @NonNull Arrow arrow, float size) {
        super(context);
        bevel = new ButtonDrawable(context, tone, arrow);
        setBackground(bevel);
        setText(text);
        setAllCaps(false);
        // Removing the state list animator drops the platform Button's default elevation change
        // when pressed.
        setStateListAnimator(null);
        // Both the TextView minimums and the View minimums are cleared, so the size comes only
        // from the text and padding.
        setMinHeight(0);
        setMinimumHeight(0);
        setMinWidth(0);
        setMinimumWidth(0);
        setIncludeFontPadding(false);
        setGravity(Gravity.CENTER);
        setTextColor(Color.BLACK);
        // Grey buttons use the semibold face and every other tone uses bold.
        int weight = tone == Tone.GREY ? 600 : 700;
        setTypeface(context.getResources().getFont(switch (weight) {
            default -> R.font.titillium_web_regular;
            case 600 -> R.font.titillium_web_semibold;
            case 700 -> R.font.titillium_web_bold;
        }));
        // With no unit given, setTextSize treats size as sp.
        setTextSize(size);
        int pad = Factorio.dpi(context, 16), e = Factorio.dpi(context, 12);
        // For example, with a RIGHT arrow the padding is 16dp on the left and 28dp on the right,
        // which leaves room for the pointed end.
        setPadding(pad + (arrow == Arrow.LEFT ? e : 0), 0, pad + (arrow == Arrow.RIGHT ? e : 0), 0);
    }

    public final ButtonDrawable getBevel() {
        return bevel;
    }

    public final boolean getCaret() {
        return bevel.caret;
    }

    public final Tone getTone() {
        return bevel.tone;
    }

    public final void setCaret(boolean caret) {
        bevel.caret = caret;
    }

    // Disabled: without a sprite sheet the button fades; with one, the text turns grey
    @Override public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        Context context = getContext();
        boolean hasSheet = Factorio.get(context) != null;
        setAlpha(enabled || hasSheet ? 1f : 0.45f);
        setTextColor(enabled || !hasSheet ? Color.BLACK : 0xFFB3B3B3);
    }

    /**
     * Only the colour follows a tone change. The font weight chosen in the constructor stays as it
     * was.
     */
    public final void setTone(Tone value) {
        bevel.tone = value;
        bevel.invalidateSelf();
    }
}
