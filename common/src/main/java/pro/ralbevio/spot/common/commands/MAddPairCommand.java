/*
 * Admin command that carries a new pair's settings as PairConfig JSON text.
 */
package pro.ralbevio.spot.common.commands;

public class MAddPairCommand extends MBasicCommand {
    /** PairConfig JSON text. */
    public String config;

    public void setConfig(String config) {
        this.config = config;
    }
}
