/*
 * Keeps one Entry per target in a concurrent skip-list set ordered best first, plus a concurrent
 * map from target to its current Entry so that the set element can be found and removed. Writes go
 * through the map's per-key compute, which replaces that target's set element in one atomic step
 * on that key. Places are not stored but counted from the set on each call, so find and slice take
 * time that grows with the place.
 */
package fo.nya.leaderboard.implementation;

import fo.nya.leaderboard.Leaderboard;
import fo.nya.leaderboard.LeaderboardRow;

import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.NavigableSet;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Leaderboard on ConcurrentSkipListSet + ConcurrentHashMap index
 */
public class SkipListLeaderboard implements Leaderboard {
    /**
     * Orders by score descending, then by order ascending, so among equal scores the earlier write
     * ranks higher. Because order is fresh for each write, two entries do not compare equal and
     * the set does not drop one as a duplicate.
     */
    private record Entry(long target, long score, long order) implements Comparable<Entry> {
        public static final Comparator<Entry> COMPARATOR = Comparator.comparingLong(Entry::score).reversed().thenComparing(Entry::order);

        @Override
        public int compareTo(Entry o) {
            return COMPARATOR.compare(this, o);
        }
    }

    private final AtomicLong order = new AtomicLong();
    private final ConcurrentHashMap<Long, Entry> lookup = new ConcurrentHashMap<>();
    private final ConcurrentSkipListSet<Entry> data = new ConcurrentSkipListSet<>();

    @Override
    public int size() {
        return data.size();
    }

    @Override
    public List<LeaderboardRow> slice(int from, int limit, boolean desc) {
        LinkedList<LeaderboardRow> results = new LinkedList<>();
        // from becomes a 0-based skip count; the loop below walks that many entries from the top
        // to reach the start element.
        from = Math.max(from - 1, 0);
        int f = from;

        if (limit == 0 || f > size() || size() == 0) {
            return results;
        }

        // Find start position
        Entry start = null;
        for (Entry next : data) {
            if (f <= 0) {
                start = next;
                break;
            }
            f--;
        }

        if (start == null) {
            return results;
        }

        int p = from + 1;
        int dir = desc ? -1 : 1;
        // With desc the walk goes from start toward the top, start included, so places count down
        // from the requested from.
        for (var entry: desc ? data.headSet(start, true).descendingSet() : data.tailSet(start, true)) {
            if (limit-- <= 0) {
                break;
            }

            results.add(new LeaderboardRow(p, entry.target(), entry.score()));
            p += dir;
        }

        return results;
    }

    @Override
    public List<LeaderboardRow> around(long target, int up, int down, boolean desc) {
        // Uses find for the place and the map entry as the anchor within the set; if either is
        // absent the result is empty.
        var row = find(target).orElse(null);
        var entry = lookup.get(target);
        LinkedList<LeaderboardRow> result = new LinkedList<>();
        if (row == null || entry == null) {
            return result;
        }

        result.add(row);

        NavigableSet<Entry> upper, lower;

        // Without desc, upper walks from the entry toward the top and gets places above
        // row.place(). With desc the roles swap, so at place 5 the first upper row is place 6,
        // still prepended.
        if(desc) {
            upper = data.tailSet(entry, false);
            lower = data.headSet(entry, false).descendingSet();
        } else {
            upper = data.headSet(entry, false).descendingSet();
            lower = data.tailSet(entry, false);
        }

        int dir = desc ? 1 : -1;

        int u = 0;
        for (var e: upper) {
            if (u >= up) {
                break;
            }
            u++;
            result.addFirst(new LeaderboardRow(row.place() + u*dir, e.target(), e.score()));
        }

        int d = 0;
        for (var e: lower) {
            if (d >= down) {
                break;
            }
            d++;
            result.addLast(new LeaderboardRow(row.place() - d*dir, e.target(), e.score()));
        }

        return result;
    }


    @Override
    public Optional<LeaderboardRow> find(long target) {
        // The place is one more than the number of entries ordered before this one.
        return Optional.ofNullable(lookup.get(target))
                .map(e -> new LeaderboardRow(data.headSet(e).size() + 1, e.target(), e.score()));
    }

    @Override
    public void update(long target, long score) {
        // Removing the old Entry and adding one with a fresh order happen inside compute, so
        // concurrent writes to the same target cannot leave two entries for it.
        lookup.compute(target, (__, e) -> {
            if (e != null) {
                data.remove(e);
            }
            e = new Entry(target, score, order.incrementAndGet());
            data.add(e);
            return e;
        });

    }

    @Override
    public void remove(long target) {
        // Returning null from compute drops the map key once the set element is gone.
        lookup.compute(target, (__, e) -> {
            if (e != null) {
                data.remove(e);
            }
            return null;
        });
    }
}
