/*
 * Drives MarketDataManager through doUpdate with hand-written JSON messages. It checks three
 * things: the listener events, the requests it sends or cancels through the session, and what it
 * publishes. setUp builds a cache whose session records sendRequest and cancelAllRequests calls in
 * mSent instead of sending them. The cache asks for order books and trade history. feed wraps the
 * given fields in a message with updateId 1 and applies it straight away. Assertions then read the
 * asset and pair sets, the books, the trades and the queued updates.
 */
package pro.ralbevio.spot.marketdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static pro.ralbevio.spot.marketdata.OrderBookBuilderTest.book;
import static pro.ralbevio.spot.marketdata.TradeListBuilderTest.ids;

import io.bitzmart.jsonrpc.JSONRPCClient;
import io.bitzmart.os.Looper;
import io.bitzmart.trading.EntitySet;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import pro.ralbevio.spot.marketdata.rpc.MarketData;

class MarketDataManagerTest {
    /**
     * Asset ids 1 to 3. The pair ids are 1 for BTC-USDT and 2 for ETH-USDT, which removedPairs
     * refers to later.
     */
    static final String ASSETS = "\"addedAssets\":[{\"i\":1,\"s\":\"BTC\"},{\"i\":2,\"s\":\"USDT\"},{\"i\":3,\"s\":\"ETH\"}]";
    static final String BTC_USDT = pair(1, "BTC");
    static final String ETH_USDT = pair(2, "ETH");

    static String pair(int id, String base) {
        return "{\"id\":" + id + ",\"symbol\":\"" + base + "-USDT\",\"base\":\"" + base
                + "\",\"quote\":\"USDT\",\"baseScale\":4,\"quoteScale\":2,\"quoteIncrement\":\"0.01\"}";
    }

    /** What the manager asks of the session, and what its listener hears. */
    final List<String> mSent = new ArrayList<>();
    /**
     * "+" or "-" followed by a symbol for each addition or removal, and "update" for each
     * onUpdate.
     */
    final List<String> mEvents = new ArrayList<>();
    MarketDataManager mManager;

    @BeforeEach
    void setUp() {
        // The session and its RPC client post to the Looper of the thread that makes them; it never
        // loops here, so nothing goes out.
        Looper.prepare();
        // Because of this requirement, each added pair leads to two requests, recorded as types 2
        // and 3.
        MarketDataRequirement requirement = new MarketDataRequirement().requireOrderBook().requireTradeHistory();
        MarketDataCache cache = new MarketDataCache() {
            final MarketDataClientSession mSession = new MarketDataClientSession(this, new JSONRPCClient("127.0.0.1", 1)) {
                @Override
                void sendRequest(int dataType, String symbol) {
                    mSent.add(dataType + " " + symbol);
                }

                @Override
                void cancelAllRequests(String symbol) {
                    mSent.add("cancel " + symbol);
                }
            };

            // The same recording session is returned on every call, so every request and cancel
            // from the manager lands in mSent.
            @Override
            MarketDataClientSession getSession() {
                return mSession;
            }

            @Override
            MarketDataRequirement getDataRequirement() {
                return requirement;
            }
        };
        mManager = cache.getDataManager();
        mManager.setListener(new MarketDataListener() {
            public void onAssetAdded(Asset asset) { mEvents.add("+" + asset.getSymbol()); }
            public void onAssetRemoved(Asset asset) { mEvents.add("-" + asset.getSymbol()); }
            public void onPairAdded(Pair pair) { mEvents.add("+" + pair.getSymbol()); }
            public void onPairRemoved(Pair pair) { mEvents.add("-" + pair.getSymbol()); }
            public void onUpdate() { mEvents.add("update"); }
        });
    }

    void feed(String fields) {
        // The fields are spliced in after updateId, so the argument must begin with a field and
        // not with a comma.
        mManager.doUpdate(MarketData.parseJSON("{\"updateId\":1," + fields + "}"));
    }

    /**
     * Lists symbols in the set's iteration order. The expected lists match the order in which
     * entities were announced.
     */
    static List<String> symbols(EntitySet<?> set) {
        List<String> result = new ArrayList<>();
        set.forEach(e -> result.add(e.getSymbol()));
        return result;
    }

    @Test
    void resetDropsWhatIsNotAnnouncedAgainAndRequestsDataAnew() {
        feed(ASSETS + ",\"addedPairs\":[" + BTC_USDT + "," + ETH_USDT + "]");
        assertEquals(List.of("+BTC", "+USDT", "+ETH", "+BTC-USDT", "+ETH-USDT"), mEvents);
        assertEquals(List.of("2 BTC-USDT", "3 BTC-USDT", "2 ETH-USDT", "3 ETH-USDT"), mSent);
        // Kept from before the reset, to check afterwards that this set is unchanged and that the
        // pair object is reused.
        EntitySet<Pair> published = mManager.getPairs();
        Pair btc = published.get("BTC-USDT");

        mEvents.clear();
        mSent.clear();
        mManager.reset();
        feed("\"addedAssets\":[{\"i\":1,\"s\":\"BTC\"},{\"i\":2,\"s\":\"USDT\"}],\"addedPairs\":[" + BTC_USDT + "]");
        assertEquals(List.of("BTC", "USDT"), symbols(mManager.getAssets()));
        assertEquals(List.of("BTC-USDT"), symbols(mManager.getPairs()));
        assertSame(btc, mManager.getPairs().get("BTC-USDT"));
        // What is not announced again goes as a removal does: the listener hears it, requests are cancelled.
        assertEquals(List.of("-ETH", "-ETH-USDT"), mEvents);
        // ETH is cancelled before the requests for the re-announced BTC-USDT, and ETH-USDT is
        // cancelled after them.
        assertEquals(List.of("cancel ETH", "2 BTC-USDT", "3 BTC-USDT", "cancel ETH-USDT"), mSent);
        // A reader holding the earlier set still sees it whole.
        assertEquals(List.of("BTC-USDT", "ETH-USDT"), symbols(published));
    }

