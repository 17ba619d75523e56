/**
 * A point of the city's route graph; uid is its index in the map's waypoint table.
 */
class Waypoint
{
    /**
     * cRunner passes uid cast to a byte, so it has to stay below 128.
     */
    int         uid;
    Point2D     position;
    byte        type;
    byte        faction;

    Waypoint(final int aUid, final Point2D aPosition, final byte aType, final byte aFaction)
    {
        uid = aUid;
        position = aPosition;
        type = aType;
        faction = aFaction;
    }
}
