/*
 * Shared setup for the historical data tests, run once per JVM. start brings up StandIn, reads the
 * database settings from the node server's config, and starts a daemon Looper thread. It then
 * opens four storages on one pool and builds a client against the local node server. Every
 * asynchronous storage call goes through run, which posts the call to that thread and blocks the
 * caller until the callback arrives, so writes happen one at a time in the order they were made.
 * save indexes the hours before writing entries. The remaining helpers make fresh ids, pairs and
 * settled orders, and read rows back over plain JDBC.
 */
package pro.ralbevio.spot.historicaldata;

import io.bitzmart.os.Future;
import io.bitzmart.os.Handler;
import io.bitzmart.os.Looper;
import io.bitzmart.trading.requests.MOrder;
import io.bitzmart.trading.requests.MOrderHR;
import io.bitzmart.trading.results.OrderInfo;
import io.bitzmart.util.Callback;
import io.bitzmart.util.Holder;
import io.bitzmart.util.MySQLConfig;
import io.bitzmart.util.MySQLPool;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Supplier;

import pro.ralbevio.spot.common.PairConfig;
import pro.ralbevio.spot.standin.NodeServer;
import pro.ralbevio.spot.standin.StandIn;

/** Set up once per JVM: the stand-in, a Looper thread writing with the storages as a recorder would, one client. */
final class History {
    /**
     * Used both by the storage pool and by query, which opens its own JDBC connection from the
     * same host, port, database and credentials.
     */
    static MySQLConfig sConfig;
    static SettledOrderStorage sOrders;
    static FillStorage sFills;
    static LedgerStorage sLedgers;
    static TradeStorage sTrades;
    /**
     * Assigned last in start, so it is non-null only after a full start; if start throws, it stays
     * null and a later call runs start again.
     */
    static NeexSpotHistoricalDataClient sClient;

    // unique across runs on one database, each leaving room for id + 1 ... id + 99
    private static final AtomicLong sNextId = new AtomicLong(System.currentTimeMillis());
    /**
     * The Handler of the recorder thread; every storage call posted through run executes on that
     * single thread.
     */
    private static Handler sRecorder;

    /**
     * synchronized together with the sClient check means test classes that start concurrently
     * still share one setup.
     */
    static synchronized void start() throws Throwable {
        if (sClient != null) {
            return;
        }
        StandIn.start(null);
        sConfig = MySQLConfig.parseJSON(NodeServer.loadConfigEntries(null).get("db_historical_1000"));
        // The Handler has to be created on the recorder thread after Looper.prepare, so that
        // thread creates it and hands it back through this Future; handler.get blocks until that
        // has happened.
        Future<Handler> handler = new Future<>();
        Thread thread = new Thread(() -> {
            Looper.prepare();
            handler.set(new Handler());
            Looper.loop();
        }, "recorder");
        // A daemon thread, so the endless Looper.loop does not keep the JVM alive after the tests
        // finish.
        thread.setDaemon(true);
        thread.start();
        sRecorder = handler.get();
        MySQLPool pool = new MySQLPool(sConfig);
        // Each storage is built and initialized on the recorder thread and then indexed up to the
        // current hour before the next one is opened.
        sOrders = open(() -> new SettledOrderStorage(pool));
        sFills = open(() -> new FillStorage(pool));
        sLedgers = open(() -> new LedgerStorage(pool));
        sTrades = open(() -> new TradeStorage(pool));
        // The client finds the servers through the node server on this host at StandIn's port.
        sClient = new NeexSpotHistoricalDataClient().setAdminServerInfo("127.0.0.1", StandIn.NODE_SERVER_PORT).init();
    }

    /** The client's application, for the loads its facade leaves out. */
    static NeexSpotHistoricalDataClientApp app() throws ReflectiveOperationException {
        // Reads the client's private mApplication field by reflection.
        Field field = NeexSpotHistoricalDataClient.class.getDeclaredField("mApplication");
        field.setAccessible(true);
        return (NeexSpotHistoricalDataClientApp) field.get(sClient);
    }

    /** Runs an asynchronous storage call on the recorder thread and waits for its callback. */
    static void run(Consumer<Callback<Throwable>> call) {
        // The callback passes null on success; a non-null Throwable is rethrown as an
        // AssertionError with it as the cause. If the callback never runs, the caller waits
        // forever.
        Future<Throwable> done = new Future<>();
        sRecorder.post(() -> call.accept(done::set));
        if (done.get() != null) {
            throw new AssertionError(done.get());
        }
    }

