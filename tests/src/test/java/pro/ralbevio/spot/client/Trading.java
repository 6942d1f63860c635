/*
 * Builds order requests, compares decimals and waits for asynchronous client state for the trading
 * client tests. The generic builder fills the fields common to all requests, the limit builder
 * adds a price on top of it, and waiting polls a getter through Fixture.await until its value
 * passes a check.
 */
package pro.ralbevio.spot.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import io.bitzmart.trading.requests.MOrderHR;

import java.math.BigDecimal;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.function.Supplier;

import pro.ralbevio.spot.common.PairConfig;
import pro.ralbevio.spot.common.requests.MLimitOrderHR;
import pro.ralbevio.spot.tests.Fixture;

/** Order building and waiting shared by the trading client's tests. */
final class Trading {
    private Trading() {
    }

    /**
     * Sets the fields on the given request itself and returns that same object, so the caller
     * keeps the subclass type for further fields. A null qty leaves quantity null instead of
     * failing in BigDecimal.
     */
    static <T extends MOrderHR> T hr(T order, PairConfig pair, long user, String clientOrderId, String qty) {
        order.productSymbol = pair.getSymbol();
        order.userId = user;
        order.clientOrderId = clientOrderId;
        order.quantity = qty == null ? null : new BigDecimal(qty);
        return order;
    }

    static MLimitOrderHR limit(PairConfig pair, long user, String clientOrderId, String qty, String price) {
        MLimitOrderHR order = hr(new MLimitOrderHR(), pair, user, clientOrderId, qty);
        order.price = new BigDecimal(price);
        return order;
    }

    static void assertDec(String expected, BigDecimal actual) {
        // compareTo ignores scale, so "2" matches 2.00 where equals would not. A null actual fails
        // with the message instead of throwing.
        assertTrue(actual != null && new BigDecimal(expected).compareTo(actual) == 0, "expected " + expected + ", got " + actual);
    }

    /** The value once it passes the check (the client's market and user data arrive asynchronously). */
    static <T> T await(Supplier<T> getter, Predicate<T> check) throws InterruptedException {
        // Holds the latest fetched value so the failure message can show it and the passing value
        // can be returned. A null value never passes, whatever the check.
        AtomicReference<T> last = new AtomicReference<>();
        assertTrue(Fixture.await(() -> {
            last.set(getter.get());
            return last.get() != null && check.test(last.get());
        }), "condition never held, last value " + last.get());
        return last.get();
    }
}
