/*
 * Admin command that names the pair to remove by its symbol.
 */
package pro.ralbevio.spot.common.commands;

public class MRemovePairCommand extends MBasicCommand {
    public String pairSymbol;

    public void setPairSymbol(String pairSymbol) {
        this.pairSymbol = pairSymbol;
    }
}
