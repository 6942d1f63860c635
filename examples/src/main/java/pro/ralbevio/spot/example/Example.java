/*
 * Runs the libraries end to end against one node server and one MariaDB database. An admin client
 * creates two assets, a pair and two funded users. A trading client places a resting sell and a
 * crossing buy, then prints the orders, book, trades and ticker. A data client prints the buyer's
 * accounts. Last, a recorder thread stores the buyer's fill with FillStorage, and the historical
 * data client reads it back. Server updates are awaited by polling; the storage calls are awaited
 * by blocking on a Future that their callbacks fill.
 */
package pro.ralbevio.spot.example;

import io.bitzmart.os.Future;
import io.bitzmart.os.Handler;
import io.bitzmart.os.Looper;
import io.bitzmart.trading.results.MOrderFilledImmediately;
import io.bitzmart.util.Callback;
import io.bitzmart.util.MySQLClient;
import io.bitzmart.util.MySQLConfig;
import io.bitzmart.util.MySQLPool;

import java.math.BigDecimal;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import pro.ralbevio.spot.admin.NeexSpotAdminClient;
import pro.ralbevio.spot.client.NeexSpotClient;
import pro.ralbevio.spot.common.PairConfig;
import pro.ralbevio.spot.common.requests.MLimitOrderHR;
import pro.ralbevio.spot.data.NeexSpotDataClient;
import pro.ralbevio.spot.historicaldata.DataTableIndex;
import pro.ralbevio.spot.historicaldata.FillStorage;
import pro.ralbevio.spot.historicaldata.NeexSpotHistoricalDataClient;
import pro.ralbevio.spot.historicaldata.Pair;
import pro.ralbevio.spot.historicaldata.SpotFill;
import pro.ralbevio.spot.marketdata.OrderBook;
import pro.ralbevio.spot.marketdata.PriceLevel;
import pro.ralbevio.spot.marketdata.Ticker;
import pro.ralbevio.spot.marketdata.Trade;
import pro.ralbevio.spot.marketdata.TradeList;
import pro.ralbevio.spot.userdata.Order;

/** The libraries as a new user calls them, against the stand-in exchange (node server 127.0.0.1:10111) and MariaDB. */
public final class Example {
    static final String HOST = "127.0.0.1";
    static final int PORT = 10111;
    // the database of the node server's config entry db_historical_1000
    static final String DB = "{\"host\":\"127.0.0.1\",\"port\":3306,\"database\":\"db_historical_1000\",\"user\":\"neex\",\"password\":\"neex\"}";

    /** The clients' threads run on, so it exits when done. */
    public static void main(String[] args) {
        try {
            run();
            System.exit(0);
        } catch (Throwable t) {
            t.printStackTrace();
            // Any throwable, including a timeout from await, ends the run with exit status 1 after
            // its stack trace.
            System.exit(1);
        }
    }

