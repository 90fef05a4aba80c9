// Stand-in for a media library sliding-percentile sample: its size and weight (MultiComparator kinds 11, 12).
package app.measure;

public class Measure {
    public int size;
    public float weight;
}
