package uk.org.galrivio.adspace;

import java.util.List;

import x3.q_2;

class CreativeListType extends e4.a_2<List<q_2>> {
    /**
     * Only fixes the type argument List<q_2> in a subclass. It adds no members.
     */
    public CreativeListType() {
    }
}
