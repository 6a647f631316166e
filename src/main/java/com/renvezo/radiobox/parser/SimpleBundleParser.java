/*
 * Turns one flat JSON object into a Bundle, storing six known keys as int, String or long values
 * and skipping every other key with a warning.
 */
package com.renvezo.radiobox.parser;

import android.os.Bundle;
import android.util.JsonReader;
import android.util.Log;

import java.io.IOException;

public class SimpleBundleParser extends BaseParser<Bundle> {

    /**
     * Returns null instead of a partial Bundle when reading throws IOException or
     * IllegalStateException, such as when the input is not an object; an empty object gives an
     * empty Bundle.
     */
    public Bundle parse(JsonReader reader) {
        Bundle bundle = null;
        try {
            bundle = new Bundle();
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                switch (name) {
                    case "code":
                    case "stationId":
                        bundle.putInt(name, reader.nextInt());
                        break;
                    case "token":
                    case "title":
                        bundle.putString(name, reader.nextString());
                        break;
                    case "timeStamp":
                    case "updated":
                        bundle.putLong(name, reader.nextLong());
                        break;
                    default:
                        Log.w("SimpleParser", "Unsupported tag: " + name);
                        // skipValue consumes the whole value, nested objects included, so the next
                        // nextName starts at the following key.
                        reader.skipValue();
                        break;
                }
            }
            reader.endObject();
        }
        catch (IOException | IllegalStateException e) {
            Log.w("SimpleParser", e);
            return null;
        }
        return bundle;
    }
}
