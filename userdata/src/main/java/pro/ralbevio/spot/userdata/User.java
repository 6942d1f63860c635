/*
 * Holds one user's id, accounts, active orders and settled orders, plus next/prev links and a
 * locked flag for a double-linked list that the user belongs to. The id constructor creates empty
 * collections, the copy constructor builds new sets from another user's sets, and parseFrom reads
 * the keys i, a, ao and so. The settled set gets the argument 200 both when it is created here and
 * when it is parsed. Lookups by order id or client order id check active orders first and fall
 * back to settled orders.
 */
package pro.ralbevio.spot.userdata;

import com.alibaba.fastjson.JSONObject;

public class User {

    /**
     * User id.
     */
    private long id;

    /**
     * User accounts.
     */
    private AccountSet accounts;

    /**
     * User active orders.
     */
    private ActiveOrderSet activeOrders;

    /**
     * User settled orders.
     */
    private SettledOrderSet settledOrders;

    /**
     * Links of the double-linked list the users belong to.
     */
    User next;
    User prev;

    /**
     * Whether the user is locked.
     */
    boolean locked;

    /**
     * Leaves every collection null; parseFrom assigns all fields right after using it.
     */
    User()
    {
    }

    User(long id)
    {
        this.id = id;
        this.accounts = new AccountSet();
        this.activeOrders = new ActiveOrderSet();
        this.settledOrders = new SettledOrderSet(200);
    }

    /**
     * next, prev and locked are not copied, so the copy starts unlinked and unlocked.
     */
    User(User other)
    {
        this.id = other.id;
        this.accounts = new AccountSet(other.accounts);
        this.activeOrders = new ActiveOrderSet(other.activeOrders);
        this.settledOrders = new SettledOrderSet(other.settledOrders);
    }

    Order getOrder(long orderId)
    {
        // If an id is in both sets, the active order is returned.
        Order order = activeOrders.get(orderId);
        if (order == null) order = settledOrders.get(orderId);
        return order;
    }

    Order getOrder(String clientOrderId)
    {
        Order order = activeOrders.get(clientOrderId);
        if (order == null) order = settledOrders.get(clientOrderId);
        return order;
    }

    public long getId()
    {
        return id;
    }

    public AccountSet getAccounts()
    {
        return accounts;
    }

    public ActiveOrderSet getActiveOrders()
    {
        return activeOrders;
    }

    public SettledOrderSet getSettledOrders()
    {
        return settledOrders;
    }

    static User parseFrom(JSONObject jsonObject)
    {
        User user = new User();

        user.id = jsonObject.getLong("i");
        user.accounts = AccountSet.parseFrom(jsonObject.getJSONArray("a"));
        user.activeOrders = ActiveOrderSet.parseFrom(jsonObject.getJSONArray("ao"));
        user.settledOrders = SettledOrderSet.parseFrom(jsonObject.getJSONArray("so"), 200);

        return user;
    }
}
