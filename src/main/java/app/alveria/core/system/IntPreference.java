package app.alveria.core.system;

import android.content.SharedPreferences;

import kotlin.reflect.KProperty;

/** An int setting stored in SharedPreferences. */
public final class IntPreference {
    /** Number to use while never chosen. */
    public final short $default;

    /** Name this number is saved under. */
    public final String $key;

    public final SharedPreferences $this_int;

    public IntPreference(SharedPreferences preferences, String key, int defaultValue) {
        this.$this_int = preferences;
        this.$key = key;
        // The default is stored as a short, so values outside -32768..32767 wrap. For example,
        // 40000 becomes -25536.
        this.$default = (short) defaultValue;
    }

    public final Integer getValue(KProperty property) {
        String key = this.$key;
        short defaultValue = this.$default;
        // The default is returned only when nothing is saved under the key.
        return this.$this_int.getInt(key, defaultValue);
    }

    public final void setValue(KProperty property, int value) {
        // apply() writes to disk in the background. The new value is readable from these
        // preferences at once.
        this.$this_int.edit().putInt(this.$key, value).apply();
    }
}
