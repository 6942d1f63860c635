/*
 * Runs the node application behind the client: it registers a local node, discovers the market
 * data and user data servers, and passes their node info to whichever caches were requested.
 * init() builds a ControlFlow whose steps run in order: node initialisation, discovery of each
 * required server, then user cache setup. The flow's final callback sets the init future that the
 * client waits on. Queries from callers are posted to the application handler and awaited through
 * a Future, so cache reads run on the handler thread.
 */
package pro.ralbevio.spot.data;

import io.bitzmart.node.GetNodesTask;
import io.bitzmart.node.InitializeNodeTask;
import io.bitzmart.node.LocalNode;
import io.bitzmart.node.NodeApplication;
import io.bitzmart.node.NodeClient;
import io.bitzmart.node.NodeInfo;
import io.bitzmart.node.RequireNodesTask;
import io.bitzmart.os.ControlFlow;
import io.bitzmart.os.Future;
import io.bitzmart.util.Callback;
import io.bitzmart.util.ResultGetter;

import java.util.List;

import pro.ralbevio.spot.marketdata.Asset;
import pro.ralbevio.spot.marketdata.BarData;
import pro.ralbevio.spot.marketdata.MarketDataCache;
import pro.ralbevio.spot.marketdata.MarketDataRequirement;
import pro.ralbevio.spot.marketdata.OrderBook;
import pro.ralbevio.spot.marketdata.Pair;
import pro.ralbevio.spot.marketdata.TradeList;
import pro.ralbevio.spot.userdata.Account;
import pro.ralbevio.spot.userdata.Order;
import pro.ralbevio.spot.userdata.UserDataCache;

public class NeexSpotDataClientApp extends NodeApplication<NodeApplication.Configuration, NodeClient> {
    
    /**
     * Names passed to RequireNodesTask in init and matched against NodeInfo.getName() in the
     * node's discovery callbacks.
     */
    private static final String MARKET_DATA_SERVER = "neex-spot-marketdataserver";
    private static final String USER_DATA_SERVER = "neex-spot-userdataserver";
    
    /**
     * Null until the matching require call; a null cache means "not requested", which skips its
     * discovery step and makes its getters return null.
     */
    private MarketDataCache mMarketDataCache;
    private MarketDataRequirement mMarketDataRequirement;
    private UserDataCache mUserDataCache;
    
    private NodeInfo mMarketDataServerInfo;
    /**
     * Holds user data server info that is found before the user cache step has run; see
     * onRequiredNodeFound.
     */
    private NodeInfo mUserDataServerInfo;
    
    /**
     * Set only by the user cache flow step; decides whether user server info that is found is
     * applied at once or held.
     */
    private boolean mInitialized;
    
    public NeexSpotDataClientApp() {
        super(NodeApplication.Configuration.class);
    }

    @Override
    public String getApplicationName() {
        return "neex-spot-data";
    }

    @Override
    protected NodeClient createNodeClient(String serverHost, int serverPort) {
        return new NodeClient(serverHost, serverPort, 2000, 5000);
    }
    
    void setAdminServerInfo(String host, int port) {
        // Uses the same region string as the constructor of NeexSpotClientNode.
        NodeApplication.Configuration.NodeServer server = new NodeApplication.Configuration.NodeServer();
        server.region = "neex-spot";
        server.host = host;
        server.port = port;
        NodeApplication.Configuration config = new NodeApplication.Configuration();
        config.node_servers.add(server);
        this.setConfiguration(config);        
    }
    
    void requireMarketData(MarketDataRequirement requirement) {
        if(requirement == null) {
            throw new NullPointerException("requirement");
        }
        // Each call creates a new cache, so repeating it drops any earlier cache; initialising the
        // cache with the requirement waits until init().
        mMarketDataCache = new MarketDataCache();
        mMarketDataRequirement = requirement;
    }
    
    void requireUserData() {
        mUserDataCache = new UserDataCache(10000);
    }

    @Override
    protected boolean enablePrometheus() {
        return false;
    }

    @Override
    public void init() {
        super.init();
        NeexSpotClientNode node = new NeexSpotClientNode();
        ControlFlow initFlow = new ControlFlow();
        // Added first, ahead of the discovery steps.
        initFlow.__block(new InitializeNodeTask(this, node));
        if(mMarketDataCache != null) {
            // The market cache is initialised right here while the flow is built, not as a flow
            // step; only its server discovery waits in the flow.
            mMarketDataCache.init(mMarketDataRequirement);
            initFlow.__block(new RequireNodesTask(this, node, MARKET_DATA_SERVER));
        }
        if(mUserDataCache != null) {
            initFlow.__block(new RequireNodesTask(this, node, USER_DATA_SERVER)).
                    __block((t) -> {
                        mUserDataCache.init((r) -> t.finish());
                        // Apply the server info that was found before initialization completed
                        mUserDataCache.setServerInfo(mUserDataServerInfo);
                        // Cleared so the held value only bridges discovery and this step. After
                        // this, user data server info found later is applied directly.
                        mUserDataServerInfo = null;
                        mInitialized = true;
                    });
        }
        // Runs even when error is set, so the blocked init() caller is released either way; it
        // throws the error.
        initFlow.execute((context, error) -> getInitFuture().set(error));
    }
    
