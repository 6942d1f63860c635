/*
 * Maps ledger type codes 1 to 4 to their names; any other code throws IllegalStateException.
 */
package pro.ralbevio.spot.historicaldata;

class LedgerType
{
    static String nameOf(int type)
    {
        switch (type)
        {
            case 1: return "transfer";
            case 2: return "trade";
            case 3: return "fee";
            case 4: return  "rebate";
            default: throw new IllegalStateException();
        }
    }
}