    static void run() throws Throwable {
        // Taking seconds modulo a billion keeps n within int range; for example, 1,700,000,123
        // seconds gives n = 700,000,123, so the base asset is EX700000123 and the pair id is the
        // same n.
        int n = (int) (System.currentTimeMillis() / 1000 % 1_000_000_000); // fresh names and ids for each run
        String base = "EX" + n, quote = "USD" + n, symbol = base + "-" + quote;
        // Seller 2n and buyer 2n + 1 are distinct, and no other n yields either id, so each run's
        // users start with empty balances.
        long seller = 2L * n, buyer = 2L * n + 1;

        // admin: two assets, a pair of them, funds for two users
        NeexSpotAdminClient admin = new NeexSpotAdminClient().setServerInfo(HOST, PORT).init();
        admin.addAsset(base);
        admin.addAsset(quote);
        // The pair id is n too. The same text is parsed again further down to build the historical
        // Pair, so both sides use these scales.
        String config = String.format("{\"id\":%d,\"symbol\":\"%s\",\"base\":\"%s\",\"quote\":\"%s\",\"baseScale\":8,"
                + "\"quoteScale\":8,\"quoteIncrement\":\"0.01\"}", n, symbol, base, quote);
        admin.addPair(config);
        // The seller gets 5 of the base and the buyer 1000 of the quote, enough for the 2-unit
        // sell and for the 1-unit buy at up to 101 below.
        admin.transfer(seller, seller, base, new BigDecimal("5"));
        admin.transfer(buyer, buyer, quote, new BigDecimal("1000"));

        // trading: a resting sell, then a buy that crosses it
        NeexSpotClient client = new NeexSpotClient().setAdminServerInfo(HOST, PORT).requireOrderBookBarDataTradeHistory().init();
        // The new pair reaches the trading client asynchronously, so the orders wait until getPair
        // finds it.
        await(() -> client.getPair(symbol) != null);
        // A negative quantity makes a sell: 2 offered at 100. The buy of 1 at 101 is above that
        // ask, so the two cross.
        Order sell = client.placeOrder(limit(symbol, seller, "-2", "100"));
        Order buy = client.placeOrder(limit(symbol, buyer, "1", "101"));
        // All four parts must hold at once because the order update, ticker, trade list and book
        // arrive separately. The ask check waits for the sell's unfilled remainder to show on the
        // book.
        await(() -> client.getOrder(seller, sell.getOrderId()).getExecutedQty().signum() > 0
                && client.getTicker(symbol) != null && client.getTicker(symbol).tradeCount > 0
                && client.getTrades(symbol, 10).size() > 0 && client.getOrderBook(symbol, 0, 10).getAsks().size() > 0);
        for (Order o : List.of(client.getOrder(seller, sell.getOrderId()), client.getOrder(buyer, buy.getOrderId()))) {
            System.out.println("order    " + o.getOrderId() + " user " + o.getUserId() + " qty " + o.getQuantity()
                    + " executed " + o.getExecutedQty() + " cost " + o.getExecutedCost() + " status " + o.getStatus());
        }
        // Each level prints as price and amount, asks before bids, taken from the first 10 levels.
        OrderBook book = client.getOrderBook(symbol, 0, 10);
        for (PriceLevel l : book.getAsks()) {
            System.out.println("book     ask " + l.price + " x " + l.amount);
        }
        for (PriceLevel l : book.getBids()) {
            System.out.println("book     bid " + l.price + " x " + l.amount);
        }
        TradeList trades = client.getTrades(symbol, 10);
        for (Trade t : trades) {
            System.out.println("trade    " + t.tradeId + " price " + t.price + " amount " + t.amount + " side " + t.side);
        }
        Ticker ticker = client.getTicker(symbol);
        System.out.println("ticker   " + symbol + " last " + ticker.last + " volume " + ticker.volume + " trades " + ticker.tradeCount
                + " ask " + ticker.askPrice + " bid " + ticker.bidPrice);

        // data: the buyer's accounts
        NeexSpotDataClient data = new NeexSpotDataClient().setAdminServerInfo(HOST, PORT).requireUserData().init();
        // Asset ids come from the trading client because the data client keys accounts by numeric
        // asset id.
        int baseId = client.getAsset(base).getId(), quoteId = client.getAsset(quote).getId();
        // Only the buyer's base account, the asset the trade delivers, is awaited before both
        // accounts are printed.
        await(() -> data.getAccount(buyer, baseId) != null);
        System.out.println("account  " + data.getAccount(buyer, baseId));
        System.out.println("account  " + data.getAccount(buyer, quoteId));

        // history: a recorder writes the buyer's fill on its Looper thread, the historical data client reads it back
        Handler recorder = startLooperThread();
        // The pool is built from the connection JSON in DB; its connections serve both FillStorage
        // and firstUnindexedHour.
        MySQLPool pool = new MySQLPool(MySQLConfig.parseJSON(DB));
        // A one-element array lets the lambdas below assign and share the storage, which is
        // created on the recorder thread.
        FillStorage[] fills = new FillStorage[1];
        onLooper(recorder, done -> {
            fills[0] = new FillStorage(pool);
            // init reports through done; onLooper blocks until then and rethrows any error it
            // reports.
            fills[0].init(done);
        });
        // each hour gets its index row, as a recorder saves it at every hour
        long hour = DataTableIndex.getLastIndexTime(System.currentTimeMillis());
        for (long t = firstUnindexedHour(pool, hour); t <= hour; t += 3600000L) {
            // This copy is effectively final, which the lambda requires, while the loop variable t
            // keeps changing.
            long time = t;
            onLooper(recorder, done -> fills[0].saveIndex(time, done));
        }
        // Rebuilding the pair from the same config text means the fill converts price and amount
        // with the scales the pair was created with.
        Pair pair = new Pair(PairConfig.parseJSON(config));
        // This run created the pair, so the trades listed for it can only come from the two orders
        // above.
        Trade trade = trades.get(0);
        // The trade's readable price and amount are turned back into raw units before the fill
        // event for the buyer is built.
        SpotFill fill = new SpotFill(pair, new MOrderFilledImmediately(trade.time, n, buyer, n, buy.getOrderId(), sell.getOrderId(),
                trade.tradeId, pair.toRawPrice(trade.price), pair.toRawQuantity(trade.amount), BigDecimal.ZERO, 1));
        // This blocks until the fill is written, so the historical client below can read it.
        onLooper(recorder, done -> fills[0].saveAllDataEntries(List.of(fill), done));
        NeexSpotHistoricalDataClient history = new NeexSpotHistoricalDataClient().setAdminServerInfo(HOST, PORT).init();
        for (SpotFill f : history.getFills(buyer, n, 10)) {
            System.out.println("fill     " + f.getFillId() + " order " + f.getOrderId() + " trade " + f.getTradeId() + " price "
                    + f.getPrice() + " qty " + f.getQuantity() + " taker " + f.getTaker());
        }
    }

