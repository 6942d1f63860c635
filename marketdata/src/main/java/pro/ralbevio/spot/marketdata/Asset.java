/*
 * Market asset that sets the inherited id and symbol when built, and keeps a disabled flag that
 * only package code can change.
 */
package pro.ralbevio.spot.marketdata;

import io.bitzmart.trading.Entity;

public class Asset extends Entity {

    private boolean mDisabled;

    final boolean isDisabled() {
        return mDisabled;
    }

    final void setDisabled() {
        mDisabled = true;
    }

    final void clearDisabled() {
        mDisabled = false;
    }

    Asset(int id, String symbol) {
        mId = id;
        mSymbol = symbol;
    }

    @Override
    public String toString() {
        // For example, symbol "ABC" with id 7 prints "ABC[7]".
        return String.format("%s[%d]", mSymbol, mId);
    }
}
