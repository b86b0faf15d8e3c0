/*
 * Defines a leaderboard that ranks targets by score with 1-based places, and supports paging,
 * single lookup, neighbours, score changes and removal; the factory hands out the skip-list
 * implementation.
 */
package fo.nya.leaderboard;

import fo.nya.leaderboard.implementation.SkipListLeaderboard;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Self-balanced algorithm-agnostic leaderboard interface
 */
public interface Leaderboard {

    int size();

    List<LeaderboardRow> slice(int from, int limit, boolean desc);

    default List<LeaderboardRow> slice(int from, int limit) {
        return slice(from, limit, false);
    }

    Optional<LeaderboardRow> find(long target);

    List<LeaderboardRow> around(long target, int up, int down, boolean desc);

    void update(long target, long score);

    /**
     * Applies each entry as a separate update in the map's iteration order, so among equal scores
     * that order decides the ranking.
     */
    default void updateAll(Map<Long, Long> entries) {
        for (Map.Entry<Long, Long> entry : entries.entrySet()) {
            update(entry.getKey(), entry.getValue());
        }
    }

    void remove(long target);

    static Leaderboard create() {
        return new SkipListLeaderboard();
    }
}
