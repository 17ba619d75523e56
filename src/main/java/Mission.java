import java.io.IOException;
import java.io.InputStream;

/**
 * One part of a city mission. Record layout, all big-endian ints: hero start x, y; target x, y;
 * then three point lists (enemies, pedestrians, camera path), each a count followed by x, y pairs.
 */
class Mission
{
    Point2D     heroStart;
    Point2D     target;
    Point2D[]   enemies;
    Point2D[]   pedestrians;
    Point2D[]   cameraPath;

    Mission(final InputStream aStream) throws IOException
    {
        // These reads must follow the record layout; each one consumes the stream in order.
        heroStart = readPoint(aStream);
        target = readPoint(aStream);
        enemies = readPoints(aStream);
        pedestrians = readPoints(aStream);
        cameraPath = readPoints(aStream);
    }

    static final Point2D readPoint(final InputStream aStream) throws IOException
    {
        // x is read before y, matching the record.
        final int x = cGame.readInt(aStream);
        return new Point2D(x, cGame.readInt(aStream));
    }

    static final Point2D[] readPoints(final InputStream aStream) throws IOException
    {
        // The count comes first and sizes the array. A negative count throws
        // NegativeArraySizeException.
        final Point2D[] points = new Point2D[cGame.readInt(aStream)];
        for (int i = 0; i < points.length; i++)
        {
            points[i] = readPoint(aStream);
        }
        return points;
    }
}
