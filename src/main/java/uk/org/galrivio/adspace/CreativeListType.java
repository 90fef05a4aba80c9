package uk.org.galrivio.adspace;

import java.util.List;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

class CreativeListType extends TypeToken<List<JsonObject>> {
    /**
     * Only fixes the type argument List<JsonObject> in a subclass. It adds no members.
     */
    public CreativeListType() {
    }
}
