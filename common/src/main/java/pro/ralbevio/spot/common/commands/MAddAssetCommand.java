/*
 * Admin command that carries the symbol of an asset to add.
 */
package pro.ralbevio.spot.common.commands;

public class MAddAssetCommand extends MBasicCommand {
    public String assetSymbol;

    public void setAssetSymbol(String assetSymbol) {
        this.assetSymbol = assetSymbol;
    }
}
