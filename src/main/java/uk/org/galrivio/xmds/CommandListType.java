package uk.org.galrivio.xmds;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import uk.org.galrivio.command.Command;

/**
 * Fixes the element type when the stored commands JSON is read back as a list.
 */
class CommandListType extends TypeToken<List<Command>> {
}
