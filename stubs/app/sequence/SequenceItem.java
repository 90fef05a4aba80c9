// Stand-in for a library item carrying a sequence number (MultiComparator kind 13).
package app.sequence;

public class SequenceItem {
    public int sequence;
}
