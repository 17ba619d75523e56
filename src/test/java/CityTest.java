/*
 * Drives the game through the Phone test runner: tests start missions, press or hold keys, wait
 * for game states, then assert on cGame's static state, its runners and sampled screen pixels. The
 * helpers toPlay and reachTarget carry a loaded mission into play and on to its result screen, and
 * tileColour samples one tile frame from the tile image. Most tests first start a mission or go to
 * the main menu, because all tests share cGame's static state. Some build a cWorld or runners
 * directly to check tile angles, waypoint links, hits and trig tables without a running level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Phone.class)
public class CityTest
{
    /**
     * Same value as cRunner.FREE, the findAngle answer for an open spot; it lies outside the wall
     * angles 90 to 360 that these tests expect.
     */
    static final int    FREE    = -100;

    // From the loaded mission through its briefing and camera flight into play
    static void toPlay()
    {
        // Each press is followed by a wait for the state it leads to, so the next press acts on
        // that state and not on the screen before it.
        Phone.press(Phone.FIRE);
        Phone.waitFor(cGame.INIT_MISSION_CONTINUE, 1);
        Phone.press(Phone.FIRE);
        Phone.waitFor(cGame.STATE_PLAY, 1);
    }

    static void reachTarget()
    {
        // Puts the hero 10 pixels left of the target on the same row; the tests rely on this
        // counting as reached and on the result state following.
        cGame.hero.position.set(cGame.targetPos.x - 10, cGame.targetPos.y);
        Phone.waitFor(cGame.STATE_RESULT);
    }

    static int tileColour(final int aFrame)
    {
        // Frames run down a column of four 16-pixel tiles and then on to the next column; the
        // sample is the tile's centre, so frame 6 gives (24, 40).
        return Phone.rgb(cGame.images[8], (aFrame >> 2) * 16 + 8, (aFrame % 4) * 16 + 8);
    }

    @Test
    public void missionOneBriefsOverTheMapFliesTheCameraThenPlays()
    {
        // The asserts below expect the runner table to hold the hero first, enemies next and
        // pedestrians last, with targetPos being the mission's own target object.
        Phone.startMission(1);
        final Mission part = cGame.world.missions[0];
        assertEquals(1 + part.enemies.length + part.pedestrians.length, cGame.runners.length);
        assertSame(cGame.hero, cGame.runners[0]);
        assertEquals(1, cGame.runners[1].kind);
        assertEquals(2, cGame.runners[cGame.runners.length - 1].kind);
        assertEquals(part.heroStart.x, cGame.hero.position.x);
        assertEquals(part.heroStart.y, cGame.hero.position.y);
        assertSame(part.target, cGame.targetPos);
        assertEquals(90, cGame.timeLimit);
        assertEquals(Phone.BANNER, Phone.pixel(5, 100));
        assertEquals(tileColour(cGame.world.fallbackTile), Phone.pixel(120, 55));

        Phone.press(Phone.FIRE);
        Phone.waitFor(cGame.INIT_MISSION_CONTINUE, 1);
        // The second press is held back until the camera has flown more than 20 pixels past the
        // hero, which shows the flight is under way.
        Phone.waitUntil("camera flies along the path", new Phone.Condition()
        {
            public boolean met()
            {
                return cGame.camera.x > cGame.hero.position.x + 20;
            }
        });
        Phone.press(Phone.FIRE);
        Phone.waitFor(cGame.STATE_PLAY, 1);
        // In play the camera sits on the hero, since cRunner.update copies the hero's position
        // into cGame.camera on every update.
        assertEquals(cGame.hero.position.x, cGame.camera.x);
        assertEquals(cGame.hero.position.y, cGame.camera.y);
    }

    @Test
    public void heroTurnsRunsStopsAtBlocksAndTheViewScrollsCleanly()
    {
        Phone.startMission(1);
        toPlay();
        final cRunner hero = cGame.hero;
        final int startX = hero.position.x;

        // Holding UP adds one to speed per update up to maxSpeed; holding for another 300 ms then
        // shows the speed stays at 7.
        Phone.holdUntil(Phone.UP, new Phone.Condition()
        {
            public boolean met()
            {
                return hero.speed == 7;
            }
        });
        Phone.hold(Phone.UP);
        Phone.pause(300);
        Phone.release(Phone.UP);
        assertEquals(7, hero.speed);
        // x must grow, so the test expects the hero to start facing right.
        assertTrue(hero.position.x > startX + 30);
        assertEquals(hero.position.x, cGame.camera.x);

        // The arrow at the right edge points to the target, blinking
        Phone.waitUntil("arrow right", new Phone.Condition()
        {
            public boolean met()
            {
                return Phone.pixel(230, 160) == Phone.rgb(cGame.images[2], 40, 72);
            }
        });

        // DOWN takes one off speed per update, down to zero.
        Phone.holdUntil(Phone.DOWN, new Phone.Condition()
        {
            public boolean met()
            {
                return hero.speed == 0;
            }
        });
        // Left turns counter-clockwise in 10-degree steps; facing up he runs into the block
        Phone.holdUntil(Phone.LEFT, new Phone.Condition()
        {
            // LEFT adds one 10-degree step per update, modulo 36; heading 9 faces up on screen.
            public boolean met()
            {
                return hero.heading == 9;
            }
        });
        Phone.holdUntil(Phone.UP, new Phone.Condition()
        {
            public boolean met()
            {
                return hero.speed > 1;
            }
        });
        // Once step finds a wall, update sets speed to 0; the hero must then stand on open ground
        // just below the block.
        Phone.waitUntil("stopped by the block", new Phone.Condition()
        {
            public boolean met()
            {
                return hero.speed == 0;
            }
        });
        assertTrue(hero.position.y >= 16 && hero.position.y < 40);
        assertEquals(FREE, cGame.world.findAngle(hero.position.x, hero.position.y, 0, 0, true));

        // After scrolling right and up, the buffered view still shows the map under the camera
        Phone.pause(300);
        // Screen points map to tiles as (camera + screen - centre) >> 4 with the centre at (120,
        // 160): camera.x 200 and sx 24 give 104 >> 4 = tile 6. Tiles off the map show the fallback
        // tile; on the map, the overlay value minus one is the frame.
        for (int sy = 24; sy < 296; sy += 13)
        {
            for (int sx = 24; sx < 216; sx += 13)
            {
                final int x = (cGame.camera.x + sx - 120) >> 4;
                final int y = (cGame.camera.y + sy - 160) >> 4;
                final int frame = x >= 0 && y >= 0 && x < cGame.world.width && y < cGame.world.height
                    ? cGame.world.overlayTiles[x][y] - 1 : cGame.world.fallbackTile;
                assertEquals("view at " + sx + "," + sy, tileColour(frame), Phone.rgb(cGame.backBuffer, sx, sy));
            }
        }

        assertTrue(cGame.timePlayed >= 1);
    }

    @Test
    public void enemiesChaseAndHurtShotsTakeDownAndPayPedestriansWalkRoutes()
    {
        Phone.startMission(1);
        toPlay();
        final cRunner hero = cGame.hero;
        // Clearing goal makes followRoute pick the nearest waypoint, which the test expects to be
        // uid 6.
        final cRunner walker = cGame.runners[3];
        walker.position.set(234, 232);
        walker.goal = null;
        Phone.waitUntil("walker at the crossing", new Phone.Condition()
        {
            public boolean met()
            {
                // moveToward steps by the smaller of speed and the remaining distance, so the
                // walker can land exactly on x 232.
                return walker.goal != null && walker.goal.uid == 6 && walker.position.x == 232;
            }
        });
        Phone.waitUntil("walker heads on", new Phone.Condition()
        {
            public boolean met()
            {
                // At distance 0 followRoute takes a random link, so the goal changes; the assert
                // below checks that the chosen pair is marked in the link table.
                return walker.goal.uid != 6;
            }
        });
        assertEquals(1, cGame.world.waypointLinks[6 * 25 + walker.goal.uid][3]);

        final cRunner enemy = cGame.runners[1];
        // At 48 pixels the enemy is within 64 and walks straight at the hero; under 16 it strikes
        // through hitRunner, taking one health, and then waits 20 updates.
        enemy.position.set(hero.position.x + 48, hero.position.y);
        enemy.goal = null;
        // White at (5, 25) is part of the health display, which the test expects to turn black
        // after a strike.
        assertEquals(0xFFFFFF, Phone.pixel(5, 25));
        Phone.waitUntil("enemy strikes", new Phone.Condition()
        {
            public boolean met()
            {
                return hero.health < 8;
            }
        });
        assertTrue(enemy.position.distanceTo(hero.position.x, hero.position.y) < 16);
        Phone.waitUntil("health block gone", new Phone.Condition()
        {
            public boolean met()
            {
                return Phone.pixel(5, 25) == 0;
            }
        });

        assertEquals(0, hero.money);
        // Held FIRE shoots at most once every four updates; each runner taken down pays 5, so one
        // fallen enemy gives 5.
        Phone.holdUntil(Phone.FIRE, new Phone.Condition()
        {
            public boolean met()
            {
                return enemy.health <= 0;
            }
        });
        assertEquals(5, hero.money);
        Phone.waitUntil("money block", new Phone.Condition()
        {
            public boolean met()
            {
                return Phone.pixel(235, 49) == 0xFFFFFF;
            }
        });
    }

    @Test
    public void reachingTheTargetWinsDeathOrTimeOutRetriesThePart()
    {
        // Winning the first part starts the second: index 1, a 120 limit and heading 9 are
        // expected.
        Phone.startMission(1);
        toPlay();
        reachTarget();
        Phone.press(Phone.FIRE);
        Phone.waitFor(cGame.INIT_MISSION_START, 10);
        assertEquals(1, cGame.levelIndex);
        assertEquals(120, cGame.timeLimit);
        assertEquals(9, cGame.hero.heading);
        assertEquals(cGame.world.missions[1].heroStart.x, cGame.hero.position.x);

        toPlay();
        // With no health the hero counts deathTimer up; the result comes only after at least 20
        // updates, and a retry restores health 8 on the same part.
        cGame.hero.health = 0;
        Phone.waitFor(cGame.STATE_RESULT);
        assertTrue(cGame.hero.deathTimer >= 20);
        Phone.press(Phone.FIRE);
        Phone.waitFor(cGame.INIT_MISSION_START, 10);
        assertEquals(1, cGame.levelIndex);
        assertEquals(8, cGame.hero.health);

        toPlay();
        // Reaching the time limit also ends in a retry of the same part at its start position.
        cGame.timePlayed = cGame.timeLimit;
        Phone.waitFor(cGame.STATE_RESULT);
        Phone.press(Phone.FIRE);
        Phone.waitFor(cGame.INIT_MISSION_START, 10);
        assertEquals(1, cGame.levelIndex);
        assertEquals(cGame.world.missions[1].heroStart.y, cGame.hero.position.y);
    }

    @Test
    public void lastPartSetsTheStarAndTheCampaignGoesOn()
    {
        Phone.startMission(1);
        toPlay();
        reachTarget();
        Phone.press(Phone.FIRE);
        Phone.waitFor(cGame.INIT_MISSION_START, 10);
        toPlay();
        reachTarget();
        Phone.press(Phone.FIRE);
        // After the last part the star is set, the world is released and mode stops; FIRE goes on
        // to mission two.
        Phone.waitFor(cGame.STATE_NEXT_MISSION);
        assertEquals(1, cGame.missionStars[0]);
        assertNull(cGame.world);
        assertEquals(cGame.MODE_STOP, cGame.mode);
        Phone.press(Phone.FIRE);
        Phone.waitFor(cGame.INIT_MISSION_START, 5);
        assertEquals(2, cGame.curMission);
    }

    @Test
    public void missionFourRunsOnItsOwnDataAndReturnsToMissionSelect()
    {
        Phone.toMainMenu(false);
        // The star on mission four makes it selectable, three LEFT presses away from the starting
        // choice.
        cGame.missionStars[3] = 1;
        Phone.toMissionSelect();
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        Phone.waitFor(cGame.MENU_EPISODE);
        Phone.press(Phone.FIRE);
        Phone.waitFor(cGame.INIT_MISSION_START, 10);
        assertEquals(4, cGame.curMission);
        // cRunner.draw uses image 7 only in mission one and 6 otherwise, so only image 6 is loaded
        // here.
        assertNotNull(cGame.images[6]);
        assertNull(cGame.images[7]);
        assertEquals(60, cGame.timeLimit);
        assertEquals(18, cGame.hero.heading);

        toPlay();
        reachTarget();
        Phone.press(Phone.FIRE);
        Phone.waitFor(cGame.INIT_MISSION_START, 10);
        assertEquals(60, cGame.timeLimit);
        assertEquals(9, cGame.hero.heading);
        toPlay();
        reachTarget();
        Phone.press(Phone.FIRE);
        // Finishing mission four returns to mission select rather than going on, and its star
        // stays set.
        Phone.waitFor(cGame.MENU_SELECTMISSION);
        assertEquals(1, cGame.missionStars[3]);
    }

    @Test
    public void tilesAnswerTheirAngles()
    {
        // A 3 by 3 map of 16-pixel tiles; all-zero tiles and points off the map answer FREE.
        final cWorld w = new cWorld(8, 1);
        w.width = 3;
        w.height = 3;
        w.pixelHeight = 16;
        w.baseTiles = new byte[3][3];
        w.slopeTypes = new byte[3][3];
        w.overlayTiles = new byte[3][3];
        assertEquals(FREE, w.findAngle(24, 24, 0, 0, true));
        assertEquals(FREE, w.findAngle(-5, 8, 0, 0, true));
        assertEquals(FREE, w.findAngle(8, 60, 0, 0, true));

        // Base tile 1 is solid; slope types 0 to 3 fix its answer as 360, 90, 180 and 270.
        w.baseTiles[1][1] = 1;
        final int[] slopes = {360, 90, 180, 270};
        for (int slope = 0; slope < 4; slope++)
        {
            w.slopeTypes[1][1] = (byte) slope;
            assertEquals(slopes[slope], w.findAngle(24, 24, 0, 0, true));
        }
        // Slope type 4 answers by the side the mover comes from: above 90, below 270, left 180,
        // right 360; a start inside the same tile gets FREE.
        w.slopeTypes[1][1] = 4;
        assertEquals(90, w.findAngle(24, 24, 24, 8, true));
        assertEquals(270, w.findAngle(24, 24, 24, 40, true));
        assertEquals(180, w.findAngle(24, 24, 8, 24, true));
        assertEquals(360, w.findAngle(24, 24, 40, 24, true));
        assertEquals(FREE, w.findAngle(24, 24, 20, 20, true));

        // Each diagonal edge: a point on its wall side, then one on its open side
        final int[][] edges = {{4, 45, 18, 30, 30, 18}, {5, 135, 30, 30, 18, 18}, {3, 225, 30, 18, 18, 30},
            {2, 315, 18, 18, 30, 30}};
        for (int i = 0; i < edges.length; i++)
        {
            w.baseTiles[1][1] = (byte) edges[i][0];
            assertEquals(edges[i][1], w.findAngle(edges[i][2], edges[i][3], 0, 0, true));
            assertEquals(FREE, w.findAngle(edges[i][4], edges[i][5], 0, 0, true));
        }

        assertFalse(w.isInSector(45, new Point2D(9, 9)));
        assertTrue(w.isInSector(45, new Point2D(8, 9)));
        assertFalse(w.isInSector(90, new Point2D(1, 1)));
    }

    @Test
    public void shippedMapLinksNeighbouringCrossings() throws Exception
    {
        final cWorld w = new cWorld(8, 1);
        // The shipped city map holds 25 waypoints; a point far outside maps to the last one.
        w.loadWaypoints("/res/level_city.bin");
        assertEquals(25, w.waypoints.length);
        assertEquals(0, w.nearestWaypoint(50, 45).uid);
        assertEquals(0, w.nearestWaypoint(136, 40).uid);
        assertEquals(24, w.nearestWaypoint(2000, 2000).uid);

        // collectWaypoints fills the buffer from index 0 and returns the count; 25 slots fit any
        // count, as cRunner also sizes links to the waypoint count.
        final Waypoint[] buffer = new Waypoint[25];
        assertEquals(2, w.collectWaypoints((byte) 0, buffer));
        assertEquals(1, buffer[0].uid);
        assertEquals(5, buffer[1].uid);
        assertEquals(4, w.collectWaypoints((byte) 12, buffer));
        assertEquals(7 + 11 + 13 + 17, buffer[0].uid + buffer[1].uid + buffer[2].uid + buffer[3].uid);

        w.loadMissions("/res/mission4.bin");
        assertEquals(2, w.missions.length);
        assertEquals(FREE, w.findAngle(w.missions[1].target.x, w.missions[1].target.y, 0, 0, true));
    }

    @Test
    public void hitsChangeSpeedAndHealthWithinTheirRadius()
    {
        Phone.toMainMenu(false);
        // Arguments: id, kind, start, direction, health, maxSpeed.
        final cRunner hero = new cRunner(0, (byte) 0, new Point2D(100, 100), 0, (byte) 8, (byte) 7);
        final cRunner dead = new cRunner(1, (byte) 1, new Point2D(104, 100), 0, (byte) 0, (byte) 8);
        final cRunner walker = new cRunner(2, (byte) 2, new Point2D(108, 100), 0, (byte) 7, (byte) 5);
        cGame.hero = hero;
        cGame.runners = new cRunner[] {hero, dead, walker};

        // A hit needs distance below the radius: 20 from 20 misses, 12 hits.
        assertFalse(cGame.hitRunner(walker, new Point2D(128, 100), 20, 1, -1));
        // Speed is capped at maxSpeed (0 + 100 gives 5) and floored at 0, while health may go
        // below zero (7 - 3 - 6 gives -2).
        assertTrue(cGame.hitRunner(walker, new Point2D(120, 100), 20, 100, -3));
        assertEquals(5, walker.speed);
        assertEquals(4, walker.health);
        assertTrue(cGame.hitRunner(walker, new Point2D(120, 100), 20, -100, -6));
        assertEquals(0, walker.speed);
        assertEquals(-2, walker.health);

        hero.speed = 6;
        assertTrue(cGame.hitRunner(hero, new Point2D(110, 100), 16, -3, -1));
        assertEquals(3, hero.speed);
        assertEquals(7, hero.health);

        // The shooter and the runners already down are passed over
        walker.health = 7;
        // The shooter (id 0) and runners with no health are skipped, so only the walker loses 3.
        assertTrue(cGame.hitAnyRunner(0, new Point2D(100, 100), 10, 0, -3));
        assertEquals(7, hero.health);
        assertEquals(0, dead.health);
        assertEquals(4, walker.health);
        walker.health = 0;
        assertFalse(cGame.hitAnyRunner(0, new Point2D(100, 100), 10, 0, -3));
    }

    @Test
    public void trigTablesLoadAsFixedPoint()
    {
        Phone.toMainMenu(false);
        cGame.cosTable = new FloatInt[36];
        cGame.sinTable = new FloatInt[36];
        cGame.loadFloatTables(0, "/res/cos.txt");
        cGame.loadFloatTables(1, "/res/sin.txt");
        assertEquals(100, cGame.cosAt(0).multiply(100));
        assertEquals(-100, cGame.cosAt(180).multiply(100));
        assertEquals(100, cGame.sinAt(90).multiply(100));
        // Lookups go by 10-degree steps, so 275 reads the 270 entry.
        assertEquals(-100, cGame.sinAt(275).multiply(100));
        assertEquals(500, cGame.cosAt(60).multiply(1000));
        assertEquals(0, cGame.sinAt(200).whole);
        assertEquals(-34202, cGame.sinAt(200).fraction);
        // -34202 times 10 over 100000 is -3.42, rounded toward zero to -3.
        assertEquals(-3, cGame.sinAt(200).multiply(10));
    }
}
