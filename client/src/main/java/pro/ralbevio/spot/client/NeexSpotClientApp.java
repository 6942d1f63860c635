/*
 * Runs the spot client as a node: at init it registers with the admin server, looks up the event
 * logger, market data and user data server nodes, and initialises a market data cache and a user
 * data cache from what it finds. Order commands are built on the handler thread, given an id from
 * the instance's id generator, watched through a user data cache result listener and sent through
 * the EventLogger. The caller blocks first on the send outcome and then on the result. Market data
 * reads are posted to the handler and awaited there.
 */
package pro.ralbevio.spot.client;

import io.bitzmart.event.MRequest;
import io.bitzmart.event.QRequest;
import io.bitzmart.node.GenerateNodeIdTask;
import io.bitzmart.node.GetNodesTask;
import io.bitzmart.node.InitializeNodeTask;
import io.bitzmart.node.LocalNode;
import io.bitzmart.node.NodeApplication;
import io.bitzmart.node.NodeClient;
import io.bitzmart.node.NodeInfo;
import io.bitzmart.node.RequireNodesTask;
import io.bitzmart.os.ControlFlow;
import io.bitzmart.os.Future;
import io.bitzmart.rpc.TimeoutException;
import io.bitzmart.trading.requests.MCancelAllOrdersRequest;
import io.bitzmart.trading.requests.MCancelAllOrdersRequestHR;
import io.bitzmart.trading.requests.MCancelOrderRequest;
import io.bitzmart.trading.requests.MOrder;
import io.bitzmart.trading.requests.MOrderHR;
import io.bitzmart.util.GroupedIdGenerator;
import io.bitzmart.util.IdGenerator;
import io.bitzmart.util.ResultBuilder;
import io.bitzmart.util.ResultGetter;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

import pro.ralbevio.spot.marketdata.Asset;
import pro.ralbevio.spot.marketdata.BarData;
import pro.ralbevio.spot.marketdata.MarketDataCache;
import pro.ralbevio.spot.marketdata.MarketDataRequirement;
import pro.ralbevio.spot.marketdata.OrderBook;
import pro.ralbevio.spot.marketdata.Pair;
import pro.ralbevio.spot.marketdata.Ticker;
import pro.ralbevio.spot.marketdata.TradeList;
import pro.ralbevio.spot.userdata.Account;
import pro.ralbevio.spot.userdata.Order;
import pro.ralbevio.spot.userdata.UserDataCache;

public class NeexSpotClientApp extends NodeApplication<NodeApplication.Configuration, NodeClient> {

    /**
     * Node names passed to RequireNodesTask and matched in onRequiredNodeFound and
     * onRequiredNodesChanged.
     */
    private static final String EVENT_LOGGER = "neex-spot-eventlogger";
    private static final String MARKET_DATA_SERVER = "neex-spot-marketdataserver";
    private static final String USER_DATA_SERVER = "neex-spot-userdataserver";

    private final MarketDataCache mMarketDataCache = new MarketDataCache();
    private final UserDataCache mUserDataCache =  new UserDataCache(10000);
    /**
     * Created the first time the event logger node is found and kept; later finds only give it new
     * node info.
     */
    private EventLogger mEventLogger;
    /**
     * Set by requireMarketData, or to an empty requirement at init if it was never set.
     */
    private MarketDataRequirement mMarketDataRequirement;
    private NodeInfo mMarketDataServerInfo;
    /**
     * Holds user data server info found before the init block that initialises the user data
     * cache; cleared once handed over.
     */
    private NodeInfo mUserDataServerInfo;
    /**
     * Set by that block; afterwards new user data server info goes straight to the cache.
     */
    private boolean mInitialized;
    /**
     * Assigned only after every init step succeeds; every request id comes from it.
     */
    private IdGenerator mIdGenerator;

    NeexSpotClientApp() {
        super(Configuration.class);
    }

    @Override
    public String getApplicationName() {
        return "neex-spot-client";
    }

    @Override
    protected NodeClient createNodeClient(String host, int port) {
        return new NodeClient(host, port, 2000, 5000);
    }

