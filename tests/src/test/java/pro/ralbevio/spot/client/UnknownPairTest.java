/*
 * Builds a pair config for a symbol that was never added. It checks that placing an order and
 * cancelling all orders for that symbol both throw with the same message. It then places a normal
 * order on a real pair to show the client still works after the failures.
 */
package pro.ralbevio.spot.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static pro.ralbevio.spot.client.Trading.limit;

import io.bitzmart.trading.requests.MCancelAllOrdersRequestHR;

import org.junit.jupiter.api.Test;

import pro.ralbevio.spot.common.PairConfig;
import pro.ralbevio.spot.tests.Fixture;

/** An unknown pair symbol fails placeOrder and cancelAllOrders in the client, which goes on working. */
class UnknownPairTest {

    @Test
    void unknownSymbolThrowsAndTheClientGoesOn() throws Throwable {
        NeexSpotClient client = Fixture.client();
        PairConfig pair = Fixture.addPair();
        long user = Fixture.next();
        String unknown = "NONE-" + Fixture.next();
        // Only the symbol of this locally parsed config is used: the limit helper copies it into
        // the request.
        PairConfig missing = PairConfig.parseJSON("{\"id\":0,\"symbol\":\"" + unknown + "\",\"base\":\"X\",\"quote\":\"Y\","
                + "\"baseScale\":8,\"quoteScale\":8,\"quoteIncrement\":\"0.01\"}");

        RuntimeException e = assertThrows(RuntimeException.class, () -> client.placeOrder(limit(missing, user, "", "1", "10")));
        assertEquals("Invalid pair symbol '" + unknown + "'", e.getMessage());
        MCancelAllOrdersRequestHR cancelAll = new MCancelAllOrdersRequestHR();
        cancelAll.userId = user;
        cancelAll.productSymbol = unknown;
        e = assertThrows(RuntimeException.class, () -> client.cancelAllOrders(cancelAll));
        assertEquals("Invalid pair symbol '" + unknown + "'", e.getMessage());

        // The wait comes after the failures. The final order rests with status 0 because nothing
        // is on the other side of the new pair.
        Trading.await(() -> client.getPair(pair.getSymbol()), p -> true);
        assertEquals(0, client.placeOrder(limit(pair, user, "", "1", "10")).getStatus());
    }
}
