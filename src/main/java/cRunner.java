import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A person in the city run: the hero (kind 0) steered by the held key, an enemy (kind 1) that
 * chases and strikes the hero, or a pedestrian (kind 2) walking between linked waypoints.
 */
class cRunner
{
    static final byte   KIND_HERO       = 0;
    static final byte   KIND_ENEMY      = 1;
    static final byte   KIND_PEDESTRIAN = 2;

    static final int    NO_KEY          = -10000;
    // findAngle's answer for a free spot
    static final int    FREE            = -100;

    int                 id;
    byte                kind;
    Point2D             position;
    // Index of the 10-degree step the runner faces: 0 right, 9 up, 18 left, 27 down on screen
    byte                heading;
    int                 speed;
    byte                maxSpeed;
    byte                health;
    int                 money;
    int                 deathTimer;
    // Updates left before the next shot or strike
    int                 reload;
    Waypoint            goal;
    Waypoint[]          links;
    // Where the hero's last shot ended, drawn once
    Point2D             shotEnd;

    cRunner(final int aId, final byte aKind, final Point2D aStart, final int aDirection, final byte aHealth,
        final byte aMaxSpeed)
    {
        id = aId;
        kind = aKind;
        position = new Point2D(aStart);
        // aDirection is in degrees, and the remainder is dropped: 275 gives heading 27, facing
        // down.
        heading = (byte) (aDirection / 10);
        health = aHealth;
        maxSpeed = aMaxSpeed;
    }

    final void update(final int aKey)
    {
        // Counts down every update, even while the runner is down.
        if (reload > 0)
        {
            reload--;
        }

        // A fallen runner stops and counts deathTimer up every update.
        if (health <= 0)
        {
            speed = 0;
            deathTimer++;
        }
        else if (kind == KIND_HERO)
        {
            steer(aKey);
            // A blocked step zeroes the speed, so the hero stops at a wall instead of pressing on.
            if (speed > 0 && !step(speed))
            {
                speed = 0;
            }
        }
        else if (kind == KIND_ENEMY)
        {
            chase();
        }
        else
        {
            walk();
        }

        // The world view scrolls by the camera's move since the last update
        if (kind == KIND_HERO)
        {
            // lastCamera keeps the old camera so the view can scroll by the difference. set copies
            // the coordinates, so later moves do not change it.
            cGame.lastCamera.set(cGame.camera);
            cGame.camera.set(position);
        }
    }

    final void steer(final int aKey)
    {
        switch (aKey)
        {
            case Canvas.LEFT :
            {
                // Left adds one step, counter-clockwise. Right adds 35, which is one step back
                // modulo 36 without going negative.
                heading = (byte) ((heading + 1) % 36);
                break;
            }
            case Canvas.RIGHT :
            {
                heading = (byte) ((heading + 35) % 36);
                break;
            }
            case Canvas.UP :
            {
                if (speed < maxSpeed)
                {
                    speed++;
                }
                break;
            }
            case Canvas.DOWN :
            {
                if (speed > 0)
                {
                    speed--;
                }
                break;
            }
            case Canvas.FIRE :
            {
                shoot();
                break;
            }
            default :
                break;
        }
    }

    // Moves aLength pixels along the heading unless a wall is there; answers whether it moved
    final boolean step(final int aLength)
    {
        final int angle = cGame.world.multiplyByTen(heading);
        final int x = position.x + cGame.cosAt(angle).multiply(aLength);
        // Screen y grows downward, so a positive sine subtracts from y.
        final int y = position.y - cGame.sinAt(angle).multiply(aLength);
        // Any answer other than FREE at the new point blocks the move, and the runner stays where
        // it was.
        if (cGame.world.findAngle(x, y, position.x, position.y, true) != FREE)
        {
            return false;
        }
        position.set(x, y);
        return true;
    }

    // Steps toward aTarget along the longer axis, or along the other where a wall is in the way
    final boolean moveToward(final Point2D aTarget)
    {
        final int dx = aTarget.x - position.x;
        final int dy = aTarget.y - position.y;
        final boolean xFirst = Math.abs(dx) >= Math.abs(dy);
        // The same step codes as heading: 0 right, 18 left, 9 up, 27 down.
        final byte alongX = (byte) (dx >= 0 ? 0 : 18);
        final byte alongY = (byte) (dy < 0 ? 9 : 27);

        heading = xFirst ? alongX : alongY;
        // Capping the step at the remaining distance lands the runner on the target, which
        // followRoute's zero-distance test needs.
        if (step(Math.min(speed, xFirst ? Math.abs(dx) : Math.abs(dy))))
        {
            return true;
        }
        final int other = xFirst ? Math.abs(dy) : Math.abs(dx);
        heading = xFirst ? alongY : alongX;
        // If the other axis is already lined up there is nothing to try, and the answer is false.
        return other > 0 && step(Math.min(speed, other));
    }

    // The others move at half their top speed; a hit slows them down for a while
    final void regainSpeed()
    {
        // Speed rises one per update to half the top speed, in integer division: maxSpeed 5 gives
        // 2.
        if (speed < maxSpeed / 2)
        {
            speed++;
        }
    }

