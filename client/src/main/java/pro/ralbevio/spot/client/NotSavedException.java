/*
 * Thrown to callers whose request batch failed to reach the event logger.
 */
package pro.ralbevio.spot.client;

public class NotSavedException extends Exception {
}
