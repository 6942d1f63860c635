/*
 * Update failure that carries only a message; only this package can create one.
 */
package pro.ralbevio.spot.marketdata;

public class InvalidUpdateIdException extends UpdateException {
    InvalidUpdateIdException(String message) {
        super(message);
    }
}
