/*
 * Runs the historical spot data node application. init chains node setup, a request for the
 * historical database config entry and the init of each storage in one control flow, then
 * schedules index loading and releases the init future. The node's config callback builds the
 * MySQL pool, four storages on that pool and the unfilled order storage from the same config, so
 * the storage fields stay null until that entry arrives. Each query getter posts its storage call
 * to the application handler and blocks the calling thread on a future until the storage callback
 * delivers a list or an error.
 */
package pro.ralbevio.spot.historicaldata;

import io.bitzmart.node.InitializeNodeTask;
import io.bitzmart.node.LocalNode;
import io.bitzmart.node.NodeApplication;
import io.bitzmart.node.NodeClient;
import io.bitzmart.node.RequireConfigEntriesTask;
import io.bitzmart.os.ControlFlow;
import io.bitzmart.os.Future;
import io.bitzmart.util.MySQLConfig;
import io.bitzmart.util.MySQLPool;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pro.ralbevio.spot.historicaldata.request.QuerySpotOrderRequest;

class NeexSpotHistoricalDataClientApp extends NodeApplication<NodeApplication.Configuration, NodeClient>
{
    private static final Logger log = LoggerFactory.getLogger(NeexSpotHistoricalDataClientApp.class);

    /**
     * Created once from the database config entry; being non-null also marks the storages as
     * built, so a repeated delivery of the entry changes nothing.
     */
    private MySQLPool mMySQLPool;
    /**
     * Built from the MySQL config rather than the shared pool, initialized synchronously, and left
     * out of index loading after init.
     */
    private UnfilledOrderStorage mUnfilledOrderStorage;
    private SettledOrderStorage mSettledOrderStorage;
    private FillStorage mFillStorage;
    private LedgerStorage mLedgerStorage;

    private TradeStorage mTradeStorage;

    /**
     * Read by the init tasks and query getters; these return null until the config entry has been
     * loaded.
     */
    final UnfilledOrderStorage getUnfilledOrderStorage()
    {
        return mUnfilledOrderStorage;
    }

    final SettledOrderStorage getSettledOrderStorage()
    {
        return mSettledOrderStorage;
    }

    final FillStorage getFillStorage()
    {
        return mFillStorage;
    }

    final LedgerStorage getLedgerStorage()
    {
        return mLedgerStorage;
    }

    final TradeStorage getTradeStorage()
    {
        return mTradeStorage;
    }

    public NeexSpotHistoricalDataClientApp()
    {
        super(Configuration.class);
    }

    /**
     * Also names the worker thread the client starts and the local node in region neex-spot.
     */
    public String getApplicationName()
    {
        return "neex-spot-historicaldata";
    }

    @Override
    protected NodeClient createNodeClient(String serverHost, int serverPort)
    {
        return new NodeClient(serverHost, serverPort,
                2000, 5000);
    }

    @Override
    protected boolean enablePrometheus()
    {
        return false;
    }

    /**
     * Key of the config entry requested during init; its value is parsed as a MySQL JSON config in
     * the node's config callback.
     */
    protected String getHistoricalDbName()
    {
        return "db_historical_1000";
    }

    /**
     * Builds a new configuration whose only node server is this host and port in region neex-spot,
     * and sets it.
     */
    void setAdminServerInfo(String host, int port)
    {
        Configuration.NodeServer server = new Configuration.NodeServer();
        server.region = "neex-spot";
        server.host = host;
        server.port = port;
        Configuration config = new Configuration();
        config.node_servers.add(server);

        setConfiguration(config);
    }

