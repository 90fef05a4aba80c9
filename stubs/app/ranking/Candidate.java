// Stand-in for a media library track-selection candidate and the fields it is ranked by (MultiComparator kinds 7, 9, 10).
package app.ranking;

public class Candidate {
    public boolean pinned;
    public int score;
    public boolean fromLocal;
    public boolean offline;
    public boolean ready;
    public boolean active;
    public Integer weight = 0;
    public boolean primary;
    public boolean secondary;
    public int tiebreak;
    public Integer primaryRank = 0;
    public Integer secondaryRank = 0;
}
