/*
 * Bundles a saved string, an environment map and a flag for converting what is missing; all three
 * are assigned once in the constructor and read directly as public fields.
 */
package app.alveria.core.drivers;

import java.util.Collections;
import java.util.Map;

public final class TextureWay {
    public final boolean convertsWhatsMissing;
    public final Map<String, String> environment;
    public final String saved;

    public static final TextureWay AS_IT_IS = new TextureWay("driver", Collections.emptyMap(), false);

    public TextureWay(String saved, Map<String, String> environment, boolean convertsWhatsMissing) {
        this.saved = saved;
        this.environment = environment;
        this.convertsWhatsMissing = convertsWhatsMissing;
    }
}
