/**
 * A point in pixels, in world or screen space.
 */
class Point2D
{
    int x;
    int y;

    Point2D()
    {
    }

    Point2D(final int aX, final int aY)
    {
        x = aX;
        y = aY;
    }

    Point2D(final Point2D aPoint)
    {
        x = aPoint.x;
        y = aPoint.y;
    }

    final void set(final int aX, final int aY)
    {
        x = aX;
        y = aY;
    }

    final void set(final Point2D aPoint)
    {
        x = aPoint.x;
        y = aPoint.y;
    }

    final void setPosition(final int aX, final int aY)
    {
        x = aX;
        y = aY;
    }

    // aDirection: 1 up (y-), 2 down (y+), 3 right (x+), 4 left (x-); any other value does not move
    final void move(final int aDirection, final int aStep)
    {
        switch (aDirection)
        {
            case 1 :
                y -= aStep;
                break;
            case 2 :
                y += aStep;
                break;
            case 3 :
                x += aStep;
                break;
            case 4 :
                x -= aStep;
                break;
            default :
                break;
        }
    }

    final int distanceTo(final int aX, final int aY)
    {
        final int dx = aX - x;
        final int dy = aY - y;
        // The int cast rounds down. The sum of squares is int and overflows once it passes
        // Integer.MAX_VALUE.
        return (int) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * The side of aFrom on which aTo lies, along the longer axis: 1 above, 2 below, 3 left, 4 right,
     * 0 for the same point.
     */
    static final int direction(final Point2D aFrom, final Point2D aTo)
    {
        final int dx = aTo.x - aFrom.x;
        final int dy = aTo.y - aFrom.y;
        if (dx == 0 && dy == 0)
        {
            return 0;
        }
        // Ties go to the vertical axis, so (3,3) gives 2. The horizontal codes are the reverse of
        // move's: here 3 means aTo is to the left.
        if (Math.abs(dy) >= Math.abs(dx))
        {
            return dy < 0 ? 1 : 2;
        }
        return dx < 0 ? 3 : 4;
    }
}