    /**
     * Called with the local node id after a successful init; for id 5 the generator group is
     * 4194309, and an id outside [0, 4194304) throws.
     */
    private void setInstanceId(int id){
        if(id >= 0 && id < 4194304){
            // the generator group is the instance id shifted past the first 4194304 groups
            this.mIdGenerator = new GroupedIdGenerator(40, 4194304 + id);
        } else {
            throw new IllegalArgumentException(String.format("The instance id (%d) must be in the range [0, %d)", id, 4194304));
        }
    }

    /**
     * Builds a fresh configuration whose only node server is the admin server in region neex-spot.
     */
    void setAdminServerInfo(String adminHost, int adminPort) {
        final Configuration.NodeServer adminServer = new Configuration.NodeServer();
        adminServer.region = "neex-spot";
        adminServer.host = adminHost;
        adminServer.port = adminPort;
        final Configuration configuration = new Configuration();
        configuration.node_servers.add(adminServer);
        setConfiguration(configuration);
    }

    void requireMarketData(MarketDataRequirement marketDataRequirement) {
        // A null requirement is rejected here, so only a missing call leads to the empty default
        // at init.
        if (marketDataRequirement == null)
            throw new NullPointerException("requirement");
        mMarketDataRequirement = marketDataRequirement;
    }

    @Override
    protected boolean enablePrometheus() {
        return false;
    }

    @Override
    public void init() {
        // The base application is initialised before the local node and control flow are built.
        super.init();

        // The same local node is shared by every discovery task and receives the found-node
        // callbacks.
        LocalNode localNode = new NeexSpotClientNode();

        // This is possible when spot client does not care about market data
        if (Objects.isNull(mMarketDataRequirement)) {
            mMarketDataRequirement = new MarketDataRequirement();
        }

        // The steps run in this order. The market data cache is initialised with the requirement
        // before the market data server is looked up. User data server info found early is stashed
        // and handed over in the last block; info found from then on goes to the cache directly.
        new ControlFlow()
                .__block(new InitializeNodeTask(this, localNode))
                .__block(new GenerateNodeIdTask(this, localNode))
                .__block(new RequireNodesTask(this, localNode, EVENT_LOGGER))
                .__block(task -> {
                    mMarketDataCache.init(mMarketDataRequirement);
                    // Finishing the task lets the flow move on to the market data server lookup.
                    task.finish();
                })
                .__block(new RequireNodesTask(this, localNode, MARKET_DATA_SERVER))
                .__block(new RequireNodesTask(this, localNode, USER_DATA_SERVER))
                .__block(task -> {
                    // The block finishes when the cache calls back, whatever error it passes, so a
                    // failed cache init does not fail the flow.
                    mUserDataCache.init(error -> task.finish());
                    // Hands over the info stashed by onRequiredNodeFound, which may still be null.
                    mUserDataCache.setServerInfo(mUserDataServerInfo);
                    mUserDataServerInfo = null;
                    // From here on onRequiredNodeFound passes user data server info to the cache
                    // directly.
                    mInitialized = true;
                })
                .execute((ctx, error) -> {
                    if (error == null) {
                        // The node id is known only after the flow succeeds; it is narrowed to int
                        // before the range check.
                        setInstanceId((int) localNode.getId());
                    }
                    // Unblocks NeexSpotClient.init, which throws the error of a failed step.
                    getInitFuture().set(error);
                });
    }

    /**
     * Turns a request's status into a result, or an error, set on the result future.
     */
    private interface RequestResultBuilder {
        void build(MRequest request, int status, Future<Object> resultFuture);
    }

    /**
     * Builds the request on the handler thread; a thrown error becomes the caller's exception.
     */
    private interface RequestBuilder {
        MRequest build();
    }

