package uk.org.galrivio.adspace;

import java.util.List;

class StringListType extends e4.a_2<List<String>> {
    /**
     * Only fixes the type argument List<String> in a subclass. It adds no members.
     */
    public StringListType() {
    }
}
