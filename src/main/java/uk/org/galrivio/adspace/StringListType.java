/*
 * Gson TypeToken subclass that captures List<String> for generic deserialization.
 */
package uk.org.galrivio.adspace;

import com.google.gson.reflect.TypeToken;

import java.util.List;

class StringListType extends TypeToken<List<String>> {
    public StringListType() {
    }
}
