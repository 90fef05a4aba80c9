/*
 * Packs a comparison rule for each kind from 0 to 16, plus a default, into one Comparator. Each
 * branch casts both arguments to its own type, so an instance may only sort elements of that
 * kind's type. Kind 7 builds fresh kind 9 and kind 10 instances to find and compare the best
 * element of each list. The private rank method maps Action source strings to the fixed order used
 * by kind 0.
 */
package app.core;

import android.widget.AbsoluteLayout;

import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Ordering;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.webview.Action;
import app.channel.ChannelItem;
import app.channel.ChannelUtil;
import app.measure.Measure;
import app.pair.Pair;
import app.ranking.Candidate;
import app.ranking.ChunkTrack;
import app.ranking.Order;
import app.ranking.Priority;
import app.ranking.Rank;
import app.sequence.SequenceItem;
import app.timing.Stamp;
import app.timing.Window;

/**
 * 多分支比较器，由 kind 选择具体的比较规则。
 */
public final class MultiComparator implements Comparator {
    public final int kind;

    public MultiComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(Object o1, Object o2) {
        switch (kind) {
            case 0: // 按 Action 来源类型的优先级
                // widget sorts before region, layout and schedule; any other source sorts last
                // with rank 5.
                return Integer.compare(rank(((Action) o1).source), rank(((Action) o2).source));

            case 1: // zOrder 升序
                return Integer.compare(((LayoutRegion) o1).zIndex, ((LayoutRegion) o2).zIndex);

            case 2: // 按频道 key
                ChannelItem a = (ChannelItem) o1;
                ChannelItem b = (ChannelItem) o2;
                return ChannelUtil.compareKeys(a.info.key, b.info.key);

            case 3: // i 降序
                // Subtracting o1 from o2 puts larger i values first.
                return ((androidx.media3.common.Format) o2).i - ((androidx.media3.common.Format) o1).i;

            case 4: // -1 排在最前，其余按数值升序
                int id1 = (Integer) o1;
                int id2 = (Integer) o2;
                int value;
                // -1 ranks below every other id; for example, [5, -1, 2] sorts to [-1, 2, 5].
                if (id1 == -1) {
                    value = (id2 == -1) ? 0 : -1;
                } else if (id2 == -1) {
                    value = 1;
                } else {
                    value = id1 - id2;
                }
                return value;

            case 5: // 按首个元素的 order
                List<ChunkTrack> as1 = (List<ChunkTrack>) o1;
                List<ChunkTrack> as2 = (List<ChunkTrack>) o2;
                // Only each list's first element decides, so an empty list throws
                // IndexOutOfBoundsException.
                return Integer.compare(as1.get(0).order, as2.get(0).order);

            case 6: // 按各自最大的元素比较
                List b1 = (List) o1;
                List b2 = (List) o2;
                // Collections.max uses natural ordering to find each list's largest element, and
                // an empty list throws NoSuchElementException.
                return ((Priority) Collections.max(b1)).compareWith((Priority) Collections.max(b2));

            case 7: // 先按 kind 9 的最大元素，再按元素个数，再按 kind 10 的最大元素
                List<Candidate> ts1 = (List<Candidate>) o1;
                List<Candidate> ts2 = (List<Candidate>) o2;
                // Compares each list's best candidate under kind 9, then list size, then each
                // list's best under kind 10; a later step counts only when all earlier ones tie.
                return ComparisonChain.start()
                        .compare(
                                Collections.max(ts1, new MultiComparator(9)),
                                Collections.max(ts2, new MultiComparator(9)),
                                new MultiComparator(9)
                        )
                        .compare(ts1.size(), ts2.size())
                        .compare(
                                Collections.max(ts1, new MultiComparator(10)),
                                Collections.max(ts2, new MultiComparator(10)),
                                new MultiComparator(10)
                        )
                        .result();

            case 8: // 按首个元素比较
                List<Rank> r1 = (List<Rank>) o1;
                List<Rank> r2 = (List<Rank>) o2;
                return r1.get(0).compareWith(r2.get(0));

            case 9: // 多字段优先级
                Candidate c1 = (Candidate) o1;
                Candidate c2 = (Candidate) o2;
                // ComparisonChain stops at the first non-zero step, so the fields run from most to
                // least significant; compareFalseFirst ranks true above false, so with
                // Collections.max the pinned, local, offline, ready and active candidates win, and
                // the reversed weight lets the smaller weight win.
                return ComparisonChain.start()
                        .compareFalseFirst(c1.pinned, c2.pinned)
                        .compare(c1.score, c2.score)
                        .compareFalseFirst(c1.fromLocal, c2.fromLocal)
                        .compareFalseFirst(c1.offline, c2.offline)
                        .compareFalseFirst(c1.ready, c2.ready)
                        .compareFalseFirst(c1.active, c2.active)
                        .compare(c1.weight, c2.weight, Ordering.natural().reverse())
                        .compareFalseFirst(c1.primary, c2.primary)
                        .compareFalseFirst(c1.secondary, c2.secondary)
                        .compare(
                                c1.primary && c1.secondary ? c1.tiebreak : 0,
                                c1.primary && c1.secondary ? c2.tiebreak : 0
                        )
                        .result();

            case 10: // 按 rank 比较，方向取决于 ready 与 pinned
                Candidate pr1 = (Candidate) o1;
                Candidate pr2 = (Candidate) o2;

                // The direction comes from pr1 alone: ranks ascend under Order.ascending when pr1
                // is both ready and pinned, and are reversed otherwise.
                Ordering ord =
                    (pr1.ready && pr1.pinned) ? Order.ascending : Order.ascending.reverse();
                return ComparisonChain.start()
                        .compare(pr1.primaryRank, pr2.primaryRank, ord)
                        .compare(pr1.secondaryRank, pr2.secondaryRank, ord)
                        .result();

            case 11: // size 升序
                Measure ms1 = (Measure) o1;
                Measure ms2 = (Measure) o2;
                // Subtraction gives ascending size order.
                return ms1.size - ms2.size;

            case 12: // weight 升序
                Measure mw1 = (Measure) o1;
                Measure mw2 = (Measure) o2;
                // Float.compare gives a total order and places NaN above every other weight.
                return Float.compare(mw1.weight, mw2.weight);

            case 13: // sequence 降序
                int za = ((SequenceItem) o1).sequence;
                int zb = ((SequenceItem) o2).sequence;
                // Swapped arguments give descending sequence order.
                return Integer.compare(zb, za);

            case 14: // 长度相同时逐字节比较，否则按长度
                byte[] aa = (byte[]) o1;
                byte[] ba = (byte[]) o2;
                // Arrays of different lengths order by length alone, so a shorter array always
                // precedes a longer one; equal lengths compare signed bytes, so {1, -1} against
                // {1, 2} returns -1 - 2 = -3.
                if (aa.length == ba.length) {
                    int r = 0;
                    int i = 0;
                    while (i < aa.length) {
                        byte x = aa[i];
                        byte y = ba[i];
                        if (x == y) {
                            i++;
                        } else {
                            r = x - y;
                            break;
                        }
                    }
                    return r;
                }
                return aa.length - ba.length;

            case 15: // timestamp 升序
                Stamp se1 = ((Stamp) o1);
                Stamp se2 = ((Stamp) o2);
                return Integer.compare(se1.entry.timestamp, se2.entry.timestamp);

            case 16: // timestamp 升序
                Window w1 = ((Window) o1);
                Window w2 = ((Window) o2);
                return Long.compare(w1.timestamp, w2.timestamp);

            default: // 先按 priority，再按 key
                Pair ia = (Pair) o1;
                Pair ib = (Pair) o2;
                int cmp = Integer.compare(ia.priority, ib.priority);
                // Ties on priority fall back to key's own compareTo.
                return cmp == 0 ? ia.key.compareTo(ib.key) : cmp;
        }
    }

    /** source 类型到优先级的映射 */
    private static int rank(String source) {
        // A switch on a String throws NullPointerException for a null source.
        switch (source) {
            case "widget": return 1;
            case "region": return 2;
            case "layout": return 3;
            case "schedule": return 4;
            default: return 5;
        }
    }
}
