/*
 * Creates the shared clients once per JVM on demand: an admin client that first starts StandIn,
 * and a trading client and a data client that each call admin() first so StandIn is up before they
 * connect. Each getter is synchronized, so concurrent tests share one instance. next hands out
 * numbers for unique names and ids, addPair registers two fresh assets and a pair over them, and
 * await polls a condition for up to 10 s.
 */
package pro.ralbevio.spot.tests;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import pro.ralbevio.spot.admin.NeexSpotAdminClient;
import pro.ralbevio.spot.client.NeexSpotClient;
import pro.ralbevio.spot.common.PairConfig;
import pro.ralbevio.spot.data.NeexSpotDataClient;
import pro.ralbevio.spot.marketdata.MarketDataRequirement;
import pro.ralbevio.spot.standin.StandIn;

/** The stand-in exchange started once per JVM, one client of each kind on it, and fresh names. */
public final class Fixture {
    public static final String HOST = "127.0.0.1";
    public static final int PORT = StandIn.NODE_SERVER_PORT;

    /**
     * Starts at 0, so the first next() returns 1; one counter for users, pairs and symbols keeps
     * them from colliding within the JVM.
     */
    private static final AtomicInteger sCounter = new AtomicInteger();
    private static NeexSpotAdminClient sAdmin;
    private static NeexSpotClient sClient;
    private static NeexSpotDataClient sData;

    private Fixture() {
    }

    public static synchronized NeexSpotAdminClient admin() throws Throwable {
        if (sAdmin == null) {
            StandIn.start(null);
            sAdmin = new NeexSpotAdminClient().setServerInfo(HOST, PORT).init();
        }
        return sAdmin;
    }

    public static synchronized NeexSpotClient client() throws Throwable {
        if (sClient == null) {
            // Called for its side effect of starting StandIn and the admin client.
            admin();
            sClient = new NeexSpotClient().setAdminServerInfo(HOST, PORT).requireOrderBookBarDataTradeHistory().init();
        }
        return sClient;
    }

    public static synchronized NeexSpotDataClient data() throws Throwable {
        if (sData == null) {
            admin();
            sData = new NeexSpotDataClient().setAdminServerInfo(HOST, PORT).requireUserData()
                    .requireMarketData(new MarketDataRequirement().requireOrderBook().requireTradeHistory().requireBarData().requireTicker())
                    .init();
        }
        return sData;
    }

    /** A number not used before in this JVM: user ids, pair ids, symbols. */
    public static int next() {
        return sCounter.incrementAndGet();
    }

    /** Adds two fresh assets and a pair of them (scales 8, quote increment 0.01). */
    public static PairConfig addPair() throws Throwable {
        // One number names both assets and the pair and is also the pair id: for n = 7, assets B7
        // and Q7, pair B7-Q7 with id 7.
        int n = next();
        String base = "B" + n;
        String quote = "Q" + n;
        admin().addAsset(base);
        admin().addAsset(quote);
        String config = String.format("{\"id\":%d,\"symbol\":\"%s-%s\",\"base\":\"%s\",\"quote\":\"%s\",\"baseScale\":8,"
                + "\"quoteScale\":8,\"quoteIncrement\":\"0.01\"}", n, base, quote, base, quote);
        admin().addPair(config);
        // Returns the config parsed from the JSON it sent, not a copy read back from the server.
        return PairConfig.parseJSON(config);
    }

    /** Waits up to 10 s for the condition; false when it never held. */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        // Checks about every 50 ms; the sleep in the update clause runs only after a failed check.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        // One last check after the deadline, so a condition that became true during the final
        // sleep still counts.
        return condition.getAsBoolean();
    }
}
