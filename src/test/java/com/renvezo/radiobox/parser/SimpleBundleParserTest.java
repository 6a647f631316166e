/*
 * Checks that SimpleBundleParser turns a JSON object into a Bundle with typed values and that bad
 * input gives null instead of throwing. The parse helper wraps each literal string in a
 * JsonReader, so each case is written as plain JSON.
 */
package com.renvezo.radiobox.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.os.Bundle;
import android.util.JsonReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.StringReader;

@RunWith(RobolectricTestRunner.class)
public class SimpleBundleParserTest {
    private static Bundle parse(String json) {
        return new SimpleBundleParser().parse(new JsonReader(new StringReader(json)));
    }

    @Test
    public void readsKnownTagsAndSkipsOthers() {
        // The nested "cover" object is an unknown tag, so the parser must skip it whole and still
        // read "updated" as a long and "code" as an int.
        Bundle bundle = parse("{\"title\":\"Song\",\"cover\":{\"url\":\"x\"},\"updated\":42,\"code\":3}");
        assertEquals("Song", bundle.getString("title"));
        assertEquals(42L, bundle.getLong("updated"));
        assertEquals(3, bundle.getInt("code"));
        assertFalse(bundle.containsKey("cover"));
    }

    @Test
    public void badJsonGivesNull() {
        // The first input lacks a value after its name and the second is an array rather than an
        // object, and each must yield null.
        assertNull(parse("{\"title\": }"));
        assertNull(parse("[\"title\"]"));
    }
}
