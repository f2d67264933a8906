/*
 * Turns a key of the held JSONObject into a result, with classId choosing the kind: 0 gives a
 * (key, nested object) pair, and any other value gives a short description text.
 */
package app.alveria.core.logs;

import kotlin.Pair;
import kotlin.jvm.functions.Function1;

import org.json.JSONException;
import org.json.JSONObject;

public final class PlayedJsonKeyReader implements Function1 {
    public final byte classId;
    public final JSONObject json;

    public PlayedJsonKeyReader(JSONObject json, byte classId) {
        this.classId = classId;
        this.json = json;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        String key = (String) obj;
        switch (this.classId) {
            case 0:
                // Pairs a key with its nested object.
                try {
                    JSONObject nested = this.json.getJSONObject(key);
                    return new Pair(key, nested);
                } catch (JSONException e) {
                    // getJSONObject throws JSONException when the key is missing or its value is
                    // not an object. rethrow passes that exception on unchanged, even though
                    // invoke declares no checked exceptions.
                    throw rethrow(e);
                }
            default:
                // Describes a key's value, or "nothing" when it's empty.
                String value = this.json.optString(key);
                // optString returns an empty string for a missing key, so an empty "driver" value
                // and a missing "driver" key both give "driver nothing".
                return key + " " + (value.length() != 0 ? value : "nothing");
        }
    }

    /** Throws a checked exception unchanged, without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
