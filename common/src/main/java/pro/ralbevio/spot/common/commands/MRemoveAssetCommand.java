/*
 * Admin command that carries the symbol of the asset to remove.
 */
package pro.ralbevio.spot.common.commands;

public class MRemoveAssetCommand extends MBasicCommand {
    public String assetSymbol;

    public void setAssetSymbol(String assetSymbol) {
        this.assetSymbol = assetSymbol;
    }
}
