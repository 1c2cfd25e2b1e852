/*
 * Moshi adapter for LocalityType that reads a JSON integer and writes the constant's id as a JSON
 * string.
 */
package app.geo;

import cz.sysazo.chmu.common.LocalityType;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;

import java.io.IOException;

public final class LocalityTypeAdapter extends JsonAdapter<LocalityType> {

    @Override
    public synchronized LocalityType fromJson(JsonReader reader) throws IOException {
        // Treats the number as 1-based, so 1 yields the first constant; 0 or a number past the
        // last constant throws ArrayIndexOutOfBoundsException.
        return LocalityType.values()[reader.nextInt() - 1];
    }

    @Override
    public synchronized void toJson(final JsonWriter writer, final LocalityType value) throws IOException {
        writer.value(String.valueOf(value != null ? value.id : null));
    }
}
