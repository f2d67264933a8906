package app.alveria.core.drivers;

import java.util.Map;

import kotlin.collections.EmptyMap;

public final class TextureWay {
    public final boolean convertsWhatsMissing;
    public final Map environment;
    public final String saved;

    /**
     * The default: saved as "driver", with no extra environment and no conversion.
     */
    public static final TextureWay AS_IT_IS = new TextureWay("driver", EmptyMap.INSTANCE, false);

    public TextureWay(String saved, Map environment, boolean convertsWhatsMissing) {
        this.saved = saved;
        this.environment = environment;
        this.convertsWhatsMissing = convertsWhatsMissing;
    }
}
