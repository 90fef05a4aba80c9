// Stand-in for a media library chunk track with its order (MultiComparator kind 5).
package app.ranking;

public class ChunkTrack {
    public int order;
}
