package pro.ralbevio.spot.common.commands;

import java.math.BigDecimal;

/** Adds amount to the user's available balance of the asset; the command id is the transfer id. */
public class MTransferCommand extends MBasicCommand {
    public long userId;
    public String assetSymbol;
    public BigDecimal amount;

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public void setAssetSymbol(String assetSymbol) {
        this.assetSymbol = assetSymbol;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }
}
