/*
 * A checked exception that serves as the base for update failures and carries only a message.
 */
package pro.ralbevio.spot.marketdata;

public class UpdateException extends Exception {

    UpdateException(String message) {
        super(message);
    }

}
