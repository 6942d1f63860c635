// Stand-in for the exchange's event logger (neex-spot-eventlogger): decodes QRPC requests and commands for the exchange.
package pro.ralbevio.spot.standin;

import io.bitzmart.event.QEvent;
import io.bitzmart.qrpc.QRPCServer;
import io.bitzmart.trading.requests.MCancelAllOrdersRequest;
import io.bitzmart.trading.requests.MCancelOrderRequest;
import io.bitzmart.trading.requests.MOrder;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pro.ralbevio.spot.common.commands.MBasicCommand;

/** Create it on the exchange's Looper thread: it listens at once and hands every event to the exchange there. */
public class EventLogger {
    private static final Logger log = LoggerFactory.getLogger(EventLogger.class);

    public static final int PORT = 10444;

    private final Exchange mExchange;
    private long mNextEventId = 1;

    public EventLogger(int port, Exchange exchange) throws IOException {
        mExchange = exchange;
        new QRPCServer(port, this::onEvent);
    }

    /** Status byte 0 when the event is accepted, 1 when it cannot be decoded or the command is refused. */
    private int onEvent(QEvent event) {
        Object message;
        try {
            message = event.decode();
        } catch (RuntimeException e) {
            log.warn("Cannot decode {}: {}", event.getType(), e.toString());
            return 1;
        }
        if (message instanceof MOrder order) {
            mExchange.placeOrder(order.toOrder(mNextEventId++, System.currentTimeMillis()));
        } else if (message instanceof MCancelOrderRequest request) {
            mExchange.cancelOrder(request);
        } else if (message instanceof MCancelAllOrdersRequest request) {
            mExchange.cancelAllOrders(request);
        } else if (message instanceof MBasicCommand command) {
            return mExchange.apply(command) ? 0 : 1;
        } else {
            log.warn("Unknown event {}", event.getType());
            return 1;
        }
        return 0;
    }
}
