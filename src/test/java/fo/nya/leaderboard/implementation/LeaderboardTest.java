/*
 * Runs the same behavioural checks against each Leaderboard factory from implementations(), then
 * cross-checks ArrayLeaderboard against SkipListLeaderboard over a long seeded random sequence.
 * Most tests start from filled(), whose five targets include one tie broken by update order.
 * Assertions compare whole row lists, so place numbers, order and direction are checked together.
 */
package fo.nya.leaderboard.implementation;

import fo.nya.leaderboard.Leaderboard;
import fo.nya.leaderboard.LeaderboardRow;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.function.Supplier;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class LeaderboardTest {

    /**
     * Factories rather than instances, so each test invocation builds its own leaderboard by
     * calling the supplier.
     */
    static Stream<Supplier<Leaderboard>> implementations() {
        return Stream.of(Leaderboard::create, ArrayLeaderboard::new);
    }

    // Ranks 4 (40), 2 (30), 3 (20), 5 (20), 1 (10): 3 reached 20 before 5
    private static Leaderboard filled(Supplier<Leaderboard> implementation) {
        Leaderboard leaderboard = implementation.get();
        // Map.of has no fixed iteration order, so the tied pair is set by the two single updates
        // after it rather than inside this map.
        leaderboard.updateAll(Map.of(1L, 10L, 2L, 30L, 4L, 40L));
        leaderboard.update(3, 20);
        leaderboard.update(5, 20);
        return leaderboard;
    }

    private static LeaderboardRow row(int place, long target, long score) {
        return new LeaderboardRow(place, target, score);
    }

    private static List<Long> targets(List<LeaderboardRow> rows) {
        return rows.stream().map(LeaderboardRow::target).toList();
    }

    @ParameterizedTest
    @MethodSource("implementations")
    void ranksByScoreHighestFirst(Supplier<Leaderboard> implementation) {
        Leaderboard leaderboard = filled(implementation);

        assertEquals(5, leaderboard.size());
        assertEquals(List.of(row(1, 4, 40), row(2, 2, 30), row(3, 3, 20), row(4, 5, 20), row(5, 1, 10)),
                leaderboard.slice(1, 5));
        // Descending from place 5 with count 3 yields places 5, 4, 3 in that order.
        assertEquals(List.of(row(5, 1, 10), row(4, 5, 20), row(3, 3, 20)), leaderboard.slice(5, 3, true));
    }

    @ParameterizedTest
    @MethodSource("implementations")
    void findsPlaceAndScore(Supplier<Leaderboard> implementation) {
        Leaderboard leaderboard = filled(implementation);

        assertEquals(Optional.of(row(4, 5, 20)), leaderboard.find(5));
        assertEquals(Optional.empty(), leaderboard.find(99));
    }

    @ParameterizedTest
    @MethodSource("implementations")
    void listsRowsAroundTarget(Supplier<Leaderboard> implementation) {
        Leaderboard leaderboard = filled(implementation);

        // Target 3 sits at place 3: one row before and two after gives places 2 to 5; with true
        // the window runs from place 4 down to place 1, so before and after follow the listing
        // direction.
        assertEquals(List.of(row(2, 2, 30), row(3, 3, 20), row(4, 5, 20), row(5, 1, 10)),
                leaderboard.around(3, 1, 2, false));
        assertEquals(List.of(row(4, 5, 20), row(3, 3, 20), row(2, 2, 30), row(1, 4, 40)),
                leaderboard.around(3, 1, 2, true));
        // An unknown target yields an empty list rather than an error.
        assertEquals(List.of(), leaderboard.around(99, 1, 1, false));
    }

    @ParameterizedTest
    @MethodSource("implementations")
    void removesTarget(Supplier<Leaderboard> implementation) {
        Leaderboard leaderboard = filled(implementation);

        leaderboard.remove(2);
        // Removing an absent target changes nothing, so size falls only from 5 to 4 and every
        // place below the removed one moves up by one.
        leaderboard.remove(99);

        assertEquals(4, leaderboard.size());
        assertEquals(Optional.empty(), leaderboard.find(2));
        assertEquals(List.of(row(1, 4, 40), row(2, 3, 20), row(3, 5, 20), row(4, 1, 10)),
                leaderboard.slice(1, 5));
    }

    @ParameterizedTest
    @MethodSource("implementations")
    void equalScoresKeepUpdateOrder(Supplier<Leaderboard> implementation) {
        Leaderboard leaderboard = implementation.get();
        leaderboard.update(1, 5);
        leaderboard.update(2, 5);
        leaderboard.update(3, 7);
        leaderboard.update(4, 1);
        assertEquals(List.of(3L, 1L, 2L, 4L), targets(leaderboard.slice(1, 4)));

        // Setting 3 from 7 to 5 puts it after 1 and 2; re-setting 1 to its unchanged score still
        // sends it to the back of the score-5 group; so ties follow the latest update, giving 2,
        // 3, 1, 4.
        leaderboard.update(3, 5); // down, behind 1 and 2
        leaderboard.update(1, 5); // same score, behind 2 and 3
        leaderboard.update(4, 5); // up, behind all of them
        assertEquals(List.of(2L, 3L, 1L, 4L), targets(leaderboard.slice(1, 4)));
    }

    @ParameterizedTest
    @MethodSource("implementations")
    void cutsResultsAtTheEnds(Supplier<Leaderboard> implementation) {
        Leaderboard leaderboard = filled(implementation);

        // Count 0 and a start past the last place both give empty lists.
        assertEquals(List.of(), leaderboard.slice(1, 0));
        assertEquals(List.of(), leaderboard.slice(6, 2));
        // Descending from place 1 runs off the top, so only one row comes back.
        assertEquals(List.of(row(1, 4, 40)), leaderboard.slice(1, 3, true));
        // Windows are trimmed at either end, not shifted: target 4 at place 1 has no rows before
        // it, and target 1 at place 5 has none before it when descending.
        assertEquals(List.of(row(1, 4, 40), row(2, 2, 30)), leaderboard.around(4, 2, 1, false));
        assertEquals(List.of(row(5, 1, 10), row(4, 5, 20)), leaderboard.around(1, 2, 1, true));
    }

    @Test
    void rowPlaceStartsAtOne() {
        assertThrows(IllegalArgumentException.class, () -> new LeaderboardRow(0, 1, 1));
    }

    @Test
    void arrayAgreesWithSkipList() {
        Leaderboard expected = new SkipListLeaderboard();
        Leaderboard actual = new ArrayLeaderboard();
        // The fixed seed makes each run repeatable; only 40 target ids and 4 scores force many
        // ties, repeated updates and removals of absent targets.
        Random random = new Random(42);

        for (int i = 0; i < 3000; i++) {
            long target = random.nextInt(40);
            // About one step in five removes a target, and the rest update one.
            if (random.nextInt(5) == 0) {
                expected.remove(target);
                actual.remove(target);
            } else {
                long score = random.nextInt(4);
                expected.update(target, score);
                actual.update(target, score);
            }

            boolean desc = random.nextBoolean();
            // Every id is below 40, so slice(1, 40) covers the whole ranking and the full order is
            // compared after every step.
            assertEquals(expected.slice(1, 40, desc), actual.slice(1, 40, desc));
            assertEquals(expected.find(target), actual.find(target));
            assertEquals(expected.around(target, 3, 2, desc), actual.around(target, 3, 2, desc));
        }
    }
}
