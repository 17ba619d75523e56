/**
 * A fixed-point number: whole + fraction / 100000, both parts carrying the sign.
 */
class FloatInt
{
    static final int    SCALE   = 100000;

    int                 whole;
    int                 fraction;

    FloatInt(final int aWhole, final int aFraction)
    {
        whole = aWhole;
        fraction = aFraction;
    }

    // The product with an integer, rounded toward zero
    final int multiply(final int aValue)
    {
        // whole is scaled first in int. For 0 and -34202 times 10 it gives -342020 / 100000, which
        // truncates to -3.
        return (int) (((long) aValue * (whole * SCALE + fraction)) / SCALE);
    }
}
