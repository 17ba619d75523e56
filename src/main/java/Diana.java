import javax.microedition.lcdui.Graphics;

/**
 * A pop-up target of the shooting range. It waits until its time comes, slides out of cover in
 * its direction (the Point2D.move codes), aims, fires at the player and hides again; a hit takes
 * it down.
 */
class Diana
{
    /**
     * Order of play: waiting, rising, aiming, hiding, over. A hit target goes from STATE_HIT to
     * STATE_OVER after HIT_MS.
     */
    static final byte   STATE_WAITING   = 0;
    static final byte   STATE_RISING    = 1;
    static final byte   STATE_AIMING    = 2;
    static final byte   STATE_HIDING    = 3;
    static final byte   STATE_HIT       = 4;
    static final byte   STATE_OVER      = 5;

    // How long a hit target stays in view
    static final long   HIT_MS          = 600;
    // Sliding speed: one pixel per this many ms
    static final int    SLIDE_MS        = 20;

    int                 index;
    byte                state;
    int                 imageId;
    int                 width;
    int                 height;
    int                 direction;
    // The box of the cover opening; the target is clipped to it
    Point2D             position;
    Point2D             maxEdge;
    long                aimMs;
    long                appearAtMs;
    long                clock;
    long                stateMs;
    // How many pixels of the target are still behind cover
    int                 hidden;

    Diana(final int anIndex)
    {
        index = anIndex;
    }

    final void setup(final int anImageId, final int aWidth, final int aHeight, final int aDirection,
        final Point2D aPosition, final long anAimMs, final long anAppearAtMs)
    {
        imageId = anImageId;
        width = aWidth;
        height = aHeight;
        direction = aDirection;
        position = aPosition;
        // Exclusive bottom-right corner of the cover box. A 16x24 target at (10,20) gives (26,44),
        // so its last column is 25.
        maxEdge = new Point2D(aPosition.x + aWidth, aPosition.y + aHeight);
        aimMs = anAimMs;
        appearAtMs = anAppearAtMs;
        clock = 0;
        // Starts fully behind cover, so rising slides in from the whole extent.
        hidden = extent();
        setState(STATE_WAITING);
    }

    final void setState(final byte aState)
    {
        state = aState;
        // Every state change restarts stateMs, so the aim and hit times count from entering that
        // state.
        stateMs = 0;
    }

    // The target's length along its direction of travel
    final int extent()
    {
        // Directions 3 and 4 travel along x. Every other code, unknown ones included, uses the
        // height.
        return (direction == 3 || direction == 4) ? width : height;
    }

    // Top-left corner of the target as it stands now, shifted back into cover by hidden pixels
    final Point2D spritePosition()
    {
        final Point2D sprite = new Point2D(position);
        // A negative step moves against the direction, back into cover. Facing up (1) with hidden
        // 10, the sprite sits 10 pixels lower.
        sprite.move(direction, -hidden);
        return sprite;
    }

    // Whether aPoint lies on the part of the target that shows out of cover
    final boolean contains(final Point2D aPoint)
    {
        final Point2D sprite = spritePosition();
        // Intersects the sprite with the cover box, so the part still hidden never takes a hit.
        final int left = Math.max(sprite.x, position.x);
        final int top = Math.max(sprite.y, position.y);
        final int right = Math.min(sprite.x + width, maxEdge.x);
        final int bottom = Math.min(sprite.y + height, maxEdge.y);
        return aPoint.x >= left && aPoint.x < right && aPoint.y >= top && aPoint.y < bottom;
    }

    // Returns 1 while the target is still in play and 0 once it is over
    final int update(final long aDeltaMs)
    {
        // clock runs from setup across all states, so appearAtMs counts from setup.
        clock += aDeltaMs;
        stateMs += aDeltaMs;
        // Moves at least one pixel per update. 50 ms slides 2 pixels, and 10 ms is raised from 0
        // to 1.
        final int slide = (int) Math.max(1, aDeltaMs / SLIDE_MS);

        switch (state)
        {
            case STATE_WAITING :
            {
                if (clock >= appearAtMs)
                {
                    setState(STATE_RISING);
                }
                break;
            }
            case STATE_RISING :
            {
                hidden = Math.max(0, hidden - slide);
                if (hidden == 0)
                {
                    setState(STATE_AIMING);
                }
                break;
            }
            case STATE_AIMING :
            {
                if (stateMs >= aimMs)
                {
                    // Fires at the centre of the cover box, and only once, since the state leaves
                    // aiming at once.
                    cGame.shootAt(position.x + width / 2, position.y + height / 2);
                    setState(STATE_HIDING);
                }
                break;
            }
            case STATE_HIDING :
            {
                // Clamped so hidden lands exactly on extent, which the equality test below needs.
                hidden = Math.min(extent(), hidden + slide);
                if (hidden == extent())
                {
                    setState(STATE_OVER);
                }
                break;
            }
            case STATE_HIT :
            {
                if (stateMs >= HIT_MS)
                {
                    setState(STATE_OVER);
                }
                break;
            }
            default :
                break;
        }
        return state == STATE_OVER ? 0 : 1;
    }

    // Frames: 0 standing, 1 about to fire (the last third of the aim), 2 fired, 3 hit
    final void draw(final Graphics aGraphics)
    {
        int frame = 0;
        switch (state)
        {
            case STATE_WAITING :
            case STATE_OVER :
                return;
            case STATE_AIMING :
            {
                // Integer form of stateMs >= 2/3 aimMs. With aimMs 900, frame 1 shows from 600 ms.
                if (stateMs * 3 >= aimMs * 2)
                {
                    frame = 1;
                }
                break;
            }
            case STATE_HIDING :
            {
                frame = 2;
                break;
            }
            case STATE_HIT :
            {
                frame = 3;
                break;
            }
            default :
                break;
        }
        // Clipped to the cover box, so the part behind cover is not drawn.
        cGame.drawClippedSprite(aGraphics, imageId, spritePosition(), position, maxEdge, frame);
    }
}
