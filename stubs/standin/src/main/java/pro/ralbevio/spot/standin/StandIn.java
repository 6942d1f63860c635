// Stand-in for the exchange cluster: one process serving the node server and the exchange's servers on 127.0.0.1.
package pro.ralbevio.spot.standin;

import io.bitzmart.os.Future;
import io.bitzmart.os.Looper;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pro.ralbevio.spot.marketdata.MarketDataCache;
import pro.ralbevio.spot.userdata.UserDataCache;

public final class StandIn {
    private static final Logger log = LoggerFactory.getLogger(StandIn.class);

    public static final int NODE_SERVER_PORT = 10111;
    public static final String REGION = "neex-spot";
    public static final String HOST = "127.0.0.1";

    private static boolean sStarted;

    private StandIn() {
    }

    /** Usage: java -jar stub-standin-1.0.0-all.jar [--config FILE] */
    public static void main(String[] args) throws Throwable {
        String config = args.length >= 2 && "--config".equals(args[0]) ? args[1] : null;
        start(config);
    }

    /**
     * Starts the stand-in once per JVM on its own Looper thread and returns when it serves. config
     * is a config file path, or null for the bundled standin-config.json.
     */
    public static synchronized void start(String config) throws Throwable {
        if (sStarted) {
            return;
        }
        Map<String, String> entries = NodeServer.loadConfigEntries(config);
        Future<Throwable> started = new Future<>();
        Thread thread = new Thread(() -> {
            Looper.prepare();
            try {
                NodeServer nodeServer = new NodeServer(NODE_SERVER_PORT, entries);
                nodeServer.start();
                UserDataServer userData = new UserDataServer(UserDataCache.SERVER_PORT);
                userData.start();
                Exchange exchange = new Exchange(userData);
                new EventLogger(EventLogger.PORT, exchange);
                // Market data server: created, started and fed by the exchange here.
                MarketDataServer marketData = new MarketDataServer(MarketDataCache.SERVER_PORT);
                marketData.start();
                exchange.addMarketListener(marketData);
                nodeServer.registerNode(REGION, "neex-spot-eventlogger", HOST, EventLogger.PORT);
                nodeServer.registerNode(REGION, "neex-spot-userdataserver", HOST, UserDataCache.SERVER_PORT);
                nodeServer.registerNode(REGION, "neex-spot-marketdataserver", HOST, MarketDataCache.SERVER_PORT);
                log.info("Stand-in serving on {}: node server {}, event logger {}, user data {}, market data {}", HOST,
                        NODE_SERVER_PORT, EventLogger.PORT, UserDataCache.SERVER_PORT, MarketDataCache.SERVER_PORT);
                started.set(null);
            } catch (Throwable e) {
                started.set(e);
                return;
            }
            Looper.loop();
        }, "standin");
        thread.start();
        if (started.get() != null) {
            throw started.get();
        }
        sStarted = true;
    }
}