    final void walk()
    {
        regainSpeed();
        followRoute(null);
    }

    final void chase()
    {
        final cRunner hero = cGame.hero;
        regainSpeed();
        final int distance = position.distanceTo(hero.position.x, hero.position.y);
        if (distance < 16)
        {
            // Within reach the enemy stays put and strikes every twenty updates
            if (reload == 0 && hero.health > 0)
            {
                reload = 20;
                cGame.hitRunner(hero, position, 16, -3, -1);
            }
            return;
        }
        // Under 64 pixels it walks straight at the hero. A successful step drops the route goal,
        // so the route later restarts from the nearest waypoint.
        if (distance < 64 && moveToward(hero.position))
        {
            goal = null;
            return;
        }
        // Farther away it runs the route toward the hero
        followRoute(hero);
    }

    /**
     * Walks from waypoint to waypoint, starting at the nearest one. At each waypoint it takes a
     * random link, or with aChased the link closest to that runner.
     */
    final void followRoute(final cRunner aChased)
    {
        if (goal == null)
        {
            goal = cGame.world.nearestWaypoint(position.x, position.y);
        }
        else if (position.distanceTo(goal.position.x, goal.position.y) == 0)
        {
            final int count = collectLinks();
            // With no links, the goal stays and the runner keeps standing on it.
            if (aChased == null && count > 0)
            {
                goal = links[cGame.randomInt(count)];
            }
            for (int i = 0; aChased != null && i < count; i++)
            {
                // i == 0 always takes the first link, so the old goal never wins. A later link
                // replaces it only if strictly closer, so ties keep the earlier one.
                if (i == 0 || links[i].position.distanceTo(aChased.position.x, aChased.position.y)
                    < goal.position.distanceTo(aChased.position.x, aChased.position.y))
                {
                    goal = links[i];
                }
            }
        }
        if (!moveToward(goal.position))
        {
            // Blocked on both axes: dropping the goal makes the next update start again from the
            // nearest waypoint.
            goal = null;
        }
    }

    final int collectLinks()
    {
        if (links == null)
        {
            // Sized once to the waypoint count, which holds any link list. Entries past the
            // returned count are left over from earlier calls.
            links = new Waypoint[cGame.world.waypoints.length];
        }
        return cGame.world.collectWaypoints((byte) goal.uid, links);
    }

    // The shot flies along the heading until it hits a runner or a wall, at most 96 pixels
    final void shoot()
    {
        if (reload > 0)
        {
            return;
        }
        // With the countdown in update, this allows at most one shot every four updates.
        reload = 4;
        cGame.playTrack(cGame.TRACK_SHOT, 1);

        final int angle = cGame.world.multiplyByTen(heading);
        final FloatInt cos = cGame.cosAt(angle);
        final FloatInt sin = cGame.sinAt(angle);
        // Only runners taken down by this shot are paid for. A hit that does not take one down
        // pays nothing.
        final int fallenBefore = countFallen();
        shotEnd = new Point2D();
        // Samples 11 points, from 16 to 96 pixels out in steps of 8.
        for (int range = 16; range <= 96; range += 8)
        {
            shotEnd.set(position.x + cos.multiply(range), position.y - sin.multiply(range));
            if (cGame.world.findAngle(shotEnd.x, shotEnd.y, position.x, position.y, true) != FREE)
            {
                return;
            }
            if (cGame.hitAnyRunner(id, shotEnd, 10, -2, -3))
            {
                // Each runner taken down pays the hero
                money += 5 * (countFallen() - fallenBefore);
                return;
            }
        }
    }

    static final int countFallen()
    {
        int count = 0;
        for (int i = 0; i < cGame.runners.length; i++)
        {
            // Counts every runner, the hero included.
            if (cGame.runners[i].health <= 0)
            {
                count++;
            }
        }
        return count;
    }

    // Frames: 0-3 facing right, up, left, down (4-7 for pedestrians), 8 down on the ground
    final void draw(final Graphics aGraphics)
    {
        final Point2D screen = cGame.toScreen(position);
        int frame = 8;
        if (health > 0)
        {
            // The +4 centres each quarter on its axis: headings 32-35 and 0-4 give 0, 5-13 give 1.
            frame = ((heading + 4) % 36) / 9;
            if (kind == KIND_PEDESTRIAN)
            {
                frame += 4;
            }
        }
        cGame.drawSprite(aGraphics, kind == KIND_HERO ? 5 : (cGame.curMission == 1 ? 7 : 6), screen.x, screen.y,
            frame);

        if (shotEnd != null)
        {
            final Point2D end = cGame.toScreen(shotEnd);
            aGraphics.setColor(16776960);
            aGraphics.drawLine(screen.x, screen.y, end.x, end.y);
            // Cleared once drawn, so each shot's line shows for a single frame.
            shotEnd = null;
        }
    }

    final void dispose()
    {
        position = null;
        goal = null;
        links = null;
        shotEnd = null;
    }
}