    /**
     * Blocks the caller in two stages: first on the RequestHolder until the event logger reports
     * the send outcome, then on the result future until the user data cache listener fires. A null
     * status from the listener becomes a TimeoutException. Any Throwable found at either stage is
     * thrown to the caller.
     */
    private <T>  T sendRequestAndWaitResult(RequestBuilder requestBuilder, RequestResultBuilder resultBuilder) throws Throwable {
        final RequestHolder requestHolder = new RequestHolder();
        final Future<Object> resultFuture = new Future<>();

        getHandler().post(() -> {
            MRequest request;
            try {
                request = requestBuilder.build();
                // The id links the request to its result listener and, for placed orders, to the
                // order looked up afterwards.
                request.setRequestId(mIdGenerator.generateId());
            } catch (Throwable cause) {
                // Storing the error in the holder wakes the caller without sending anything.
                requestHolder.setResponse(cause);
                return;
            }

            // The listener is registered before the request goes to the event logger.
            mUserDataCache.addRequestResultListener(request.getRequestId(), status -> {
                if (status == null) {
                    resultFuture.set(new TimeoutException());
                } else {
                    resultBuilder.build(request, status, resultFuture);
                }
            });

            requestHolder.setRequest((QRequest) request.toQEvent());
            mEventLogger.sendRequest(requestHolder);
        });

        // A non-Throwable response is the server's byte for this request and is not checked
        // further.
        final Object response = requestHolder.getResponse();
        if (response instanceof Throwable)
            throw (Throwable) response;

        // Unchecked cast: the result builder decides what the future holds.
        final T result = (T) resultFuture.get();
        if (result instanceof Throwable)
            throw (Throwable) result;
        return result;
    }

    /**
     * The pair is resolved on the handler thread; once a status arrives, its value is not used and
     * the order is fetched by user id and request id.
     */
    Order placeOrder(final MOrderHR orderHR, final ResultBuilder<MOrder, Pair> resultBuilder) throws Throwable{
        return sendRequestAndWaitResult(() -> {
            final String pairSymbol = orderHR.getProductSymbol();
            final Pair pair = mMarketDataCache.getPair(pairSymbol);
            if (pair == null)
                throw new RuntimeException(String.format("Invalid pair symbol '%s'", pairSymbol));
            return resultBuilder.build(pair);
        }, (request, status, resultFuture) -> {
            mUserDataCache.getOrder(orderHR.getUserId(), request.getRequestId(), resultFuture::set);
        });
    }

    Order cancelOrder(final MCancelOrderRequest orderRequest) throws Throwable {
        // A positive order id selects lookup by order id; zero or a negative id falls back to the
        // client order id.
        if (orderRequest.getOrderId() > 0L) {
            return sendRequestAndWaitResult(() -> orderRequest, (request, status, resultFuture) -> {
                mUserDataCache.getOrder(orderRequest.getUserId(), orderRequest.getOrderId(), resultFuture::set);
            });
        } else {
            return sendRequestAndWaitResult(() -> orderRequest, (request, status, resultFuture) -> {
                mUserDataCache.getOrder(orderRequest.getUserId(), orderRequest.getClientOrderId(), resultFuture::set);
            });
        }
    }

    int cancelAllOrders(final MCancelAllOrdersRequestHR orderRequest) throws Throwable {
        return sendRequestAndWaitResult(() -> {
            final String pairSymbol = orderRequest.getProductSymbol();
            // A blank symbol builds a request with no pair, covering every one of the user's
            // orders.
            if (StringUtils.isBlank(pairSymbol)) {
                return new MCancelAllOrdersRequest(orderRequest);//cancel all user's orders
            }
            final Pair pair = mMarketDataCache.getPair(pairSymbol);
            if (pair == null)
                throw new RuntimeException(String.format("Invalid pair symbol '%s'", pairSymbol));
            return new MCancelAllOrdersRequest(orderRequest, pair);
        }, (request, status, resultFuture) -> {
            // The status itself is the result, returned as the method's int value.
            resultFuture.set(status);
        });
    }

    /**
     * Posts the getter to the handler and blocks until it has run there; the value comes back
     * through the future.
     */
    private <T> T getMarketData(ResultGetter<T> getter){
        if (mMarketDataCache != null){
            final Future<T> future = new Future<>();
            getHandler().post(() -> future.set(getter.get()));
            return future.get();//WAIT
        }
        return null;
    }

    final List<Asset> getAllAsset() {
        return getMarketData(() -> mMarketDataCache.getAllAssets());
    }

    final Asset getAsset(final String symbol) {
        return getMarketData(() -> mMarketDataCache.getAsset(symbol));
    }

