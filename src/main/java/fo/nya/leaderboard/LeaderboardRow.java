package fo.nya.leaderboard;

/**
 * Result data structure for Leaderboard implementations
 * @param place 1-indexed position in leaderboard
 * @param target id of target
 * @param score score of target
 */
public record LeaderboardRow(int place, long target, long score) {
    /**
     * Rejects places below 1, so every row carries a 1-based position.
     */
    public LeaderboardRow {
        if (place <= 0) {
            throw new IllegalArgumentException("Minimal value for place is 1. Actual: " + place);
        }
    }
}
