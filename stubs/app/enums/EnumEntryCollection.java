// Stand-in for Kotlin's kotlin.enums.EnumEntries marker interface.
package app.enums;

import java.util.List;

public interface EnumEntryCollection extends List {
}
