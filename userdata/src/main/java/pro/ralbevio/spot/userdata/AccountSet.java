/*
 * Indexes accounts both by asset id and by asset symbol. An account is admitted only when it is
 * new or has a higher version than the one already held, so stale updates are dropped.
 */
package pro.ralbevio.spot.userdata;

import com.alibaba.fastjson.JSONArray;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AccountSet implements Iterable<Account> {
    private final Map<Integer, Account> mItemById = new HashMap<>();
    private final Map<String, Account> mItemBySymbol = new HashMap<>();

    public AccountSet() {
    }

    /**
     * The copy shares the same Account objects; only the two maps are new.
     */
    AccountSet(AccountSet other) {
        for (Account a : other.mItemById.values())
            add(a);
    }

    @Override
    public Iterator<Account> iterator() {
        return mItemById.values().iterator();
    }

    /**
     * Returns the live map view, so it reflects later adds; the order is the HashMap's, not
     * insertion order.
     */
    public Collection<Account> items() {
        return mItemById.values();
    }

    public Account get(int assetId) {
        return mItemById.get(assetId);
    }

    public Account get(String assetSymbol) {
        return mItemBySymbol.get(assetSymbol);
    }

    public boolean add(Account account) {
        Account a = mItemById.get(account.getAssetId());
        // Equal versions are rejected too: with version 5 held, an incoming 5 returns false, and
        // an incoming 6 replaces the entry in both maps.
        if (a != null && a.getVersion() >= account.getVersion())
            return false;
        mItemById.put(account.getAssetId(), account);
        mItemBySymbol.put(account.getAssetSymbol(), account);
        return true;
    }

    public JSONArray toJSONArray() {
        JSONArray json = new JSONArray();
        for (Account e : mItemById.values())
            json.add(e.toJSONObject());
        return json;
    }

    static AccountSet parseFrom(JSONArray json) {
        AccountSet set = new AccountSet();
        for (int i = 0; i < json.size(); ++i) {
            set.add(Account.parseFrom(json.getJSONObject(i)));
        }
        return set;
    }
}