    public MarketDataCache getMarketDataCache() {
        return mMarketDataCache;
    }
    
    public UserDataCache getUserDataCache() {
        return mUserDataCache;
    }
    
    /**
     * Posts the getter to the handler and blocks on the future until the handler has run it, so
     * the cache is read on the handler thread.
     */
    private <T> T getMarketData(ResultGetter<T> getter) {
        if(mMarketDataCache != null) {
            Future<T> future = new Future<>();
            getHandler().post(() -> future.set(getter.get()));
            return future.get();
        }
        return null;
    }
    
    final Asset getAsset(String symbol) {
        return getMarketData(() -> mMarketDataCache.getAsset(symbol));
    }

    final Pair getPair(String symbol) {
        return getMarketData(() -> mMarketDataCache.getPair(symbol));
    }
    
    final List<Pair> getAllPairs() {
        return getMarketData(() -> mMarketDataCache.getAllPairs());
    }

    final OrderBook getOrderBook(String symbol, int priceScale, int maxLevels) {
        return getMarketData(() -> mMarketDataCache.getOrderBook(symbol, priceScale, maxLevels));
    }

    final TradeList getTrades(String symbol, int maxItems) {
        return getMarketData(() -> mMarketDataCache.getTrades(symbol, maxItems));
    }

    final TradeList getTrades(String symbol, int maxItems, long firstTradeId) {
        return getMarketData(() -> mMarketDataCache.getTrades(symbol, maxItems, firstTradeId));
    }

    final BarData getBarData(String pair, long timeInterval, long from) {
        return getMarketData(() -> mMarketDataCache.getBarData(pair, timeInterval, from));
    }
    
    /**
     * Unlike getMarketData, the posted task does not set the future itself; it hands the future to
     * the cache method, which sets it from its own callback, possibly after the posted task has
     * returned.
     */
    private <T> T getUserData(Callback<Future<T>> callback) {
        if(mUserDataCache != null) {
            Future<T> future = new Future<>();
            getHandler().post(() -> callback.call(future));
            return future.get();
        }
        return null;
    }
    
    final Account getAccount(long userId, int assetId) {
        // For example, getAccount(7, 2) posts a task that calls mUserDataCache.getAccount(7, 2,
        // future::set) and returns whatever that callback delivers.
        return getUserData((future) -> mUserDataCache.getAccount(userId, assetId, future::set));
    }
    
    final Order getOrder(long userId, long orderId) {
        return getUserData((future) -> mUserDataCache.getOrder(userId, orderId, future::set));
    }
    
    final Order getOrder(long userId, String clientOrderId) {
        return getUserData((future) -> mUserDataCache.getOrder(userId, clientOrderId, future::set));
    }
    
    final List<Order> getActiveOrders(long userId) {
        return getUserData((future) -> mUserDataCache.getActiveOrders(userId, future::set));
    }
    
    /**
     * Local node registered under region "neex-spot" with the application name; its callbacks
     * route discovered server info to the caches.
     */
    private class NeexSpotClientNode extends LocalNode {
        
        public NeexSpotClientNode() {
            super("neex-spot", NeexSpotDataClientApp.this.getApplicationName());
        }
        
        @Override
        protected void onRequiredNodeFound(NodeInfo nodeInfo) {
            // Names other than the two servers match no case and are ignored.
            switch(nodeInfo.getName()) {
                case MARKET_DATA_SERVER:
                    if(mMarketDataCache != null) {
                        mMarketDataCache.setServerInfo(nodeInfo);
                    }
                    break;
                case USER_DATA_SERVER:
                    if(mUserDataCache != null) {
                        // Until the flow step that initialises the user cache has run, the info is
                        // held and applied by that step.
                        if(mInitialized) {
                            mUserDataCache.setServerInfo(nodeInfo);
                        } else {
                            mUserDataServerInfo = nodeInfo;
                        }
                    }
                    break;
            }
        }
        
        @Override
        protected void onRequiredNodesChanged(List<String> nodeNames) {
            // Only servers whose cache exists are fetched again, so a client that required only
            // market data ignores changes to the user data server.
            if(nodeNames.contains(MARKET_DATA_SERVER) && mMarketDataCache != null) {
                new GetNodesTask(NeexSpotDataClientApp.this, this, MARKET_DATA_SERVER).execute();
            }
            if(nodeNames.contains(USER_DATA_SERVER) && mUserDataCache != null) {
                new GetNodesTask(NeexSpotDataClientApp.this, this, USER_DATA_SERVER).execute();
            }
        }
    }
    
}
