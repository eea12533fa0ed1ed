/*
 * Sorts card hands off the calling thread and reports each result as a CARDS_SORT_RESULT event
 * through AppUtils.sendEventToLua. Each tag gets one CardSorter with its own single-thread
 * executor, so requests under a tag run in arrival order. Results are cached per exact handCards
 * array text. MeldSolver.arrange does the arranging, and clearAll drops every sorter, its cache
 * and its thread.
 */
package app.support;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zalrinex.rmpcs.debug.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CardSorter {

    /**
     * Maps tag to its sorter; sort creates entries lazily and clearAll empties it.
     */
    private static ConcurrentHashMap<String, CardSorter> instances = new ConcurrentHashMap<>();
    private String tag;
    /**
     * Keyed by the JSON text of handCards alone, so the same cards in another order are a separate
     * entry, and a cached hand is reused whatever joker and cardsNum are. Only clearAll removes
     * entries.
     */
    private HashMap<String, JSONObject> results;
    private ArrayList<String> pending;
    private ExecutorService executor;

    public CardSorter(String tag) {
        this.tag = tag;
        this.results = new HashMap<>();
        this.pending = new ArrayList<>();
        this.executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Each executor is shut down after clearing, so already queued sorts still run against the
     * emptied maps. A later sort for the same tag builds a fresh sorter.
     */
    public static void clearAll() {
        for (CardSorter sorter : instances.values()) {
            synchronized (sorter) {
                sorter.results.clear();
                sorter.pending.clear();
            }
            sorter.executor.shutdown();
        }
        instances.clear();
    }

    private void submitSort(final String data) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                synchronized (CardSorter.this) {
                    String key = null;
                    try {
                        JSONObject parsed = JSON.parseObject(data);

                        JSONArray handCards = parsed.getJSONArray("handCards");

                        key = handCards.toString();

                        // check if already being sorted
                        if (pending.contains(key)) {
                            return;
                        }

                        pending.add(key);

                        // check cache
                        JSONObject cached = results.get(key);
                        if (cached == null) {
                            int[] cards = new int[handCards.size()];

                            for (int i = 0; i < handCards.size(); i++) {
                                cards[i] = handCards.getIntValue(i);
                            }

                            int cardsNum = parsed.getIntValue("cardsNum");
                            int joker = parsed.getIntValue("joker");

                            JSONObject result = sortCards(cards, joker, cardsNum);

                            JSONObject wrapper = new JSONObject();

                            // A null result is not cached, and the event carries only the tag, so
                            // an unsortable hand still gets a reply.
                            if (result != null) {
                                result.put("tag", tag);
                                result.put("handCards", handCards);
                                results.put(key, result);
                            } else {
                                wrapper.put("tag", tag);
                                result = wrapper;
                            }
                            pending.remove(key);

                            AppUtils.sendEventToLua("CARDS_SORT_RESULT", result.toJSONString());
                        } else {
                            // Cache hits skip MeldSolver and resend the stored object, which
                            // already holds handCards.
                            cached.put("tag", tag);
                            AppUtils.sendEventToLua("CARDS_SORT_RESULT", cached.toJSONString());
                            pending.remove(key);
                        }
                    } catch (Exception e) {
                        // On any failure the exception is reported and no CARDS_SORT_RESULT event
                        // is sent; the hand is no longer pending.
                        FirebaseCrashlytics.getInstance().recordException(e);
                        pending.remove(key);
                    }
                }
            }
        });
    }

    /**
     * Creates a sorter the first time a tag is seen. data must be JSON with a handCards int array;
     * missing cardsNum or joker read as 0.
     */
    public static void sort(String tag, String data) {
        CardSorter sorter = instances.get(tag);

        if (sorter == null) {
            sorter = new CardSorter(tag);
            instances.put(tag, sorter);
        }

        sorter.submitSort(data);
    }

    private JSONObject sortCards(int[] cards, int joker, int cardsNum) {
        return MeldSolver.arrange(cards, joker, cardsNum);
    }
}
