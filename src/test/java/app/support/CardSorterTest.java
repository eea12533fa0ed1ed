/*
 * Drives CardSorter end to end: a sort request goes in with a tag and a hand as JSON, and its
 * answer is read back from the CARDS_SORT_RESULT events that LuaJ received. The tests check the
 * arrangement returned. A repeated hand is answered from a cache without another MeldSolver run,
 * which is counted through MeldSolver's private testCount, and clearAll empties that cache. They
 * also check that requests of one tag come back in order, and what happens to a card with no slot
 * and to bad JSON.
 */
package app.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.alibaba.fastjson.JSON;
import com.zalrinex.base.AppTestBase;

import cclua.LuaJ;

import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class CardSorterTest extends AppTestBase {
    // two pure sequences: ♠2 ♠3 ♠4 and ♥9 ♥10 ♥J
    private static final String HAND = "{\"handCards\":[2,3,4,25,26,27],\"joker\":13,\"cardsNum\":6}";

    @Before
    public void game() {
        launch();
        // The cache is cleared before every test, so that a hand solved by an earlier test can't
        // keep the solve count flat here.
        CardSorter.clearAll();
    }

    private static int solved() throws Exception {
        // testCount is private and static, so it is read by reflection and getInt takes null in
        // place of an instance.
        Field count = MeldSolver.class.getDeclaredField("testCount");
        count.setAccessible(true);
        return count.getInt(null);
    }

    private static List<String> results() {
        // Each received entry is a pair of name and payload. This keeps the payloads of sort
        // results in the order they arrived.
        return LuaJ.received.stream().filter(e -> e[0].equals("CARDS_SORT_RESULT")).map(e -> e[1]).collect(Collectors.toList());
    }

    @Test
    public void sortAnswersTheBestArrangementThenFromTheCache() throws Exception {
        CardSorter.sort("t", HAND);
        await(() -> results().size() == 1);
        assertEquals(JSON.parseObject("{\"melds\":["
                + "{\"type\":1,\"typeDesc\":\"Pure Sequence\",\"cards\":[25,26,27],\"score\":0},"
                + "{\"type\":1,\"typeDesc\":\"Pure Sequence\",\"cards\":[2,3,4],\"score\":0}],"
                + "\"score\":0,\"canFinish\":false,\"tag\":\"t\",\"handCards\":[2,3,4,25,26,27]}"), JSON.parseObject(results().get(0)));
        int solvedBefore = solved();
        CardSorter.sort("t", HAND);
        await(() -> results().size() == 2);
        // The second request for the same hand gives a byte-identical payload and leaves the
        // counter unchanged, so its answer came from the cache.
        assertEquals(results().get(0), results().get(1));
        assertEquals(solvedBefore, solved());

        CardSorter.clearAll();
        CardSorter.sort("t", HAND);
        await(() -> results().size() == 3);
        // After clearAll the same hand needs exactly one more solve.
        assertEquals(solvedBefore + 1, solved());
    }

    @Test
    public void requestsOfATagRunInOrder() {
        for (int i = 0; i < 5; i++) {
            // Only the fourth card differs between requests (20 is c(1, 4) in MeldSolverTest's
            // coding, ♥4, up to ♥8), so each answer can be matched to its request by that card.
            CardSorter.sort("t", "{\"handCards\":[2,3,4," + (20 + i) + "],\"joker\":13,\"cardsNum\":4}");
        }
        await(() -> results().size() == 5);
        for (int i = 0; i < 5; i++) {
            assertEquals(20 + i, JSON.parseObject(results().get(i)).getJSONArray("handCards").getIntValue(3));
        }
    }

    @Test
    public void aCardWithNoSlotAnswersOnlyTheTagAndBadJsonIsReported() {
        // Card 0 has rank 0, and the answer carries the tag alone, with no melds or score.
        CardSorter.sort("bad", "{\"handCards\":[2,3,0],\"joker\":13,\"cardsNum\":3}");
        await(() -> results().size() == 1);
        assertEquals("{\"tag\":\"bad\"}", results().get(0));
        // The same bad hand is answered again rather than being dropped as a duplicate.
        CardSorter.sort("bad", "{\"handCards\":[2,3,0],\"joker\":13,\"cardsNum\":3}");
        await(() -> results().size() == 2);

        // Malformed JSON sends no result. The failure shows up as a log under the
        // FirebaseCrashlytics tag, and drain then makes sure no late result follows it.
        CardSorter.sort("t", "{handCards:");
        await(() -> !ShadowLog.getLogsForTag("FirebaseCrashlytics").isEmpty());
        drain();
        assertEquals(2, results().size());
        assertFalse(ShadowLog.getLogsForTag("FirebaseCrashlytics").isEmpty());
    }
}
