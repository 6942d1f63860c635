/*
 * A checked UpdateException subtype for unknown data types that carries only a message.
 */
package pro.ralbevio.spot.marketdata;

public class UnknownDataTypeException extends UpdateException {

    UnknownDataTypeException(String message) {
        super(message);
    }

}
