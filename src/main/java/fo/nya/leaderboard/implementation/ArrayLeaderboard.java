/*
 * Keeps entries in one long array sorted by descending score, each entry being a target followed
 * by its score, with a map from target to score used to locate an entry. A read-write lock lets
 * queries run together, while update and remove run alone. A target's position is found by binary
 * search on its score and then a backward walk over equal scores. Updates insert a new entry or
 * rewrite the score, then bubble the entry to its sorted place, so among equal scores the most
 * recently written entry sits last.
 */
package fo.nya.leaderboard.implementation;

import fo.nya.leaderboard.Leaderboard;
import fo.nya.leaderboard.LeaderboardRow;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Lightweight plain array leaderboard implementation.
 * Uses a single long array: [e]...[e]..., where each [e] represents a leaderboard entry.
 * Entry defined as two packed long's: [target][score]
 */
class ArrayLeaderboard implements Leaderboard {

    private static final int ENTRY_SIZE = 2; // Long count required to pack single entry
    private static final int TARGET_OFFSET = 0;
    private static final int SCORE_OFFSET = TARGET_OFFSET + 1;

    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * Maps each present target to its current score; get uses it both to test membership and to
     * know which score range to search.
     */
    private final HashMap<Long, Long> scores = new HashMap<>();
    /**
     * Only the first size entries are real; slots past size * ENTRY_SIZE are spare capacity or
     * leftovers from remove. It starts with room for one entry.
     */
    long[] data = new long[ENTRY_SIZE + 1];
    private int size = 0;

    @Override
    public int size() {
        return size;
    }

    @Override
    public List<LeaderboardRow> slice(int from, int limit, boolean desc) {
        LinkedList<LeaderboardRow> result = new LinkedList<>();

        ReentrantReadWriteLock.ReadLock lock = this.lock.readLock();
        lock.lock();
        try {
            // Turns the 1-based from into an index, clamping 0 or negative values to the first
            // entry.
            from = Math.max(from - 1, 0);
            int dir = desc ? -1 : 1;
            // With desc the walk goes from the start index toward the top, so from 3 with limit 2
            // yields places 3 then 2; the loop also stops at either end of the array.
            for (int i = 0; from + i < size && from + i >= 0; i+=dir) {
                if (Math.abs(i) >= limit) {
                    break;
                }

                var place = from + i;

                result.add(new LeaderboardRow(
                        place + 1,
                        data[place * ENTRY_SIZE + TARGET_OFFSET],
                        data[place * ENTRY_SIZE + SCORE_OFFSET])
                );
            }

        } finally {
            lock.unlock();
        }

        return result;
    }

