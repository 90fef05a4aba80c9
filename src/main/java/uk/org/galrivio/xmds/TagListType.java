package uk.org.galrivio.xmds;

import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Fixes the element type when the stored tags JSON is read back as a list.
 */
class TagListType extends TypeToken<List<Tag>> {
}