    /**
     * super.init runs first. The config entry task is chained before the storage tasks because the
     * storages are only created in onRequiredConfigEntriesLoaded; a storage init task run earlier
     * would find its storage null.
     */
    @Override
    public void init()
    {
        super.init();
        NeexSpotHistoricalDataClientNode node = new NeexSpotHistoricalDataClientNode();
        ControlFlow controlFlow = new ControlFlow();
        controlFlow.__block(new InitializeNodeTask(this, node))
                .__block(new RequireConfigEntriesTask(this, node, configEntries -> {
                    // Requests the historical database entry, which reaches
                    // onRequiredConfigEntriesLoaded below.
                    configEntries.add(getHistoricalDbName());
                }))
                .__block(new InitSettledOrderStorageTask(this))
                .__block(new InitFillStorageTask(this))
                .__block(new InitLedgerStorageTask(this))
        .__block(new InitTradeStorageTask(this))
        .__block(new InitUnfilledOrderStorageTask(this))
        ;
        // Runs when the flow ends. After a success it schedules index loading for each storage.
        // It then sets the init future to the error, null on success, which releases the caller
        // blocked in init().
        controlFlow.execute((context, error)->{
            if (error == null) {
                // On failure none of this runs; the unfilled order storage is not in this list
                // either way.
                mSettledOrderStorage.scheduleIndexLoading();
                mFillStorage.scheduleIndexLoading();
                mLedgerStorage.scheduleIndexLoading();
                mTradeStorage.scheduleIndexLoading();
            }
            getInitFuture().set(error);
        });
    }

    /**
     * Local node named after the application; its config callback is where every storage gets
     * created.
     */
    private class NeexSpotHistoricalDataClientNode extends LocalNode
    {
        public NeexSpotHistoricalDataClientNode()
        {
            super("neex-spot", NeexSpotHistoricalDataClientApp.this.getApplicationName());
        }

        @Override
        protected void onRequiredConfigEntriesLoaded(Map<String, String> configEntries)
        {
            // A missing entry leaves every storage null, and a pool already built turns a repeat
            // delivery into a no-op.
            String value = configEntries.get(getHistoricalDbName());
            if (value != null && mMySQLPool == null) {
                MySQLConfig config = MySQLConfig.parseJSON(value);
                log.info("Loaded database configuration on '{}'", config.getHost());
                mMySQLPool = new MySQLPool(config);
                mSettledOrderStorage = new SettledOrderStorage(mMySQLPool);
                mFillStorage = new FillStorage(mMySQLPool);
                mLedgerStorage = new LedgerStorage(mMySQLPool);
                mTradeStorage = new TradeStorage(mMySQLPool);
                // The unfilled storage takes the parsed config itself, not the pool.
                mUnfilledOrderStorage = new UnfilledOrderStorage(config);
            }
        }
    }


    /**
     * Starts an asynchronous load that is expected to set the given future to a list or a
     * Throwable.
     */
    private interface ResultBuilder<R>{
        void build(Future<R> future);
    }

    /**
     * Posts the builder to the application handler, so each storage call runs on the handler's
     * thread, and blocks the caller on the future until a value is set. A Throwable, thrown by the
     * builder or delivered through its callback, is rethrown wrapped in RuntimeException.
     */
    private <E> List<E> getAllDataEntries(ResultBuilder<Object> builder){
        Future<Object> resultFuture = new Future<>();
        getHandler().post(()->{
            try {
                builder.build(resultFuture);
            } catch (Throwable e) {
                resultFuture.set(e); // e.g. an unknown type filter: fail the caller instead of hanging it
            }
        });
        Object result = resultFuture.get();
        // A storage callback that hands back a Throwable also lands here, since the future holds
        // Object.
        if (result instanceof Throwable) {
            throw new RuntimeException((Throwable) result);
        } else {
            // The cast checks only that the result is a List; its element type goes unchecked.
            return (List<E>) result;
        }
    }

    /**
     * Each getter below wraps one storage load with a callback that sets the future to whatever
     * the storage returns.
     */
    final List<SpotOrder> getSettledOrders(QuerySpotOrderRequest param){
      return this.getAllDataEntries(future->{
            mSettledOrderStorage.loadAllForQuerySpotOrderParam(param,r -> future.set(r));
        });
    }
    final List<SpotOrder> getSettledOrders(long userId,int pair_id,long startTime,long endTime, long beforeId,long afterId,int limit){
        return this.getAllDataEntries(future->{
           mSettledOrderStorage.loadAll(userId,pair_id,startTime,endTime,beforeId,afterId,limit,r -> future.set(r));
        });
    }

