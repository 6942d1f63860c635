/*
 * Builds spot admin commands (fee settings, transfers, asset and pair add/remove) and delivers
 * each one to the node registered as the event logger. Every public operation funnels into
 * sendCommand, which posts the delivery onto the application's handler and gets the outcome back
 * through a Future, rethrowing any failure to the caller. setServerInfo and setLocalNodeName
 * return this for chaining and belong before init, which starts the application on its own thread.
 */
package pro.ralbevio.spot.admin;

import io.bitzmart.event.MCommand;
import io.bitzmart.event.QCommand;
import io.bitzmart.event.QCommandMessage;
import io.bitzmart.node.NodeInfo;
import io.bitzmart.os.Future;
import io.bitzmart.qrpc.QRPCClient;

import java.math.BigDecimal;
import java.net.ConnectException;
import java.util.concurrent.Executors;

import pro.ralbevio.spot.common.commands.MAddAssetCommand;
import pro.ralbevio.spot.common.commands.MAddPairCommand;
import pro.ralbevio.spot.common.commands.MBasicCommand;
import pro.ralbevio.spot.common.commands.MRemoveAssetCommand;
import pro.ralbevio.spot.common.commands.MRemovePairCommand;
import pro.ralbevio.spot.common.commands.MTransferCommand;
import pro.ralbevio.spot.common.commands.MUpdateFeeSettingCommand;

/**
 * A tool client that sends admin commands to the event logger, used to modify user's balance, add assets, etc.
 */
public class NeexSpotAdminClient {

    /**
     * Single application instance shared by every command; sendCommand uses its handler and main
     * node, so init has to run first.
     */
    private final NeexSpotAdminClientApp mApplication = new NeexSpotAdminClientApp();

    /**
     * Update user fee settings.
     */
    public void updateFeeSettings(long requestNo, long userId, int pairId, BigDecimal takerFee, BigDecimal makerFee) throws Throwable {
        MUpdateFeeSettingCommand cmd = new MUpdateFeeSettingCommand();
        cmd.setMakerFee(makerFee);
        cmd.setTakerFee(takerFee);
        cmd.setUserId(userId);
        cmd.setPairId(pairId);
        // The request number becomes the command id, as the transfer id does in transfer; asset
        // and pair commands set no id.
        cmd.setCommandId(requestNo);
        sendCommand(cmd);
    }

    /**
     * Send a basic admin command
     */
    public void sendBasicCommand(MBasicCommand basicCommand) throws Throwable {
        sendCommand(basicCommand);
    }

    /**
     * Transfer an amount of an asset to a user
     */
    public void transfer(long transferId, long userId, String assetSymbol, BigDecimal amount) throws Throwable {
        MTransferCommand cmd = new MTransferCommand();
        cmd.setCommandId(transferId);
        cmd.setUserId(userId);
        cmd.setAssetSymbol(assetSymbol);
        cmd.setAmount(amount);
        sendCommand(cmd);
    }

    /**
     * Add new asset
     */
    public void addAsset(String symbol) throws Throwable {
        MAddAssetCommand cmd = new MAddAssetCommand();
        cmd.setAssetSymbol(symbol);
        sendCommand(cmd);
    }

    /**
     * Remove an asset
     */
    public void removeAsset(String symbol) throws Throwable {
        MRemoveAssetCommand cmd = new MRemoveAssetCommand();
        cmd.setAssetSymbol(symbol);
        sendCommand(cmd);
    }

    /**
     * Add new pair
     */
    public void addPair(String config) throws Throwable {
        MAddPairCommand cmd = new MAddPairCommand();
        cmd.setConfig(config);
        sendCommand(cmd);
    }

    /**
     * Remove a pair
     */
    public void removePair(String symbol) throws Throwable {
        MRemovePairCommand cmd = new MRemovePairCommand();
        cmd.setPairSymbol(symbol);
        sendCommand(cmd);
    }

    /**
     * Each call opens a fresh QRPC connection to the event logger, sends one command message and
     * closes it; no connection is reused across calls.
     */
    public void sendCommand(MCommand cmd) throws Throwable {
        Future<Throwable> future = new Future<>();
        // Delivery runs on the application's handler, not the caller's thread; the outcome comes
        // back only through the future, with null meaning success.
        mApplication.getHandler().post(() -> {
            try {
                NodeInfo eventLogger = mApplication.getMainNode().getNodeInfo(NeexSpotAdminClientApp.EVENT_LOGGER, 0);
                // A missing event logger becomes a ConnectException, which the catch below stores
                // for the caller to rethrow.
                if (eventLogger == null) {
                    throw new ConnectException();
                }
                QRPCClient client = new QRPCClient(eventLogger.getAddress(), eventLogger.getPort());
                try {
                    client.connect();
                    // The result of toQEvent is cast to QCommand; a ClassCastException here
                    // reaches the caller like any other error.
                    client.send(new QCommandMessage((QCommand) cmd.toQEvent()));
                } finally {
                    // Closing in finally releases the client even when connect or send throws.
                    client.close();
                }
                future.set(null);
            } catch (Throwable e) {
                future.set(e);
            }
        });
        // Any Throwable stored by the posted task, runtime errors included, is rethrown unchanged.
        if (future.get() != null) {
            throw future.get();
        }
    }

    public NeexSpotAdminClient init() {
        // The init future is fetched before the worker starts, so the wait below is on the same
        // future that the application's init flow sets.
        final Future<Throwable> initFuture = mApplication.getInitFuture();
        Executors.newSingleThreadExecutor().execute(() -> {
            Thread.currentThread().setName("neex-spot-adminclient");
            mApplication.init();
            mApplication.run();
        });
        initFuture.get();
        return this;
    }

    public NeexSpotAdminClient setServerInfo(String host, int port) {
        mApplication.setServerInfo(host, port);
        return this;
    }

    /**
     * Call this before init, because the local node is created with this name during init and
     * getMainNode looks nodes up by it.
     */
    public NeexSpotAdminClient setLocalNodeName(String v) {
        mApplication.setLocalNodeName(v);
        return this;
    }
}