    final Pair getPair(final String pairSymbol) {
        return getMarketData(() -> mMarketDataCache.getPair(pairSymbol));
    }

    final List<Pair> getAllPairs() {
        return getMarketData(() -> mMarketDataCache.getAllPairs());
    }

    final OrderBook getOrderBook(final String pairSymbol, int priceScale, int maxLevels) {
        return getMarketData(() -> mMarketDataCache.getOrderBook(pairSymbol, priceScale, maxLevels));
    }

    final TradeList getTrades(final String pairSymbol, int maxCount) {
        return getMarketData(() -> mMarketDataCache.getTrades(pairSymbol, maxCount));
    }

    final TradeList getTrades(final String pairSymbol, int maxCount, long startTradeId) {
        return getMarketData(() -> mMarketDataCache.getTrades(pairSymbol, maxCount, startTradeId));
    }

    final BarData getBarData(final String pairSymbol, long barInterval, long startTime) {
        return getMarketData(() -> mMarketDataCache.getBarData(pairSymbol, barInterval, startTime));
    }

    public Ticker getTicker(final String pairSymbol) {
        return getMarketData(() -> mMarketDataCache.getTicker(pairSymbol));
    }

    public List<Ticker> getAllTickers() {
        return getMarketData(() -> mMarketDataCache.getAllTickers());
    }

    /**
     * User data reads are not posted to the handler; they run on the calling thread.
     */
    final Account getAccount(long userId, int assetId) {
        return mUserDataCache.getAccount(userId, assetId);
    }

    final Account getAccount(long userId, String assetSymbol) {
        return mUserDataCache.getAccount(userId, assetSymbol);
    }

    final Collection<Account> getAllAccounts(long userId){
        return mUserDataCache.getAllAccounts(userId);
    }

    final Order getOrder(long userId, long orderId) {
        return mUserDataCache.getOrder(userId, orderId);
    }

    final Order getOrder(long userId, String clientOrderId) {
        return mUserDataCache.getOrder(userId, clientOrderId);
    }

    final List<Order> getActiveOrders(long userId) {
        return mUserDataCache.getActiveOrders(userId);
    }

    public UserDataCache getUserDataCache() {
        return mUserDataCache;
    }

    /**
     * Local node whose discovery callbacks route found node info to the logger and caches by node
     * name.
     */
    private class NeexSpotClientNode extends LocalNode {

        public NeexSpotClientNode() {
            super("neex-spot", NeexSpotClientApp.this.getApplicationName());
        }

        @Override
        protected void onRequiredNodeFound(NodeInfo requiredNodeInfo) {
            switch (requiredNodeInfo.getName()) {
                case EVENT_LOGGER: {
                    if (mEventLogger == null) {
                        mEventLogger = new EventLogger(NeexSpotClientApp.this);
                    }
                    // The new info replaces the RPC client; batches already sent keep the old one.
                    mEventLogger.setRemoteNodeInfo(requiredNodeInfo);
                    break;
                }
                case MARKET_DATA_SERVER: {
                    mMarketDataCache.setServerInfo(requiredNodeInfo);
                    break;
                }
                case USER_DATA_SERVER: {
                    // Until the user data cache's init block has run, the info is kept for it.
                    if (mInitialized) {
                        mUserDataCache.setServerInfo(requiredNodeInfo);
                    } else {
                        mUserDataServerInfo = requiredNodeInfo;
                    }
                    break;
                }
            }
        }

        /**
         * Each lookup task runs on its own; names other than the three above are ignored.
         */
        @Override
        protected void onRequiredNodesChanged(List<String> newRequiredNodeNames) {
            // Every changed name is refetched.
            if (newRequiredNodeNames.contains(EVENT_LOGGER)) {
                new GetNodesTask(NeexSpotClientApp.this, this, EVENT_LOGGER).execute();
            }
            if (newRequiredNodeNames.contains(MARKET_DATA_SERVER)) {
                new GetNodesTask(NeexSpotClientApp.this, this, MARKET_DATA_SERVER).execute();
            }
            if (newRequiredNodeNames.contains(USER_DATA_SERVER)) {
                new GetNodesTask(NeexSpotClientApp.this, this, USER_DATA_SERVER).execute();
            }
        }
    }

}