    final List<SpotOrder> getSettledOrders(long userId,int pair_id,int limit){
        return this.getAllDataEntries(future->{
           mSettledOrderStorage.loadAll(userId,pair_id,limit,r -> future.set(r));
        });
    }
    final List<SpotOrder> getSettledOrdersBefore(long userId,int pair_id,long beforeId,long beforeTime,int limit){
        return this.getAllDataEntries(future-> mSettledOrderStorage.loadAllBefore(userId,pair_id,beforeId,beforeTime,limit,r -> future.set(r)));
    }
    final List<SpotOrder> getSettledOrdersAfter(long userId,int pair_id,long afterId,long afterTime,int limit){
        return this.getAllDataEntries(future-> mSettledOrderStorage.loadAllAfter(userId,pair_id,afterId,afterTime,limit,r -> future.set(r)));
    }
    /**
     * Fills of the pair from the last ninety days of tables, newest fill id first.
     */
    final List<SpotFill> getFills(long userId,int pair_id,int limit){
        return this.getAllDataEntries(future-> mFillStorage.loadAll(userId,pair_id,limit,r -> future.set(r)));
    }
    final List<SpotFill> getFills(long userId,int pair_id,long startTime,long endTime,long beforeId,long afterId,int limit){
        return this.getAllDataEntries(future-> mFillStorage.loadAll(userId,pair_id,startTime,endTime,beforeId,afterId,limit,r -> future.set(r)));
    }
    /**
     * Pages newest first: tables from ninety days ago to one second past beforeTime, ids below
     * beforeId, where zero or less means no id bound.
     */
    final List<SpotFill> getFillsBefore(long userId,int pair_id,long beforeId,long beforeTime,int limit){
        return this.getAllDataEntries(future-> mFillStorage.loadAllBefore(userId,pair_id,beforeId,beforeTime,limit,r -> future.set(r)));
    }
    /**
     * Pages forward: ids above afterId from tables between afterTime and now, merged ascending.
     */
    final List<SpotFill> getFillsAfter(long userId,int pair_id,long afterId,long afterTime,int limit){
        return this.getAllDataEntries(future-> mFillStorage.loadAllAfter(userId,pair_id,afterId,afterTime,limit,r -> future.set(r)));
    }
    /**
     * Ledgers of the asset from the last ninety days of tables, newest ledger id first.
     */
    final List<SpotLedger> getLedgers(long userId, int asset_id,int limit){
        return this.getAllDataEntries(future-> mLedgerStorage.loadAll(userId,asset_id,limit,r -> future.set(r)));
    }
    /**
     * Same paging as getFillsBefore, bounded on ledger_id and filtered by asset.
     */
    final List<SpotLedger> getLedgersBefore(long userId,int asset_id,long beforeId,long beforeTime,int limit){
        return this.getAllDataEntries(future-> mLedgerStorage.loadAllBefore(userId,asset_id,beforeId,beforeTime,limit,r -> future.set(r)));
    }
    final List<SpotLedger> getLedgersAfter(long userId,int asset_id,long afterId,long afterTime,int limit){
        return this.getAllDataEntries(future-> mLedgerStorage.loadAllAfter(userId,asset_id,afterId,afterTime,limit,r -> future.set(r)));
    }

    /**
     * Trade queries take only a pair id; no user id is involved.
     */
    final List<SpotTrade> getTrades(int pair_id,int limit){
        return this.getAllDataEntries(future-> mTradeStorage.loadAll(pair_id,limit,r -> future.set(r)));
    }
    final List<SpotTrade> getTradesBefore(int pair_id,long beforeId,long beforeTime,int limit){
        return this.getAllDataEntries(future-> mTradeStorage.loadAllBefore(pair_id,beforeId,beforeTime,limit,r -> future.set(r)));
    }
    final List<SpotTrade> getTradesAfter(int pair_id,long afterId,long afterTime,int limit){
        return this.getAllDataEntries(future-> mTradeStorage.loadAllAfter(pair_id,afterId,afterTime,limit,r -> future.set(r)));
    }

}
