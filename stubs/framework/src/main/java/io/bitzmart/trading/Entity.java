// Stand-in for the framework's io.bitzmart.trading.Entity: something with an id and a symbol (asset, product).
package io.bitzmart.trading;

public class Entity {
    protected int mId;
    protected String mSymbol;

    public int getId() {
        return mId;
    }

    public String getSymbol() {
        return mSymbol;
    }
}
