/*
 * Makes one trade on a fresh pair through the shared client: a limit sell of 2 at 10, met by a
 * market buy of 1. It then builds a separate MarketDataCache for all four market data kinds, calls
 * initSync first and only then gives it the server address by hand. Once the order book, trades,
 * bars and ticker all have data, it checks each of them against that trade.
 */
package pro.ralbevio.spot.marketdata;

import static org.junit.jupiter.api.Assertions.*;
import static pro.ralbevio.spot.data.NeexSpotDataClientTest.limit;
import static pro.ralbevio.spot.data.NeexSpotDataClientTest.market;
import static pro.ralbevio.spot.data.NeexSpotDataClientTest.same;

import io.bitzmart.node.NodeInfo;

import org.junit.jupiter.api.Test;

import pro.ralbevio.spot.client.NeexSpotClient;
import pro.ralbevio.spot.common.PairConfig;
import pro.ralbevio.spot.tests.Fixture;

/** The market data cache run on its own thread, pointed at the server by hand. */
class MarketDataCacheTest {
    @Test
    void initSyncThenServerInfoThenReads() throws Throwable {
        NeexSpotClient client = Fixture.client();
        PairConfig pair = Fixture.addPair();
        String symbol = pair.getSymbol();
        long seller = Fixture.next(), buyer = Fixture.next();
        // The client must know the pair before orders for it are placed.
        assertTrue(Fixture.await(() -> client.getPair(symbol) != null));
        client.placeOrder(limit(pair, seller, "", "-2", "10"));
        client.placeOrder(market(pair, buyer, "1"));

        MarketDataCache cache = new MarketDataCache();
        cache.initSync(new MarketDataRequirement().requireOrderBook().requireTradeHistory().requireBarData().requireTicker());
        // The cache gets no server from discovery here, so the market data server's NodeInfo is
        // built by hand with the cache's own port.
        cache.setServerInfo(new NodeInfo("neex-spot", "neex-spot-marketdataserver", Fixture.HOST, MarketDataCache.SERVER_PORT));
        // Waits until every view has data, with exactly one trade counted by the ticker.
        assertTrue(Fixture.await(() -> cache.getOrderBook(symbol, 0, 10) != null && cache.getTrades(symbol, 10) != null
                && !cache.getBarData(symbol, BarData._1m, 0).isEmpty() && cache.getTicker(symbol).tradeCount == 1));
        assertEquals(pair.getId(), cache.getPair(symbol).getId());
        assertTrue(cache.getAllPairs().stream().anyMatch(p -> p.getSymbol().equals(symbol)));
        assertEquals(pair.getQuote(), cache.getAsset(pair.getQuote()).getSymbol());
        OrderBook book = cache.getOrderBook(symbol, 1, 10);
        assertTrue(book.getAsks().size() == 1 && same("10", book.getAsks().get(0).price) && same("1", book.getAsks().get(0).amount));
        TradeList trades = cache.getTrades(symbol, 10);
        assertTrue(trades.size() == 1 && same("10", trades.get(0).price));
        // Passing the only trade's id still returns that one trade.
        assertEquals(1, cache.getTrades(symbol, 10, trades.get(0).tradeId).size());
        // The daily bar's volume of 1 is the size of the single fill.
        assertTrue(same("1", cache.getBarData(symbol, BarData._1d, 0).get(0).volume));
        assertTrue(same("10", cache.getTicker(symbol).last) && same("10", cache.getTicker(symbol).askPrice));
    }
}
