/*
 * Checked exception with no message or fields of its own.
 */
package pro.ralbevio.spot.userdata;

public class InvalidUpdateTimeException extends Exception {
}
