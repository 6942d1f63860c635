/*
 * Admin command that sets one user's maker and taker fee rates on one pair. The pair is named by
 * its numeric id rather than its symbol, and the public fields are filled by the setters.
 */
package pro.ralbevio.spot.common.commands;

import java.math.BigDecimal;

/** The user's fee rates on one pair, e.g. 0.001 for 0.1 %. */
public class MUpdateFeeSettingCommand extends MBasicCommand {
    public long userId;
    public int pairId;
    public BigDecimal makerFee;
    public BigDecimal takerFee;

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public void setPairId(int pairId) {
        this.pairId = pairId;
    }

    public void setMakerFee(BigDecimal makerFee) {
        this.makerFee = makerFee;
    }

    public void setTakerFee(BigDecimal takerFee) {
        this.takerFee = takerFee;
    }
}