    @Test
    void dataIsPublishedAGapAsksForASnapshotAndRemovalsCancelRequests() {
        feed(ASSETS + ",\"addedPairs\":[" + BTC_USDT + "," + ETH_USDT + "]");
        mEvents.clear();
        mSent.clear();
        // Both pairs listen at arguments 0 and 5; the update names below end in ".orderbook.0.5".
        Listener l = new Listener(1);
        mManager.getPairs().get("BTC-USDT").getOrderBookBuilder().addListener(0, 5, l);
        mManager.getPairs().get("ETH-USDT").getOrderBookBuilder().addListener(0, 5, l);

        // Order book snapshots with update ids 10 for BTC and 20 for ETH, plus one BTC trade.
        feed("\"orderBooks\":[{\"s\":\"BTC-USDT\",\"i\":10,\"b\":[[100,2]],\"a\":[[101,3]]},"
                + "{\"s\":\"ETH-USDT\",\"i\":20,\"b\":[[50,1]],\"a\":[]}],"
                + "\"trades\":[{\"s\":\"BTC-USDT\",\"e\":[[1,1000,100,5,1]]}]");
        assertEquals("100:2 | 101:3", book(mManager.getOrderBook("BTC-USDT", 0, 10)));
        assertEquals(List.of(1L), ids(mManager.getTrades("BTC-USDT", 10, 0)));
        // One call for both queued pairs; each getUpdate gives one pair until null.
        assertEquals(List.of("update"), mEvents);
        assertEquals("BTC-USDT.orderbook.0.5", mManager.getUpdate().getOrderBooks().get(0).getData().getName());
        assertEquals("ETH-USDT.orderbook.0.5", mManager.getUpdate().getOrderBooks().get(0).getData().getName());
        assertNull(mManager.getUpdate());

        // BTC's diff starts at 12 after snapshot 10, which skips 11. That is a gap: the snapshot
        // is requested again ("2 BTC-USDT") and the book stays as it was. ETH's diff starts at 21
        // right after 20, so it is applied.
        feed("\"orderBookUpdates\":[{\"s\":\"BTC-USDT\",\"f\":12,\"l\":12,\"b\":[[100,0]],\"a\":[]},"
                + "{\"s\":\"ETH-USDT\",\"f\":21,\"l\":21,\"b\":[[50,4]],\"a\":[]}]");
        assertEquals(List.of("2 BTC-USDT"), mSent);
        assertEquals("100:2 | 101:3", book(mManager.getOrderBook("BTC-USDT", 0, 10)));
        assertEquals("50:4 | ", book(mManager.getOrderBook("ETH-USDT", 0, 10)));
        // mEvents was not cleared, so only the second "update" comes from this message.
        assertEquals(List.of("update", "update"), mEvents);

        // Data for a pair leaving in the same message is still applied; unknown ids are ignored.
        mEvents.clear();
        mSent.clear();
        // Id 9 matches no pair or asset. The pair is removed and cancelled before the asset.
        feed("\"tradeUpdates\":[{\"s\":\"BTC-USDT\",\"e\":[[2,2000,100,1,2]]}],\"removedPairs\":[1,9],\"removedAssets\":[1,9]");
        assertEquals(List.of("-BTC-USDT", "-BTC"), mEvents);
        assertEquals(List.of("cancel BTC-USDT", "cancel BTC"), mSent);
        assertEquals(List.of("ETH-USDT"), symbols(mManager.getPairs()));
        assertEquals(List.of("USDT", "ETH"), symbols(mManager.getAssets()));
        assertNull(mManager.getOrderBook("BTC-USDT", 0, 10));
        assertNull(mManager.getTrades("BTC-USDT", 10, 0));
    }

    @Test
    void anUpdateOfATickerAloneIsNotEmpty() {
        feed(ASSETS + ",\"addedPairs\":[" + ETH_USDT + "]");
        mManager.getPairs().get("ETH-USDT").getTickerBuilder().addListener(new Listener(1));
        feed("\"tickers\":[{\"s\":\"ETH-USDT\",\"o\":50,\"h\":50,\"l\":50,\"p\":50,\"q\":1,\"v\":1,\"a\":50,\"t\":1,\"f\":1,"
                + "\"bp\":0,\"bq\":0,\"ap\":0,\"aq\":0}]");
        // The pair has a ticker listener, so a ticker change alone must produce a non-empty
        // update.
        assertFalse(mManager.getUpdate().isEmpty());
    }
}