    @Override
    public Optional<LeaderboardRow> find(long target) {
        ReentrantReadWriteLock.ReadLock lock = this.lock.readLock();
        lock.lock();

        try {
            int place = get(target);
            if (place == -1) {
                return Optional.empty();
            }

            return Optional.of(new LeaderboardRow(place + 1, target, data[place * ENTRY_SIZE + SCORE_OFFSET]));
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void update(long target, long score) {
        var lock = this.lock.writeLock();
        lock.lock();

        try {
            int place = get(target);
            if (place < 0) {
                place = insert(target, score);
            }

            // The map must hold the new score before any later get, because get searches by this
            // score.
            scores.put(target, score);
            data[place * ENTRY_SIZE + SCORE_OFFSET] = score;

            // Bubble insertion
            int pointer = place;
            // Moves the entry up while it is strictly higher than its predecessor, or down while
            // it is at most its successor, so after a change it lands below every entry with an
            // equal score. Example: scores 50,30,30 with the first changed to 30 move it down
            // twice to index 2.
            while (true) {
                if (pointer > 0 && data[pointer * ENTRY_SIZE + SCORE_OFFSET] > data[(pointer - 1) * ENTRY_SIZE + SCORE_OFFSET]) {
                    swap(pointer * ENTRY_SIZE + TARGET_OFFSET,
                         (pointer - 1) * ENTRY_SIZE + TARGET_OFFSET);

                    swap(pointer * ENTRY_SIZE + SCORE_OFFSET,
                         (pointer - 1) * ENTRY_SIZE + SCORE_OFFSET);

                    pointer -= 1;
                } else if (pointer < size - 1 && data[pointer * ENTRY_SIZE + SCORE_OFFSET] <= data[(pointer + 1) * ENTRY_SIZE + SCORE_OFFSET]) {
                    swap(pointer * ENTRY_SIZE + TARGET_OFFSET,
                         (pointer + 1) * ENTRY_SIZE + TARGET_OFFSET);

                    swap(pointer * ENTRY_SIZE + SCORE_OFFSET,
                         (pointer + 1) * ENTRY_SIZE + SCORE_OFFSET);

                    pointer += 1;
                } else {
                    break;
                }
            }

        } finally {
            lock.unlock();
        }

    }

    @Override
    public void remove(long target) {
        var lock = this.lock.writeLock();
        lock.lock();

        try {
            int place = get(target);
            if (place < 0) {
                return;
            }

            // Shifts every entry after place one slot left, overwriting it; the last old slot
            // keeps its values but falls outside size.
            System.arraycopy(
                    data,
                    place * ENTRY_SIZE + ENTRY_SIZE,
                    data,
                    place * ENTRY_SIZE,
                    (size - place - 1) * ENTRY_SIZE
            );

            scores.remove(target);
            size--;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public List<LeaderboardRow> around(long target, int up, int down, boolean desc) {
        LinkedList<LeaderboardRow> result = new LinkedList<>();

        ReentrantReadWriteLock.ReadLock lock = this.lock.readLock();
        lock.lock();
        try {
            int place = get(target);
            if (place == -1) {
                return result;
            }

            result.add(row(place));

            // Without desc, up means toward higher ranks (smaller index) and is prepended, and
            // down means toward lower ranks; desc swaps the two directions. Each loop stops early
            // at an array end.
            int dir = desc ? -1 : 1;
            for (int u = 1; u <= up && place - u * dir >= 0 && place - u * dir < size; u++) {
                result.addFirst(row(place - u * dir));
            }

            for (int d = 1; d <= down && place + d * dir >= 0 && place + d * dir < size; d++) {
                result.addLast(row(place + d * dir));
            }
        } finally {
            lock.unlock();
        }

        return result;
    }

    private LeaderboardRow row(int place) {
        return new LeaderboardRow(place + 1, data[place * ENTRY_SIZE + TARGET_OFFSET], data[place * ENTRY_SIZE + SCORE_OFFSET]);
    }

    /**
     * Returns the array index of key, or -1 if it is absent. findScorePlace gives the index just
     * past every entry whose score is at least the key's score, and the walk steps back through
     * equal-score entries until it meets the key.
     */
    public int get(long key) {
        Long score = scores.get(key);
        if (score == null) {
            return -1;
        }

        int place = findScorePlace(score);
        do {
            place--;
        } while (data[place * ENTRY_SIZE + TARGET_OFFSET] != key);

        return place;
    }

    private int insert(long target, long score) {
        int place = findScorePlace(score);
        // Grows the array before shifting, so the shift has room for one more entry.
        resize();

        // Moves the tail from place onward one entry right, opening a slot at place for the new
        // target.
        System.arraycopy(
                data,
                place * ENTRY_SIZE,
                data,
                place * ENTRY_SIZE + ENTRY_SIZE,
                data.length - place * ENTRY_SIZE - ENTRY_SIZE
        );

        data[place * ENTRY_SIZE + TARGET_OFFSET] = target;
        // Score will be set later
        size++;

        return place;
    }

    // Called from within methods above
    private void resize() {
        // Extra longs needed to hold size + 1 entries. Growth at least doubles, capped at
        // Integer.MAX_VALUE - 8: length 6 with size 3 needs 2 more and becomes 12.
        int required = size * ENTRY_SIZE + ENTRY_SIZE - data.length;
        if (required > 0) {
            if (data.length == Integer.MAX_VALUE - 8) {
                throw new IllegalStateException("This leaderboard is already contains maximum amount of entries");
            }

            int newSize = Math.max(required, data.length) + data.length;
            data = Arrays.copyOf(data, Math.min(newSize, Integer.MAX_VALUE - 8));
        }
    }

    private int findScorePlace(long score) {
        // Searching for score - 0.5 in descending data makes entries equal to score count as
        // higher, so the result is the first index whose score is strictly lower. Example: scores
        // 9,7,7,4 and score 7 give 3.
        double s = score - 0.5; // Make lower first by evaluating as next (float) score

        int low = 0;
        int high = size - 1;

        while (low <= high) {
            int mid = (low + high) >>> 1;
            long midVal = data[mid * ENTRY_SIZE + SCORE_OFFSET];

            if (midVal < s) {
                high = mid - 1;
            } else {
                low = mid + 1;
            }
        }

        return low;
    }
    

    private void swap(int a, int b) {
        long tmp = data[a];
        data[a] = data[b];
        data[b] = tmp;
    }
}
