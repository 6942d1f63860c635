/*
 * Declares an empty package-private class with no members or behavior.
 */
package pro.ralbevio.spot.historicaldata;

class OrderCancelledReason
{
}