    /**
     * Builds a readable limit request. Fields not set here keep their defaults: timeInForce 0
     * (gtc), postOnly false.
     */
    static MLimitOrderHR limit(String symbol, long user, String quantity, String price) {
        MLimitOrderHR o = new MLimitOrderHR();
        o.productSymbol = symbol;
        o.userId = user;
        o.quantity = new BigDecimal(quantity);
        o.price = new BigDecimal(price);
        return o;
    }

    /** Polls up to 10 s for what the servers send asynchronously. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each 50 ms sleep, so one that already holds returns at
        // once. Once more than 10 s of false checks have passed, the run fails with
        // IllegalStateException.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("timed out");
            }
        }
    }

    /**
     * Starts a daemon thread running a Looper and returns the Handler that posts work to it. The
     * Handler is created on that thread after Looper.prepare, and handler.get blocks until the
     * thread has set it.
     */
    static Handler startLooperThread() {
        Future<Handler> handler = new Future<>();
        Thread thread = new Thread(() -> {
            Looper.prepare();
            handler.set(new Handler());
            Looper.loop();
        }, "recorder");
        thread.setDaemon(true);
        thread.start();
        return handler.get();
    }

    /** Runs an asynchronous storage call on the Looper thread and waits for its callback. */
    static void onLooper(Handler looper, Consumer<Callback<Throwable>> call) throws Throwable {
        Future<Throwable> done = new Future<>();
        // The storage call gets done::set as its callback: null means success, and any throwable
        // is rethrown on the calling thread.
        looper.post(() -> call.accept(done::set));
        if (done.get() != null) {
            throw done.get();
        }
    }

    /** The first hour without an index row: the one after the last saved, or this hour in a new database. */
    static long firstUnindexedHour(MySQLPool pool, long hour) throws Exception {
        MySQLClient mysql = pool.obtain();
        long[] last = {0};
        mysql.connect();
        mysql.executeQuery("SELECT MAX(`start_time`) FROM `neex_spot_fill_index`", rs -> last[0] = rs.getLong(1));
        pool.recycle(mysql);
        // On an empty table MAX is SQL NULL, which getLong reads as 0, so a new database starts at
        // hour. Otherwise the result is the hour after the last row; for example, a last start of
        // 7,200,000 gives 10,800,000.
        return last[0] == 0 ? hour : last[0] + 3600000L;
    }
}
