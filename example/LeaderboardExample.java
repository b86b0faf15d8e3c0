/*
 * Builds a five-entry leaderboard with one tie on score 200, prints its size, slices in both
 * directions, one lookup and a window around a target, then removes a target and prints what
 * remains.
 */
import fo.nya.leaderboard.Leaderboard;

import java.util.Map;

public class LeaderboardExample {
    public static void main(String[] args) {
        Leaderboard leaderboard = Leaderboard.create();
        leaderboard.updateAll(Map.of(1L, 120L, 2L, 300L, 3L, 90L));
        leaderboard.update(4, 200);
        leaderboard.update(5, 200); // equal to 4, updated later: placed behind it

        System.out.println("size: " + leaderboard.size());
        System.out.println("slice(1, 3): " + leaderboard.slice(1, 3));
        // With true the slice starts at place 5 and walks back toward place 1.
        System.out.println("slice(5, 3, desc): " + leaderboard.slice(5, 3, true));
        System.out.println("find(5): " + leaderboard.find(5));
        System.out.println("around(4, 1, 1): " + leaderboard.around(4, 1, 1, false));

        leaderboard.remove(2);
        System.out.println("slice(1, 5) after remove(2): " + leaderboard.slice(1, 5));
    }
}
