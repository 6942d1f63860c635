/*
 * Maps status codes 1 to 3 to their names; any other code yields an empty string.
 */
package pro.ralbevio.spot.historicaldata;

class OrderStatus
{
    static String nameOf(int status)
    {
        switch (status)
        {
            case 1: return "rejected";
            case 2: return "cancelled";
            case 3: return "filled";
            default: return "";
        }
    }
}
