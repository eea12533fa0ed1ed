/*
 * Searches for the best-scoring grouping of a hand of card codes into pure sequences, sequences
 * with jokers, sets and singles, and returns it as a JSON object. arrange maps each non-joker card
 * to a slot 1..52 and counts jokers separately. solveFrom and search then run a depth-first search
 * from the highest slot down, trying the pattern rows in order. Each applyPattern helper deducts
 * cards from the shared counts and pushes a meld into GameState's buckets, and undoMeld pops the
 * latest meld of a type, so these calls must pair last-in-first-out. When every slot is placed,
 * recordBest snapshots and scores the arrangement, and arrange then renders the best one.
 */
package app.support;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

public abstract class MeldSolver {

    /**
     * Indexed by a card's low nibble (rank); entries 14 and 15 serve the low nibbles of the joker
     * tile codes 78 and 79 in formatCard.
     */
    private static final String[] RANK_NAMES = new String[]{"0", "A", "2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K", "☆", "☆"};
    /**
     * Maximum number of melds in the output before further single groups are folded into the
     * previous meld or into the trailing single meld.
     */
    private static int meldLimit = 5;
    /**
     * Each row is {type, n, offsets}. For PSEQ, n is the run length. For LSEQ and SET, n is how
     * many jokers the row uses, and each offset places one more card below the current slot: a
     * positive value is a real card, while zero (SET) or a non-positive value (LSEQ) is a joker.
     * LSEQ offsets count ranks (4 slots each); SET offsets count slots within one rank. SINGLE
     * always matches, so it has to stay last.
     */
    private static final Object[][] PATTERNS = new Object[][]{
            {MeldType.PSEQ, 3},
            {MeldType.PSEQ, 4},
            {MeldType.PSEQ, 5},
            {MeldType.LSEQ, 1, new int[]{-1, 2}},
            {MeldType.LSEQ, 1, new int[]{1, -2}},
            {MeldType.LSEQ, 1, new int[]{-1, 2, 3}},
            {MeldType.LSEQ, 1, new int[]{1, -2, 3}},
            {MeldType.LSEQ, 1, new int[]{-1, 2, 3, 4}},
            {MeldType.LSEQ, 1, new int[]{1, -2, 3, 4}},
            {MeldType.LSEQ, 1, new int[]{1, 2, -3, 4}},
            {MeldType.LSEQ, 2, new int[]{-1, -2}},
            {MeldType.LSEQ, 2, new int[]{-1, -2, 3}},
            {MeldType.LSEQ, 2, new int[]{-1, -2, 3, 4}},
            {MeldType.LSEQ, 2, new int[]{-1, 2, -3, 4}},
            {MeldType.LSEQ, 2, new int[]{1, -2, -3, 4}},
            {MeldType.LSEQ, 3, new int[]{-1, -2, -3, 4}},
            {MeldType.SET, 0, new int[]{1, 2}},
            {MeldType.SET, 0, new int[]{1, 3}},
            {MeldType.SET, 0, new int[]{2, 3}},
            {MeldType.SET, 0, new int[]{1, 2, 3}},
            {MeldType.SET, 1, new int[]{1, 0}},
            {MeldType.SET, 1, new int[]{2, 0}},
            {MeldType.SET, 1, new int[]{3, 0}},
            {MeldType.SET, 1, new int[]{0, 2, 3}},
            {MeldType.SET, 1, new int[]{1, 0, 3}},
            {MeldType.SET, 2, new int[]{0, 0, 3}},
            {MeldType.SINGLE}
    };
    // Used for aces (slots 49..52); entries flagged true let the ace play low.
    private static final Object[][] FLAGGED_PATTERNS = new Object[][]{
            {MeldType.PSEQ, 3},
            {MeldType.PSEQ, 3, true},
            {MeldType.PSEQ, 4},
            {MeldType.PSEQ, 4, true},
            {MeldType.PSEQ, 5},
            {MeldType.PSEQ, 5, true},
            {MeldType.LSEQ, 1, new int[]{-1, 2}},
            {MeldType.LSEQ, 1, new int[]{-1, 2},true},
            {MeldType.LSEQ, 1, new int[]{1, -2}},
            {MeldType.LSEQ, 1, new int[]{1, -2},true},
            {MeldType.LSEQ, 1, new int[]{-1, 2, 3}},
            {MeldType.LSEQ, 1, new int[]{-1, 2, 3},true},
            {MeldType.LSEQ, 1, new int[]{1, -2, 3}},
            {MeldType.LSEQ, 1, new int[]{1, -2, 3},true},
            {MeldType.LSEQ, 1, new int[]{-1, 2, 3, 4}},
            {MeldType.LSEQ, 1, new int[]{-1, 2, 3, 4},true},
            {MeldType.LSEQ, 1, new int[]{1, -2, 3, 4}},
            {MeldType.LSEQ, 1, new int[]{1, -2, 3, 4},true},
            {MeldType.LSEQ, 1, new int[]{1, 2, -3, 4}},
            {MeldType.LSEQ, 1, new int[]{1, 2, -3, 4},true},
            {MeldType.LSEQ, 2, new int[]{-1, -2}},
            {MeldType.LSEQ, 2, new int[]{-1, -2, 3}},
            {MeldType.LSEQ, 2, new int[]{-1, -2, 3},true},
            {MeldType.LSEQ, 2, new int[]{-1, -2, 3, 4}},
            {MeldType.LSEQ, 2, new int[]{-1, -2, 3, 4},true},
            {MeldType.LSEQ, 2, new int[]{-1, 2, -3, 4}},
            {MeldType.LSEQ, 2, new int[]{-1, 2, -3, 4},true},
            {MeldType.LSEQ, 2, new int[]{1, -2, -3, 4}},
            {MeldType.LSEQ, 2, new int[]{1, -2, -3, 4},true},
            {MeldType.LSEQ, 3, new int[]{-1, -2, -3, 4}},
            {MeldType.LSEQ, 3, new int[]{-1, -2, -3, 4},true},
            {MeldType.SET, 0, new int[]{1, 2}},
            {MeldType.SET, 0, new int[]{1, 3}},
            {MeldType.SET, 0, new int[]{2, 3}},
            {MeldType.SET, 0, new int[]{1, 2, 3}},
            {MeldType.SET, 1, new int[]{1, 0}},
            {MeldType.SET, 1, new int[]{2, 0}},
            {MeldType.SET, 1, new int[]{3, 0}},
            {MeldType.SET, 1, new int[]{0, 2, 3}},
            {MeldType.SET, 1, new int[]{1, 0, 3}},
            {MeldType.SET, 2, new int[]{0, 0, 3}},
            {MeldType.SINGLE}
    };
    /**
     * Indexed by the high nibble (suit) in formatCard; index 4 covers the joker tile codes 78 and
     * 79, whose high nibble is 4.
     */
    private static String[] SUIT_NAMES = new String[]{"♠", "♥", "♦", "♣", "\uD83E\uDD21"};
    /**
     * Counts calls to arrange; it is only printed in debug output.
     */
    private static int testCount = 0;
    /**
     * When true, arrange adds timing, replaces card codes with readable names in place and prints
     * the result.
     */
    private static boolean debug = false;