    private static <S extends DataStorage<?>> S open(Supplier<S> ctor) {
        // A Holder because the lambda cannot assign a local. The constructor and init both run on
        // the recorder thread, and init's callback ends the wait in run.
        Holder<S> storage = new Holder<>(null);
        run(done -> {
            storage.set(ctor.get());
            storage.get().init(done);
        });
        // Runs on the calling thread after init has finished, itself posting one run per hour.
        index(storage.get());
        return storage.get();
    }

    /** Saves the index of every hour up to the current one, as a recorder does at each hour. */
    static void index(DataStorage<?> storage) {
        // The latest index time for now, per DataTableIndex.getLastIndexTime.
        long hour = DataTableIndex.getLastIndexTime(System.currentTimeMillis());
        // An empty storage gets only the current hour. Otherwise the loop goes from the table
        // index's end time up to the current hour inclusive in INTERVAL steps. For example, an end
        // time two intervals back saves three indexes: the end time, end + INTERVAL and hour.
        for (long t = storage.isEmpty() ? hour : storage.mTableIndex.getEndTime(); t <= hour; t += DataTableIndex.INTERVAL) {
            // An effectively final copy so the lambda can capture the loop value.
            long time = t;
            run(done -> storage.saveIndex(time, done));
        }
    }

    static <E extends DataEntry> void save(DataStorage<E> storage, List<E> entries) {
        // Indexing first makes the current hour's index exist before entries are written into it.
        index(storage);
        run(done -> storage.saveAllDataEntries(entries, done));
    }

    static long nextId() {
        // Steps of 100 leave id + 1 to id + 99 to the caller. The first value returned is the
        // starting millis plus 100.
        return sNextId.addAndGet(100);
    }

    /** A fresh pair: base scale 8, quote scale 2. */
    static Pair newPair() {
        // Two nextId calls: one, taken modulo 1_000_000_000, is the pair id, and the other goes
        // into the symbol. For example, 5000001234 gives pair id 1234.
        return new Pair(PairConfig.parseJSON("{\"id\":" + nextId() % 1_000_000_000 + ",\"symbol\":\"H" + nextId()
                + "-USDT\",\"base\":\"H\",\"quote\":\"USDT\",\"baseScale\":8,\"quoteScale\":2,\"quoteIncrement\":\"0.01\"}"));
    }

    /**
     * Sets user and quantity on any MOrderHR subtype and returns it typed as that subtype, so
     * callers can go on to set a price or trigger price.
     */
    static <H extends MOrderHR> H hr(H hr, long user, String quantity) {
        hr.userId = user;
        hr.quantity = dec(quantity);
        return hr;
    }

    /** The order the event logger accepted as event eventId (order id = request id), then settled. */
    static SpotOrder settled(Pair pair, MOrder request, long orderId, long eventId, long resultId, int status, long time) {
        // The request id is set before toOrder so the order takes it as its id. The order is
        // created 10 ms before the settle time, and OrderInfo then settles it at time with a fee
        // of 0.1, which SettledOrderHistoryTest reads back.
        request.setRequestId(orderId);
        SpotOrder order = new SpotOrder(pair, request.toOrder(eventId, time - 10));
        order.onOrderInfo(new OrderInfo(resultId, status, 0, BigDecimal.ONE, dec("100"), dec("0.1"), time));
        return order;
    }

    /** The first column of each row of a query with parameters. */
    static List<String> query(String sql, Object... params) throws SQLException {
        List<String> values = new ArrayList<>();
        // A new connection for each query, closed by try-with-resources; the statement and result
        // set close with it.
        try (Connection c = DriverManager.getConnection("jdbc:mariadb://" + sConfig.getHost() + ":" + sConfig.getPort()
                + "/" + sConfig.getDatabase(), sConfig.getUser(), sConfig.getPassword())) {
            PreparedStatement s = c.prepareStatement(sql);
            for (int i = 0; i < params.length; i++) {
                // JDBC parameters are numbered from 1.
                s.setObject(i + 1, params[i]);
            }
            for (ResultSet rs = s.executeQuery(); rs.next(); ) {
                // Every value is read as a string, so a numeric column comes back as text, for
                // example "60000".
                values.add(rs.getString(1));
            }
        }
        return values;
    }

    static BigDecimal dec(String v) {
        return new BigDecimal(v);
    }
}
