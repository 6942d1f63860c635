/*
 * A checked UpdateException subtype for unknown symbols that carries only a message.
 */
package pro.ralbevio.spot.marketdata;

public class UnknownSymbolException extends UpdateException {

    UnknownSymbolException(String message) {
        super(message);
    }

}