    /**
     * Returns null if any non-joker card maps to no slot. Otherwise the result holds "melds",
     * "score" (the best deadwood capped at 80) and "canFinish". A joker value of 14 or 15 is
     * treated as 1, so cards whose rank nibble is 1 become the wild cards.
     */
    public static JSONObject arrange(int[] cards, int joker, int round) {
        if (joker == 15 || joker == 14) joker = 1;
        long start = System.currentTimeMillis();
        testCount++;
        GameState data = new GameState(joker, round);
        // Finishing is only considered when the hand holds exactly round + 1 cards, e.g. 14 cards
        // when round is 13.
        data.setAllowFinish(cards.length == round + 1);
        for (int i = 0; i < cards.length; i++) {
            int card = cards[i];
            // Codes 78 and 79 and any card whose rank nibble equals joker are wild: the raw code
            // is kept in jokerTiles, and only the count enters the search.
            if (card == 79 || card == 78 || (card & 0x0F) == joker) {
                data.getJokerTiles().add(Integer.valueOf(card));
                data.setJokerCount(data.getJokerCount() + 1);
            } else {
                int idx = toIndex(card);
                if (idx == -1) return null;
                data.getCounts()[idx]++;
            }
        }
        // Starts at slot 52, the top ace slot; the search leaves its result in data's best hand,
        // leftover and canFinish.
        solveFrom(data, data.getCounts().length - 1);
        JSONObject ret = new JSONObject();
        JSONArray meldArr = new JSONArray();
        ret.put("melds", meldArr);
        // Sequences are emitted before sets, and both pop joker tiles from the end of the best
        // hand's loose-tile list, so this order decides which tile fills which placeholder.
        JSONArray tmpArr = buildMelds(MeldType.PSEQ, data);
        if (!tmpArr.isEmpty()) meldArr.addAll(tmpArr);
        tmpArr = buildMelds(MeldType.LSEQ, data);
        if (!tmpArr.isEmpty()) meldArr.addAll(tmpArr);
        int pureCount = data.getBestHand().countPureSequences();
        // The threshold is two sequences of either kind, or one when round is 10. For example, one
        // pure sequence plus one set in round 13 demotes the set. The set's joker placeholders are
        // not popped here, so those tiles stay loose and appear in the joker meld below.
        if ((round != 10 && pureCount + data.getBestHand().countSequences() < 2) || (round == 10 && pureCount + data.getBestHand().countSequences() < 1)) {
            // Without enough sequences, sets do not count: their real cards become singles
            for (int k = 0; k < ((MeldBucket) data.getBestHand().getBuckets().get(MeldType.SET)).getMelds().size(); k++) {
                Meld meld = (Meld) (((MeldBucket) data.getBestHand().getBuckets().get(MeldType.SET)).getMelds().get(k));
                for (int j = 0; j < Meld.getCards((Meld) ((MeldBucket) data.getBestHand().getBuckets().get(MeldType.SET)).getMelds().get(k)).size(); j++) {
                    if (((Integer) Meld.getCards(meld).get(j)).intValue() >= 0) {
                        Meld.getCards((Meld) ((MeldBucket) data.
                                getBestHand().getBuckets().get(MeldType.SINGLE)).getMelds().get(0)).add((Integer) Meld.getCards(meld).get(j));
                    }
                }
            }
        } else {
            for (Meld meld : (List<Meld>) ((MeldBucket) data.getBestHand().getBuckets().get(MeldType.SET)).getMelds()) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("type", Integer.valueOf(MeldType.SET.getIndex()));
                jsonObject.put("typeDesc", MeldType.SET.getName());
                JSONArray cardArr = new JSONArray();
                jsonObject.put("cards", cardArr);
                for (Integer m : (List<Integer>) Meld.getCards(meld)) {
                    Integer meldCards;
                    // A negative entry is a joker placeholder and takes the last remaining loose
                    // tile.
                    if (m < 0) {
                        meldCards = (Integer) data.getBestHand().getLooseTiles().remove(data.getBestHand().getLooseTiles().size() - 1);
                    } else {
                        meldCards = Integer.valueOf(toCard(m));
                    }
                    // Prepending reverses the stored order, which lists the anchor slot first.
                    cardArr.add(0, meldCards);
                }
                jsonObject.put("score", 0);
                meldArr.add(jsonObject);
            }
        }
        // Jokers not placed in any meld are reported together with score 0; three or more are
        // labelled a sequence, fewer a joker meld.
        if (!data.getBestHand().getLooseTiles().isEmpty()) {
            JSONObject jokerMeld = new JSONObject();
            jokerMeld.put("score", 0);
            JSONArray arr = new JSONArray();
            Iterator it = data.getBestHand().getLooseTiles().iterator();
            while (it.hasNext()) {
                arr.add(Integer.valueOf(((Integer) it.next()).intValue()));
            }
            MeldType looseType = MeldType.JOKER;
            if (arr.size() > 2) {
                looseType = MeldType.LSEQ;
            }
            jokerMeld.put("type", Integer.valueOf(looseType.getIndex()));
            jokerMeld.put("typeDesc", looseType.getName());
            jokerMeld.put("cards", arr);
            meldArr.add(jokerMeld);
        }
        // Sorting by slot orders the singles by rank inside each suit group, since for a fixed
        // suit the slots rise with rank and aces sit last.
        Collections.sort(Meld.getCards((Meld) ((MeldBucket) data.getBestHand().getBuckets().get(MeldType.SINGLE)).getMelds().get(0)));
        // Singles grouped by suit (keys 1..4)
        HashMap singleMap = new HashMap();
        for (int j = 0; j < 4; j++) {
            singleMap.put(Integer.valueOf(j + 1), new ArrayList());
        }
        // (slot - 1) % 4 + 1 is the suit column, e.g. slot 15 goes under key 3.
        for (Integer l : (List<Integer>) Meld.getCards((Meld) ((MeldBucket) data.getBestHand().getBuckets().get(MeldType.SINGLE)).getMelds().get(0)))
            ((List) singleMap.get((l.intValue() - 1) % 4 + 1)).add(l);
        JSONObject lastMeld = new JSONObject();
        lastMeld.put("type", Integer.valueOf(MeldType.SINGLE.getIndex()));
        lastMeld.put("typeDesc", MeldType.SINGLE.getName());
        JSONArray lastCards = new JSONArray();
        int lastScore = 0;
        // While under the limit, a suit group of two or more cards becomes its own invalid meld
        // and a lone card joins the shared single meld. The pending single meld counts toward
        // meldLimit once it holds a card.
        for (List cs : (Collection<List>) singleMap.values()) {
            if (cs.isEmpty()) {
                continue;
            }
            // E.g. with 3 melds already and one pending single card, 3 + 1 < 5 still allows
            // another meld.
            if (meldArr.size() + (!lastCards.isEmpty() ? 1 : 0) < meldLimit) {
                if (cs.size() > 1) {
                    JSONObject invalidMeld = new JSONObject();
                    invalidMeld.put("type", Integer.valueOf(MeldType.INVALID.getIndex()));
                    invalidMeld.put("typeDesc", MeldType.INVALID.getName());
                    JSONArray invalidCards = new JSONArray();
                    int invalidScore = 0;
                    for (Integer idx : (List<Integer>) cs) {
                        invalidScore += points(idx);
                        invalidCards.add(Integer.valueOf(toCard(idx)));
                    }
                    invalidMeld.put("cards", invalidCards);
                    invalidMeld.put("score", Integer.valueOf(invalidScore));
                    meldArr.add(invalidMeld);
                } else {
                    lastScore += points(((Integer) cs.get(0)).intValue());
                    lastCards.add(Integer.valueOf(toCard(((Integer) cs.get(0)).intValue())));
                }
            } else if (lastCards.isEmpty()) {
                // Meld limit reached: append these cards to the last meld
                JSONObject tailMeld = meldArr.getJSONObject(meldArr.size() - 1);
                // The meld being extended is relabelled invalid and its score is raised by the
                // added cards' points.
                JSONArray tailCards = tailMeld.getJSONArray("cards");
                int tailScore = tailMeld.getIntValue("score");
                for (Integer idx : (List<Integer>) cs) {
                    tailCards.add(Integer.valueOf(toCard(idx)));
                    tailScore += points(idx);
                }
                tailMeld.put("cards", tailCards);
                tailMeld.put("score", Integer.valueOf(tailScore));
                tailMeld.put("type", Integer.valueOf(MeldType.INVALID.getIndex()));
                tailMeld.put("typeDesc", MeldType.INVALID.getName());
            } else {
                // With single cards already pending, the whole group joins the single meld instead
                // of opening another meld.
                for (Integer idx : (List<Integer>) cs) {
                    lastScore += points(idx);
                    lastCards.add(Integer.valueOf(toCard(idx)));
                }
            }
        }
        lastMeld.put("score", Integer.valueOf(lastScore));
        lastMeld.put("cards", lastCards);
        if (!lastCards.isEmpty()) meldArr.add(lastMeld);
        // Orders melds by type index (pure sequence first, single last) and, within one type, by
        // ascending score.
        Collections.sort(meldArr, new Comparator() {
            public int compare(Object jsonObject1, Object jsonObject2) {
                JSONObject j1 = (JSONObject) jsonObject1;
                JSONObject j2 = (JSONObject) jsonObject2;
                int type1 = j1.getInteger("type").intValue();
                int type2 = j2.getInteger("type").intValue();
                if (type1 == type2) {
                    return j1.getInteger("score").intValue() - j2.getInteger("score").intValue();
                }
                return type1 - type2;
            }
        });
        // leftover is the deadwood of the stored best hand as set by recordBest or tryFinish.
        ret.put("score", Integer.valueOf(Math.min(80, data.getLeftover())));
        ret.put("canFinish", Boolean.valueOf(data.getCanFinish()));
        // Card codes in every meld are overwritten with formatted names, so debug output differs
        // in shape from normal output.
        if (debug) {
            ret.put("time", Long.valueOf(System.currentTimeMillis() - start));
            for (int n = 0; n < meldArr.size(); n++) {
                JSONArray cardsArr = meldArr.getJSONObject(n).getJSONArray("cards");
                for (int o = 0; o < cardsArr.size(); o++) {
                    cardsArr.set(o, formatCard(cardsArr.getIntValue(o), joker));
                }
            }
            JSONArray cardNames = new JSONArray();
            for (int i = 0; i < cards.length; i++) {
                cardNames.add(formatCard(cards[i], joker));
            }
            ret.put("cards", cardNames);
            ret.put("joker", Integer.valueOf(joker));
            printResult(ret);
        }
        return ret;
    }

    /**
     * Converts the best hand's melds of one type (called for PSEQ and LSEQ) to JSON. Stored card
     * lists run from the anchor slot downward, so each card is normally prepended to get ascending
     * order: [41, 37, 33] comes out as slots 33, 37, 41. The score sums real-card points only for
     * sequences with jokers when the hand has no pure sequence; otherwise it is 0.
     */
    private static JSONArray buildMelds(MeldType type, GameState data) {
        JSONArray arr = new JSONArray();
        List<Meld> melds = ((MeldBucket) data.getBestHand().getBuckets().get(type)).getMelds();
        for (Meld meld : melds) {
            JSONArray cardArr = new JSONArray();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", Integer.valueOf(type.getIndex()));
            jsonObject.put("typeDesc", type.getName());
            jsonObject.put("cards", cardArr);
            List cards = Meld.getCards(meld);
            int insert = 0, score = 0;
            // Cards are prepended unless the meld starts with a high ace
            if (Math.abs(((Integer) cards.get(0)).intValue()) >= 49 && Math.abs(((Integer) cards.get(0)).intValue()) - Math.abs(((Integer) cards.get(1)).intValue()) > 4) {
                insert = -1;
            }
            Iterator it = cards.iterator();
            while (it.hasNext()) {
                int card = ((Integer) it.next()).intValue();
                Integer meldCard;
                if (card < 0) {
                    // Same placeholder rule as for sets: the last loose tile fills it.
                    meldCard = (Integer) data.getBestHand().getLooseTiles().remove(data.getBestHand().getLooseTiles().size() - 1);
                } else {
                    if (type == MeldType.LSEQ && data.getBestHand().countPureSequences() < 1) {
                        score += points(card);
                    }
                    meldCard = Integer.valueOf(toCard(card));
                }
                if (insert != -1) {
                    cardArr.add(insert, meldCard);
                } else {
                    cardArr.add(meldCard);
                }
            }
            jsonObject.put("score", Integer.valueOf(score));
            arr.add(jsonObject);
        }
        return arr;
    }

    /**
     * Stops at once after a zero-deadwood hand or a finishing hand has been found. Below slot 1
     * every card has been placed, so the arrangement is scored; slot 0 is never filled because
     * toIndex starts at 1.
     */
    private static void solveFrom(GameState data, int idx) {
        if (data.getLeftover() == 0) return;
        if (data.getCanFinish()) return;
        if (idx < 1) {
            recordBest(data);
            return;
        }
        search(data, idx, 0);
    }

    /**
     * Places the cards still counted at slot idx. Each pattern builds a meld whose other cards sit
     * at lower slots, so every slot above idx is already empty. After a success the same slot is
     * searched again from the same row, so a slot holding two copies tries each unordered pair of
     * rows once. undoMeld then removes exactly the meld just added, restoring counts before the
     * next row.
     */
    private static void search(GameState data, int idx, int start) {
        int i;
        if (data.getCounts()[idx] == 0) {
            solveFrom(data, idx - 1);
            return;
        }
        Object[][] patterns = PATTERNS;
        // Ace slots 49..52 also try each sequence row with the ace as the low end of the run.
        if (idx > 48) {
            patterns = FLAGGED_PATTERNS;
        }
        for (i = start; i < patterns.length; i++) {
            if (applyPattern(data, idx, patterns[i])) {
                search(data, idx, i);
                undoMeld(data, (MeldType) patterns[i][0]);
            }
        }
    }

    /**
     * Each helper either changes nothing and returns false, or adds one meld and deducts its
     * cards. SINGLE always succeeds by moving one card from slot idx into the shared single list.
     */
    private static boolean applyPattern(GameState data, int idx, Object[] pattern) {
        MeldType type = (MeldType) pattern[0];
        if (type == MeldType.PSEQ) {
            return tryPureSequence(data, idx, pattern);
        }
        if (type == MeldType.LSEQ) {
            return trySequence(data, idx, pattern);
        }
        if (type == MeldType.SET) {
            return trySet(data, idx, pattern);
        }
        if (type == MeldType.SINGLE) {
            data.getCounts()[idx] = data.getCounts()[idx] - 1;
            Meld.getCards((Meld) ((MeldBucket) data.getBuckets().get(MeldType.SINGLE)).getMelds().get(0)).add(Integer.valueOf(idx));
            return true;
        }
        return false;
    }

    private static boolean tryPureSequence(GameState data, int idx, Object[] pattern) {
        // Rank 2..14 from the slot, e.g. slot 15 gives (15 - 3) / 4 + 2 = 5, and slots 49..52 give
        // 14.
        int rank = ((idx - ((((idx - 1) % 4) + 1))) / 4) + 2;
        int length = ((Integer) pattern[1]).intValue();
        // Rejects runs that would pass below rank 2: rank 4 with length 3 passes (4, 3, 2), while
        // rank 3 with length 3 gives 0 and fails.
        if (rank - length < 1) return false;
        boolean descend = false;
        if (pattern.length >= 3 && (pattern[2] instanceof Boolean)) {
            descend = (Boolean) pattern[2];
        }
        List<Integer> needed = new ArrayList();
        needed.add(Integer.valueOf(idx));
        for (int i = 1; i < length; i++) {
            // Normal runs step 4 slots (one rank) down. With descend, the steps reach the same
            // suit's low cards: for slot 49, i = 1 gives 49 - 48 = 1 (a two) and i = 2 gives 5 (a
            // three).
            int tmpIdx = idx - (descend ? (13 - i) * 4 : i * 4);
            if (tmpIdx < 0 || data.getCounts()[tmpIdx] <= 0) return false;
            needed.add(Integer.valueOf(tmpIdx));
        }
        Meld meld = new Meld(needed);
        ((MeldBucket) data.getBuckets().get(MeldType.PSEQ)).getMelds().add(meld);
        for (int num : needed) {
            data.getCounts()[num] = data.getCounts()[num] - 1;
        }
        return true;
    }

    /**
     * Builds a sequence that uses `length` jokers. Each offset k targets slot idx - |k| * 4, or
     * idx - (13 - |k|) * 4 with descend. A positive k needs a real card at that slot; a
     * non-positive k records a joker as the negated slot it represents. Only the local joker tally
     * limits the jokers used.
     */
    private static boolean trySequence(GameState data, int idx, Object[] pattern) {
        int length = ((Integer) pattern[1]).intValue();
        if (data.getJokerCount() < length) return false;
        int[] suitPattern = (int[]) pattern[2];
        List needed = new ArrayList();
        needed.add(Integer.valueOf(idx));
        int remainingJokers = data.getJokerCount();
        boolean descend = false;
        if (pattern.length >= 4 && (pattern[3] instanceof Boolean)) {
            descend = (Boolean) pattern[3];
        }
        for (int i = 0; i < suitPattern.length; i++) {
            int tmpIdx = idx - (descend ? (13 - Math.abs(suitPattern[i])) * 4 : Math.abs(suitPattern[i]) * 4);
            if (suitPattern[i] <= 0) {
                if (remainingJokers < 1) return false;
                // A joker slot at or below 0 is moved. For a rank-two anchor it moves up (i + 1)
                // ranks; with one joker it goes to idx + 44, which for anchors 5..8 is the ace
                // slot of the same suit; otherwise it goes one rank above idx. E.g. anchor 6 with
                // {1, -2} turns -2 into 50.
                if (tmpIdx <= 0) {
                    if (idx <= 4) {
                        tmpIdx = ((i + 1) * 4) + idx;
                    } else if (length == 1) {
                        tmpIdx = idx + 44;
                    } else {
                        tmpIdx = idx + 4;
                    }
                }
                needed.add(Integer.valueOf(-tmpIdx));
                remainingJokers--;
            } else if (tmpIdx < 0 || data.getCounts()[tmpIdx] <= 0) {
                return false;
            } else {
                needed.add(Integer.valueOf(tmpIdx));
            }
        }
        // Counts and jokerCount change only after every position has passed, so a rejected row
        // leaves state untouched.
        Meld meld = new Meld(needed);
        ((MeldBucket) data.getBuckets().get(MeldType.LSEQ)).getMelds().add(meld);
        Iterator it = needed.iterator();
        while (it.hasNext()) {
            int num = ((Integer) it.next()).intValue();
            if (num >= 0) {
                data.getCounts()[num] = data.getCounts()[num] - 1;
            } else {
                data.setJokerCount(data.getJokerCount() - 1);
            }
        }
        return true;
    }

    /**
     * Builds a set around slot idx. A positive offset names another suit of the same rank at idx -
     * offset, and a zero adds a joker stored as -idx. E.g. slot 15 with {1, 0} uses slot 14 plus
     * one joker and is stored as [15, 14, -15].
     */
    private static boolean trySet(GameState data, int idx, Object[] pattern) {
        int length = ((Integer) pattern[1]).intValue();
        if (data.getJokerCount() < length) return false;
        int[] suitPattern = (int[]) pattern[2];
        List needed = new ArrayList();
        needed.add(Integer.valueOf(idx));
        int remainingJokers = data.getJokerCount();
        for (int i = 0; i < suitPattern.length; i++) {
            int num = suitPattern[i];
            if (num == 0) {
                if (remainingJokers < 1) return false;
                needed.add(Integer.valueOf(-idx));
                remainingJokers--;
            } else {
                int tmpIdx = idx - num;
                int currRank = ((idx - ((((idx - 1) % 4) + 1))) / 4) + 2;
                int tmpRank = ((tmpIdx - ((((tmpIdx - 1) % 4) + 1))) / 4) + 2;
                // Keeps offsets from crossing into the rank below: slot 13 (rank 5) minus 1 is
                // slot 12, rank 4, so the row is rejected.
                if (tmpRank != currRank) return false;
                if (tmpIdx < 0 || data.getCounts()[tmpIdx] <= 0) return false;
                needed.add(Integer.valueOf(tmpIdx));
            }
        }
        Meld meld = new Meld(needed);
        ((MeldBucket) data.getBuckets().get(MeldType.SET)).getMelds().add(meld);
        Iterator it = needed.iterator();
        while (it.hasNext()) {
            int i = ((Integer) it.next()).intValue();
            if (i >= 0) {
                data.getCounts()[i] = data.getCounts()[i] - 1;
            } else {
                data.setJokerCount(data.getJokerCount() - 1);
            }
        }
        return true;
    }

    /**
     * Reverses the latest applyPattern of this type. For SINGLE it returns the last single card to
     * its slot; for the others it removes the bucket's last meld and restores its real cards and
     * jokers. This is only correct while calls nest as in search.
     */
    private static void undoMeld(GameState data, MeldType type) {
        MeldBucket bucket = (MeldBucket) data.getBuckets().get(type);
        int i;
        if (type == MeldType.SINGLE) {
            List cards = Meld.getCards((Meld) bucket.getMelds().get(0));
            i = ((Integer) cards.remove(cards.size() - 1)).intValue();
            data.getCounts()[i] = data.getCounts()[i] + 1;
            return;
        }
        List cards = Meld.getCards((Meld) bucket.getMelds().remove(bucket.getMelds().size() - 1));
        for (int i2 = 0; i2 < cards.size(); i2++) {
            i = ((Integer) cards.get(i2)).intValue();
            if (i >= 0) {
                data.getCounts()[i] = data.getCounts()[i] + 1;
            } else {
                data.setJokerCount(data.getJokerCount() + 1);
            }
        }
    }

    /**
     * Scores a complete arrangement. A hand without pure sequences is dropped when the stored best
     * has some. Otherwise lower deadwood wins; on equal deadwood the tie goes to more pure
     * sequences, then more sequences, then more sets, then fewer singles. The very first hand is
     * stored unless tryFinish returned true, since leftover starts at -1 and no deadwood could be
     * lower.
     */
    private static void recordBest(GameState data) {
        Hand hand = buildHand(data);
        if (data.getBestHand() != null) {
            if (hand.countPureSequences() == 0 &&
                    data.getBestHand().countPureSequences() > hand.countPureSequences()) {
                return;
            }
            hand = computeDeadwood(hand, data.getRound());
            // When tryFinish returns true the hand is already stored, and the next solveFrom call
            // stops the search.
            if (!tryFinish(data, hand)) {
                if (hand.getDeadwood() < data.getLeftover()) {
                    data.setLeftover(hand.getDeadwood());
                    data.setBestHand(hand);
                    return;
                } else if (hand.getDeadwood() != data.getLeftover()) {
                    return;
                } else {
                    int hasPSeq = hand.countPureSequences();
                    int bestPseq = data.getBestHand().countPureSequences();
                    if (hasPSeq > bestPseq) {
                        data.setLeftover(hand.getDeadwood());
                        data.setBestHand(hand);
                        return;
                    } else if (hasPSeq != bestPseq) {
                        return;
                    } else {
                        int hasSeq = hand.countSequences();
                        int bestSeq = data.getBestHand().countSequences();
                        if (hasSeq > bestSeq) {
                            data.setLeftover(hand.getDeadwood());
                            data.setBestHand(hand);
                            return;
                        } else if (hasSeq != bestSeq) {
                            return;
                        } else {
                            int hasSets = hand.countSets();
                            int bestSets = data.getBestHand().countSets();
                            if (hasSets > bestSets) {
                                data.setLeftover(hand.getDeadwood());
                                data.setBestHand(hand);
                                return;
                            } else if (hasSets != bestSets) {
                                return;
                            } else {
                                if (hand.countSingles() < data.getBestHand().countSingles()) {
                                    data.setBestHand(hand);
                                    data.setLeftover(hand.getDeadwood());
                                    return;
                                }
                                return;
                            }
                        }
                    }
                }
            } else {
                return;
            }
        }
        hand = computeDeadwood(hand, data.getRound());
        if (!tryFinish(data, hand)) {
            data.setBestHand(hand);
            data.setLeftover(hand.getDeadwood());
        }
    }

    /**
     * Acts only when finishing is allowed. A hand with no singles and no deadwood is stored and
     * true is returned. A hand whose only single is worth exactly the deadwood, e.g. one seven and
     * deadwood 7, is also stored with canFinish set, but false is returned, so recordBest carries
     * on with it as the current best.
     */
    private static boolean tryFinish(GameState data, Hand hand) {
        if (data.getAllowFinish()) {
            int singles = hand.countSingles();
            int deadwood = hand.getDeadwood();
            if (singles == 0 && deadwood == 0) {
                data.setCanFinish(true);
                data.setBestHand(hand);
                data.setLeftover(deadwood);
                return true;
            } else if (singles == 1 && points(((Integer) Meld.getCards((Meld) ((MeldBucket) hand.getBuckets().get(MeldType.SINGLE)).getMelds().get(0)).get(0)).intValue()) == deadwood) {
                data.setCanFinish(true);
                data.setBestHand(hand);
                data.setLeftover(deadwood);
            }
        }
        return false;
    }

    /**
     * Sums the points of real cards that do not count. With a pure sequence, only singles count,
     * plus sets when round is 13 and there are fewer than two sequences in all. Without a pure
     * sequence, jokered sequences, sets and singles all count. E.g. a jokered run with a 5 and a 6
     * plus a single king gives 5 + 6 + 10 = 21. Pure sequences never count.
     */
    private static Hand computeDeadwood(Hand hand, int round) {
        int deadwood;
        if (hand.countPureSequences() > 0) {
            if (round == 13 && hand.countPureSequences() + hand.countSequences() < 2) {
                deadwood = sumPoints(hand.getBuckets(), MeldType.SET);
                deadwood += sumPoints(hand.getBuckets(), MeldType.SINGLE);
            } else {
                deadwood = sumPoints(hand.getBuckets(), MeldType.SINGLE);
            }
        } else {
            deadwood = sumPoints(hand.getBuckets(), MeldType.LSEQ);
            deadwood += sumPoints(hand.getBuckets(), MeldType.SET);
            deadwood += sumPoints(hand.getBuckets(), MeldType.SINGLE);
        }
        hand.setDeadwood(deadwood);
        return hand;
    }

    private static void printResult(JSONObject result) {
        try {
            System.out.println("*******************Test Time:" + testCount + " *********************");
            JSONArray cards = result.getJSONArray("cards");
            System.out.println("cards: " + cards.toString());
            System.out.println("\uD83E\uDD21: " + result.get("joker"));
            JSONArray melds = result.getJSONArray("melds");
            for (int i = 0; i < melds.size(); i++) {
                System.out.println("melds" + (i + 1) + ": " + melds.get(i).toString());
            }
            System.out.println("score: " + result.get("score"));
            System.out.println("canFinish: " + result.get("canFinish"));
            System.out.println("");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Joker placeholders (negative entries) add nothing.
     */
    private static int sumPoints(HashMap buckets, MeldType type) {
        int deadwood = 0;
        List<Meld> melds = ((MeldBucket) buckets.get(type)).getMelds();
        for (int i = 0; i < melds.size(); i++) {
            for (int j = 0; j < Meld.getCards((Meld) melds.get(i)).size(); j++) {
                if (((Integer) Meld.getCards((Meld) melds.get(i)).get(j)).intValue() >= 0) {
                    deadwood += points(((Integer) Meld.getCards((Meld) melds.get(i)).get(j)).intValue());
                }
            }
        }
        return deadwood;
    }

    /**
     * Copies every meld's card list so that later backtracking cannot alter the stored hand, and
     * merges the singles into the copy's single meld. Loose tiles start as all joker tiles and
     * shrink as jokered sequences are upgraded below.
     */
    private static Hand buildHand(GameState data) {
        List<Integer> looseTiles = new ArrayList();
        looseTiles.addAll(data.getJokerTiles());
        HashMap buckets = new HashMap();
        for (Map.Entry entry : (Set<Map.Entry>) data.getBuckets().entrySet()) {
            MeldBucket cur = (MeldBucket) entry.getValue();
            MeldBucket mb = new MeldBucket((MeldType) entry.getKey());
            Iterator it2 = cur.getMelds().iterator();
            while (it2.hasNext()) {
                Meld m = (Meld) it2.next();
                if (entry.getKey() == MeldType.SINGLE) {
                    Meld.getCards((Meld) mb.getMelds().get(0)).addAll(Meld.getCards(m));
                } else {
                    List cards = new ArrayList();
                    cards.addAll(Meld.getCards(m));
                    mb.getMelds().add(new Meld(cards));
                }
            }
            buckets.put((MeldType) entry.getKey(), mb);
        }
        Hand hand = new Hand(looseTiles, buckets);
        if (((MeldBucket) buckets.get(MeldType.LSEQ)).getMelds().isEmpty()) {
            return hand;
        }
        // A sequence with a single joker becomes pure if a joker tile is the card it stands for
        List<Meld> melds = ((MeldBucket) buckets.get(MeldType.LSEQ)).getMelds();
        // Runs backward because upgraded melds are removed from this list.
        for (int i = melds.size() - 1; i >= 0; i--) {
            Meld meld = (Meld) melds.get(i);
            List<Integer> captures = new ArrayList();
            List<Integer> raw = new ArrayList();
            int captureCount = 0;
            for (int v = 0; v < Meld.getCards(meld).size(); v++) {
                int tmp = ((Integer) Meld.getCards(meld).get(v)).intValue();
                if (tmp < 0) {
                    captureCount++;
                    captures.add(Integer.valueOf(tmp));
                    if (v == Meld.getCards(meld).size() - 1) {
                        // When the joker is the last entry, the slot one rank above the anchor is
                        // also a candidate, e.g. meld [10, 6, -2] gives candidates 2 and 14.
                        captures.add(Integer.valueOf(-(4 + ((Integer) Meld.getCards(meld).get(0)).intValue())));
                    }
                } else {
                    raw.add(Integer.valueOf(tmp));
                }
            }
            // Only a sequence with exactly one joker can become pure.
            if (captureCount == 1) {
                boolean capture = false;
                for (int c = 0; c < captures.size(); c++) {
                    for (int idx = 0; idx < looseTiles.size(); idx++) {
                        // toIndex gives -1 for codes 78 and 79, which no candidate equals, so only
                        // ordinary cards acting as jokers can be captured.
                        int num = toIndex(((Integer) looseTiles.get(idx)).intValue());
                        if (num == Math.abs(((Integer) captures.get(c)).intValue())) {
                            looseTiles.remove(idx);
                            // A match on the above-anchor candidate goes in front, e.g. [14, 10,
                            // 6]; a match on the placeholder slot goes at the end, e.g. [10, 6,
                            // 2].
                            if (c == 1) {
                                raw.add(0, Integer.valueOf(num));
                            } else {
                                raw.add(Integer.valueOf(num));
                            }
                            capture = true;
                            break;
                        }
                    }
                    if (capture) break;
                }
                if (capture) {
                    melds.remove(meld);
                    ((MeldBucket) buckets.get(MeldType.PSEQ)).getMelds().add(new Meld(raw));
                }
            }
        }
        return hand;
    }

    // Maps a card (suit in the high nibble, rank in the low nibble) to a slot 1..52; aces take 49..52
    private static int toIndex(int card) {
        // Suit column is the high nibble + 1, and slots run four per rank from the twos upward.
        // E.g. card 0x25: suit 3, rank 5, so (5 - 2) * 4 + 3 = 15; card 0x01 maps to 49.
        int suit = (card >> 4) + 1;
        int r = card & 0x0F;
        if (r <= 0 || r >= 14 || suit > 4) return -1;
        if (r == 1) {
            return 49 + suit - 1;
        }
        return ((r - 2) * 4) + suit;
    }

    /**
     * Inverse of toIndex: slot 15 gives suit 2 and rank 5, so 0x25; slots 49..52 have rank 14,
     * which is written back as rank nibble 1.
     */
    private static int toCard(int idx) {
        int suit = ((idx - 1) % 4);
        int rank = ((idx - (suit + 1)) / 4) + 2;
        return (suit << 4) | (rank == 14 ? 1 : rank);
    }

    /**
     * ceil(slot / 4) + 1 equals the rank for slots 1..48, capped at 10, so jacks, queens, kings
     * and aces (slots 49..52) all score 10; e.g. slot 15 gives ceil(3.75) + 1 = 5.
     */
    private static int points(int idx) {
        int val = ((int) Math.ceil(((double) idx) / 4.0d)) + 1;
        return val > 10 ? 10 : val;
    }

    /**
     * A negative code is shifted up by 256 before being split into suit (high nibble) and rank
     * (low nibble). A star suffix marks a wild card: its rank equals joker, or it has rank 14 when
     * joker is 1.
     */
    public static String formatCard(int card, int joker) {
        if (card < 0) card += 256;
        int s = card / 16;
        int r = card % 16;
        String star = "";
        if (r == joker || (joker == 1 && r == 14)) {
            star = "(☆)";
        }
        return SUIT_NAMES[s] + "(" + RANK_NAMES[r] + ")" + star;
    }

    /**
     * The index becomes the output "type" value and drives the meld sort order; the name becomes
     * "typeDesc".
     */
    enum MeldType {
        PSEQ("Pure Sequence", 1),
        LSEQ("Sequence", 2),
        SET("Set", 3),
        JOKER("Joker", 4),
        INVALID("Invalid", 5),
        SINGLE("Single", 6);

        private String name;
        private int index;

        private MeldType(String name, int index) {
            this.name = name;
            this.index = index;
        }

        public int getIndex() {
            return this.index;
        }

        public String getName() {
            return this.name;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    /**
     * Holds all melds of one type. The SINGLE bucket is created with one empty meld that collects
     * every single card, and code throughout reads it at position 0.
     */
    private static class MeldBucket {
        private MeldType type;
        private List melds;

        public MeldBucket(MeldType type) {
            this.type = type;
            this.melds = new ArrayList();
            if (type == MeldType.SINGLE) this.melds.add(new Meld(new ArrayList()));
        }

        List getMelds() {
            return this.melds;
        }
    }

    /**
     * Mutable state for one arrange call: counts are slot tallies (slot 0 stays 0), buckets hold
     * the melds on the current search path, jokerCount holds the jokers still unused on that path,
     * and bestHand, leftover and canFinish hold the best result so far.
     */
    private static class GameState {
        private Hand bestHand;
        private int[] counts;
        private boolean allowFinish;
        private int joker;
        private List jokerTiles;
        private int depth;
        private int round;
        private int jokerCount;
        /**
         * Starts at -1 so that solveFrom's zero check cannot stop the search before any hand is
         * scored.
         */
        private int leftover;
        private boolean canFinish;
        private HashMap buckets;

        public GameState(int joker, int round) {
            this.counts = new int[53];
            this.leftover = -1;
            this.joker = joker;
            this.jokerCount = 0;
            this.jokerTiles = new ArrayList();
            this.round = round;
            this.depth = 0;
            this.buckets = new HashMap();
            for (MeldType type : MeldType.values()) {
                this.buckets.put(type, new MeldBucket(type));
            }
        }

        int[] getCounts() {
            return this.counts;
        }

        int getRound() {
            return this.round;
        }

        Hand getBestHand() {
            return this.bestHand;
        }

        boolean getAllowFinish() {
            return this.allowFinish;
        }

        int getLeftover() {
            return this.leftover;
        }

        boolean getCanFinish() {
            return this.canFinish;
        }

        int getJokerCount() {
            return this.jokerCount;
        }

        List getJokerTiles() {
            return this.jokerTiles;
        }

        HashMap getBuckets() {
            return this.buckets;
        }

        void setBestHand(Hand bestHand) {
            this.bestHand = bestHand;
        }

        void setCanFinish(boolean canFinish) {
            this.canFinish = canFinish;
        }

        void setAllowFinish(boolean allowFinish) {
            this.allowFinish = allowFinish;
        }

        void setLeftover(int leftover) {
            this.leftover = leftover;
        }

        void setJokerCount(int jokerCount) {
            this.jokerCount = jokerCount;
        }
    }

    /**
     * Non-negative entries are slots of real cards and negative entries are joker placeholders;
     * outside the single meld, the first entry is the anchor slot the meld was built from.
     */
    private static class Meld {
        private List cards;

        public Meld(List cards) {
            this.cards = cards;
        }

        static List getCards(Meld meld) {
            return meld.cards;
        }
    }

    /**
     * An arrangement copied by buildHand: its own meld buckets, the joker tiles left after
     * capture, and a deadwood that stays -1 until computeDeadwood sets it.
     */
    private static class Hand {
        private List looseTiles;
        private HashMap buckets;
        private int deadwood;

        public Hand(List looseTiles, HashMap buckets) {
            this.deadwood = -1;
            this.looseTiles = looseTiles;
            this.buckets = buckets;
        }

        HashMap getBuckets() {
            return this.buckets;
        }

        List getLooseTiles() {
            return this.looseTiles;
        }

        int getDeadwood() {
            return this.deadwood;
        }

        void setDeadwood(int deadwood) {
            this.deadwood = deadwood;
        }

        public int countPureSequences() {
            return ((MeldBucket) this.buckets.get(MeldType.PSEQ)).getMelds().size();
        }

        public int countSequences() {
            return ((MeldBucket) this.buckets.get(MeldType.LSEQ)).getMelds().size();
        }

        public int countSets() {
            return ((MeldBucket) this.buckets.get(MeldType.SET)).getMelds().size();
        }

        public int countSingles() {
            return Meld.getCards((Meld) ((MeldBucket) this.buckets.get(MeldType.SINGLE)).getMelds().get(0)).size();
        }
    }
}
