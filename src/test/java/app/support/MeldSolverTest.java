/*
 * Checks MeldSolver.arrange, which takes card codes, a joker value and a round number and answers
 * JSON with the melds, the total score and canFinish. Results are compared as parsed JSON objects,
 * so key order doesn't matter. Cards are built by c, with the suit above the low four bits and the
 * rank in them. The cases cover wild and printed jokers, aces at both ends, when sets count,
 * deadwood scoring, finishing, the five-group limit, and card names from formatCard.
 */
package app.support;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

/** Each expected arrangement is worked out by hand from the rules in MeldSolver's comments. */
public class MeldSolverTest {
    private static final int JOKER = 79;

    private static int c(int suit, int rank) {
        // For example, c(3, 8) = 48 | 8 = 56, which is why ♣8 ♣9 ♣10 appear as [56,57,58].
        return suit << 4 | rank;
    }

    private static void assertArranged(String expected, int[] cards, int joker, int round) {
        // fastjson's JSONObject compares as a map, so key order and spacing in the expected text
        // don't matter.
        assertEquals(JSON.parseObject(expected), MeldSolver.arrange(cards, joker, round));
    }

    private static String meld(int type, String desc, String cards, int score) {
        return "{\"type\":" + type + ",\"typeDesc\":\"" + desc + "\",\"cards\":" + cards + ",\"score\":" + score + "}";
    }

    private static String result(int score, boolean canFinish, String... melds) {
        // These results have no tag or handCards; CardSorter's answers add those fields.
        return "{\"melds\":[" + String.join(",", melds) + "],\"score\":" + score + ",\"canFinish\":" + canFinish + "}";
    }

    @Test
    public void jokersFillSequencesPrintedOrOfTheWildRank() {
        String pure = meld(1, "Pure Sequence", "[56,57,58]", 0);
        // ♠5 ♠6 with a printed joker standing for ♠4, beside ♣8 ♣9 ♣10
        assertArranged(result(0, false, pure, meld(2, "Sequence", "[79,5,6]", 0)),
                new int[] {c(0, 5), c(0, 6), JOKER, c(3, 8), c(3, 9), c(3, 10)}, 13, 6);
        // joker 15 makes aces wild: ♥A plays the joker
        assertArranged(result(0, false, pure, meld(2, "Sequence", "[17,5,6]", 0)),
                new int[] {c(0, 5), c(0, 6), c(1, 1), c(3, 8), c(3, 9), c(3, 10)}, 15, 6);
    }

    @Test
    public void acesPlayHighAndLow() {
        assertArranged(result(0, false, meld(1, "Pure Sequence", "[17,18,19]", 0), meld(1, "Pure Sequence", "[12,13,1]", 0)),
                new int[] {c(0, 12), c(0, 13), c(0, 1), c(1, 1), c(1, 2), c(1, 3)}, 5, 6);
    }

    @Test
    public void setsCountOnlyBesideEnoughSequences() {
        // This hand is three 7s (7, 23, 39) and ♣2 ♣3 ♣4 (50, 51, 52).
        int[] hand = {c(0, 7), c(1, 7), c(2, 7), c(3, 2), c(3, 3), c(3, 4)};
        String pure = meld(1, "Pure Sequence", "[50,51,52]", 0);
        // one sequence is too few: the set's cards are singles
        assertArranged(result(0, false, pure, meld(6, "Single", "[7,23,39]", 21)), hand, 13, 6);
        // one is enough in round 10
        assertArranged(result(0, false, pure, meld(3, "Set", "[7,23,39]", 0)), hand, 13, 10);
    }

    @Test
    public void deadwoodCountsEveryCardUntilAPureSequenceExists() {
        // no pure sequence: the joker sequence's cards count too (6 + 5), and the single ♥9 (9)
        assertArranged(result(20, false, meld(2, "Sequence", "[79,5,6]", 11), meld(6, "Single", "[25]", 9)),
                new int[] {c(0, 5), c(0, 6), JOKER, c(1, 9)}, 13, 4);
        // round 13: with one sequence in all, the set's cards count as deadwood too
        assertArranged(result(21, false, meld(1, "Pure Sequence", "[50,51,52]", 0), meld(6, "Single", "[7,23,39]", 21)),
                new int[] {c(0, 7), c(1, 7), c(2, 7), c(3, 2), c(3, 3), c(3, 4)}, 13, 13);
    }

    @Test
    public void canFinishWithRoundPlusOneCardsAllMeldedOrOneToDiscard() {
        String clubs = meld(1, "Pure Sequence", "[50,51,52]", 0);
        // all melded, the spare joker included
        assertArranged(result(0, true, meld(1, "Pure Sequence", "[25,26,27]", 0), clubs, meld(4, "Joker", "[79]", 0)),
                new int[] {c(3, 2), c(3, 3), c(3, 4), c(1, 9), c(1, 10), c(1, 11), JOKER}, 13, 6);
        // ♥9 is left to discard
        assertArranged(result(9, true, meld(1, "Pure Sequence", "[26,27,28]", 0), clubs, meld(6, "Single", "[25]", 9)),
                new int[] {c(3, 2), c(3, 3), c(3, 4), c(1, 9), c(1, 10), c(1, 11), c(1, 12)}, 13, 6);
        // the same seven cards in round 7 can't finish
        JSONObject notFinished = MeldSolver.arrange(new int[] {c(3, 2), c(3, 3), c(3, 4), c(1, 9), c(1, 10), c(1, 11), c(1, 12)}, 13, 7);
        assertEquals(false, notFinished.getBoolean("canFinish"));
    }

    @Test
    public void atMostFiveGroups() {
        // 13 cards: two pure sequences in 8-10, four low loose cards, ♦2 ♦4 (34, 36) and ♣J (59).
        int[] hand = {c(0, 8), c(0, 9), c(0, 10), c(1, 8), c(1, 9), c(1, 10),
                c(0, 2), c(0, 4), c(1, 3), c(1, 5), c(2, 2), c(2, 4), c(3, 11)};
        // Invalid groups score 2 + 4 = 6, 3 + 5 = 8 and 2 + 4 + 10 = 16, the jack counting 10,
        // which totals 30. Five groups is the limit, so ♣J joins the last group rather than
        // standing alone.
        assertArranged(result(30, false,
                meld(1, "Pure Sequence", "[24,25,26]", 0), meld(1, "Pure Sequence", "[8,9,10]", 0),
                meld(5, "Invalid", "[2,4]", 6), meld(5, "Invalid", "[19,21]", 8), meld(5, "Invalid", "[34,36,59]", 16)),
                hand, 13, 13);
    }

    @Test
    public void formatCardNamesSuitRankAndStar() {
        // ♥Q with 5 as the second argument gets no star, while ♠5 with the same 5 gets one.
        assertEquals("♥(Q)", MeldSolver.formatCard(c(1, 12), 5));
        assertEquals("♠(5)(☆)", MeldSolver.formatCard(c(0, 5), 5));
        // The face symbol is written as its UTF-16 surrogate pair. Code 78 gets two stars, and the
        // negative code 79 - 256 gets one.
        assertEquals("\uD83E\uDD21(☆)(☆)", MeldSolver.formatCard(78, 1));
        assertEquals("\uD83E\uDD21(☆)", MeldSolver.formatCard(79 - 256, 1));
    }
}
