/*
 * Checks that AccountSet keeps one account per asset, replaces it only with a strictly higher
 * version, and serves that account both by asset id and by symbol.
 */
package pro.ralbevio.spot.userdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

class AccountSetTest {
    /**
     * Builds an account from JSON with short keys; available is inserted unquoted, so it is parsed
     * as a JSON number.
     */
    static Account account(long userId, int assetId, String symbol, String available, long version) {
        return Account.parseFrom(JSON.parseObject("{\"u\":" + userId + ",\"e\":" + assetId + ",\"s\":\"" + symbol
                + "\",\"a\":" + available + ",\"h\":0,\"v\":" + version + "}"));
    }

    @Test
    void onlyAHigherVersionReplacesAnAccount() {
        AccountSet set = new AccountSet();
        Account v2 = account(7, 1, "BTC", "2", 2);
        assertTrue(set.add(v2));
        assertFalse(set.add(account(7, 1, "BTC", "9", 2)));
        assertFalse(set.add(account(7, 1, "BTC", "1", 1)));
        assertSame(v2, set.get(1));
        assertSame(v2, set.get("BTC"));

        Account v3 = account(7, 1, "BTC", "3.5", 3);
        // Version 3 replaces version 2 under both keys, and the set still holds only one account.
        assertTrue(set.add(v3));
        assertSame(v3, set.get(1));
        assertSame(v3, set.get("BTC"));
        assertEquals(new BigDecimal("3.5"), set.get("BTC").getAvailable());
        assertEquals(1, set.items().size());
    }
}
