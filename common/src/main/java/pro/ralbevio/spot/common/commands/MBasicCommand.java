package pro.ralbevio.spot.common.commands;

import io.bitzmart.event.MCommand;

/**
 * Base of the admin commands. Fields are public for the JSON encoding and the event logger; the
 * setters are those the admin client calls.
 */
public abstract class MBasicCommand extends MCommand {
    public long commandId;

    public void setCommandId(long commandId) {
        this.commandId = commandId;
    }
}
