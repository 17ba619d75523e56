/*
 * Checks the shooting-range missions, where targets come out of cover and aim for a set time, then
 * fire unless the sight, moved by the arrow keys, shoots them first. Some tests play live with
 * keys and direct state writes. Others step single Diana objects by hand while the range stands at
 * its briefing, or check how mission 3's levels end, retry and grow and how mission 6 places its
 * targets. endLevel sets every target over so the game moves to the result screen. showUp makes a
 * waiting target due at its next update.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Phone.class)
public class RangeTest
{

    static void endLevel()
    {
        // Sets each of the first dianaTotal targets over, which the level waits for before showing
        // the result.
        for (int i = 0; i < cGame.dianaTotal; i++)
        {
            cGame.dianas[i].setState(Diana.STATE_OVER);
        }
        Phone.waitFor(cGame.STATE_RESULT);
    }

    static void showUp(final Diana aTarget)
    {
        // A target rises once its clock reaches appearAtMs, so setting it to the current clock
        // makes it due at once.
        aTarget.appearAtMs = aTarget.clock;
    }

    @Test
    public void missionThreeBriefsCountsTheLevelInThenShoots() throws Exception
    {
        Phone.startMission(3);
        // Mission 3 briefing: backdrop 14, target image 16, six targets in the first level, and
        // player life 100.
        assertEquals(14, cGame.bgImageId);
        assertEquals(16, cGame.enemyImageId);
        assertEquals(6, cGame.dianaTotal);
        assertEquals(100, cGame.life);
        assertEquals(new String(Texts.encodedTableC[6], "UTF-8"), cGame.menuItems.elementAt(0));
        assertEquals(Phone.BANNER, Phone.pixel(5, 100));
        Phone.press(Phone.FIRE);
        Phone.waitFor(cGame.INIT_MISSION_CONTINUE, 2);
        Phone.countdownShowsItsBanner();
        Phone.waitFor(cGame.STATE_PLAY, 1);
    }

    @Test
    public void targetsRiseAimAndFireAndFallToTheSight()
    {
        Phone.startMission(3);
        Phone.press(Phone.FIRE);
        Phone.afterCountdown();
        final Diana first = cGame.dianas[0];
        assertEquals(Diana.STATE_WAITING, first.state);
        showUp(first);
        Phone.waitUntil("first target out", new Phone.Condition()
        {
            public boolean met()
            {
                return first.state == Diana.STATE_AIMING;
            }
        });

        // The sight moves in 11-pixel steps and stays on the backdrop
        final int x = cGame.cursorPos.x;
        Phone.holdUntil(Phone.RIGHT, new Phone.Condition()
        {
            public boolean met()
            {
                return cGame.cursorPos.x != x;
            }
        });
        assertEquals(0, (cGame.cursorPos.x - x) % 11);
        // Holding left for 2.5 s runs the sight to the left edge, where it stops at an x above 5
        // and no more than 16.
        Phone.hold(Phone.LEFT);
        Phone.pause(2500);
        Phone.release(Phone.LEFT);
        assertTrue(cGame.cursorPos.x > 5 && cGame.cursorPos.x <= 16);

        // A target's position is the top-left corner of its box, so 20 pixels in from it lies
        // inside. Fire there moves the target to STATE_HIT and counts a kill.
        cGame.cursorPos.set(first.position.x + 20, first.position.y + 20);
        Phone.holdUntil(Phone.FIRE, new Phone.Condition()
        {
            public boolean met()
            {
                return first.state == Diana.STATE_HIT;
            }
        });
        assertEquals(1, cGame.kills);
        cGame.cursorPos.set(200, 270);

        // A target that has aimed its time fires: flash, bullet hole, 12 life off
        final Diana second = cGame.dianas[1];
        // An aimMs of 300 makes the second target fire soon. It takes 12 life, from 100 to 88,
        // puts hitPos 20 pixels right of its position, and then hides.
        second.aimMs = 300;
        showUp(second);
        Phone.waitUntil("second target fires", new Phone.Condition()
        {
            public boolean met()
            {
                return second.state == Diana.STATE_HIDING;
            }
        });
        assertEquals(88, cGame.life);
        assertEquals(second.position.x + 20, cGame.hitPos.x);
        Phone.waitUntil("bullet hole", new Phone.Condition()
        {
            public boolean met()
            {
                // Waits for the next redraw, until the screen 16 pixels up and left of hitPos
                // matches image 2's pixel at (96, 64).
                return Phone.pixel(cGame.hitPos.x - 16, cGame.hitPos.y - 16) == Phone.rgb(cGame.images[2], 96, 64);
            }
        });
        Phone.waitUntil("second target hidden", new Phone.Condition()
        {
            public boolean met()
            {
                return second.state == Diana.STATE_OVER;
            }
        });
    }

    @Test
    public void levelsEndRetryWhenLifeRunsOutAndWinTheMission()
    {
        Phone.startMission(3);
        Phone.press(Phone.FIRE);
        Phone.afterCountdown();
        // Life 0 fails the level. Fire then restarts the mission at level 0 with life back at 100.
        cGame.life = 0;
        Phone.waitFor(cGame.STATE_RESULT);
        Phone.press(Phone.FIRE);
        Phone.waitFor(cGame.INIT_MISSION_START, 10);
        Phone.press(Phone.FIRE);
        Phone.afterCountdown();
        assertEquals(0, cGame.levelIndex);
        assertEquals(100, cGame.life);

        // Shots in play leave nothing for the result screen, which waits for fire
        Phone.hold(Phone.FIRE);
        Phone.pause(300);
        Phone.release(Phone.FIRE);
        endLevel();
        Phone.pause(500);
        assertEquals(cGame.STATE_RESULT, cGame.state);
        Phone.press(Phone.FIRE);
        Phone.afterCountdown();
        // Level 1 has 8 targets, the first two appearing 5000 ms apart and the first aiming for
        // 6000 ms.
        assertEquals(1, cGame.levelIndex);
        assertEquals(8, cGame.dianaTotal);
        assertEquals(5000, cGame.dianas[1].appearAtMs - cGame.dianas[0].appearAtMs);
        assertEquals(6000, cGame.dianas[0].aimMs);

        endLevel();
        Phone.press(Phone.FIRE);
        Phone.afterCountdown();
        // After level 2, with 10 targets, the mission is won, mission index 2 gets its star, and
        // backdrop image 14 is freed.
        assertEquals(10, cGame.dianaTotal);
        endLevel();
        Phone.press(Phone.FIRE);
        Phone.waitFor(cGame.STATE_NEXT_MISSION);
        assertEquals(1, cGame.missionStars[2]);
        assertNull(cGame.images[14]);
    }

    @Test
    public void missionSixSetsTallTargetsAtItsFiveSpots()
    {
        // In mission 6, each target uses image 17, is 80 high, aims for 8000 ms and appears at
        // 7000 ms times its index plus one. Each must sit at one of five offsets from (120, 160),
        // so the ten targets share five spots.
        Phone.startMission(6);
        assertEquals(17, cGame.enemyImageId);
        assertNotNull(cGame.images[15]);
        assertEquals(10, cGame.dianaTotal);
        final int[][] spots = {{-34, -25}, {42, -72}, {84, 35}, {2, 35}, {-104, -49}};
        for (int i = 0; i < cGame.dianaTotal; i++)
        {
            final Diana target = cGame.dianas[i];
            assertEquals(17, target.imageId);
            assertEquals(80, target.height);
            assertEquals(8000, target.aimMs);
            assertEquals(7000 * (i + 1), target.appearAtMs);
            boolean atSpot = false;
            for (int s = 0; s < spots.length; s++)
            {
                atSpot |= target.position.x == 120 + spots[s][0] && target.position.y == 160 + spots[s][1];
            }
            assertTrue(atSpot);
        }
    }

    @Test
    public void aTargetGoesThroughItsLifeAndShowsOnlyWhatIsOutOfCover()
    {
        // At the briefing the range does not run; the target steps only when called here
        Phone.startMission(3);
        final Diana target = new Diana(0);
        // Traced on a 40 by 40 box at (100, 100) with aimMs 1000 and appearAtMs 500. At 400 ms it
        // is still waiting and update returns 1, and the next 100 ms make it rise. While rising,
        // only its lower rows are out of cover, so (110, 139) is inside and (110, 100) is not.
        target.setup(16, 40, 40, 1, new Point2D(100, 100), 1000, 500);
        final Point2D top = new Point2D(110, 100);
        final Point2D bottom = new Point2D(110, 139);
        assertEquals(1, target.update(400));
        assertEquals(Diana.STATE_WAITING, target.state);
        assertFalse(target.contains(bottom));
        target.update(100);
        assertEquals(Diana.STATE_RISING, target.state);
        target.update(100);
        assertTrue(target.contains(bottom));
        assertFalse(target.contains(top));
        while (target.state == Diana.STATE_RISING)
        {
            target.update(100);
        }
        assertEquals(Diana.STATE_AIMING, target.state);
        assertTrue(target.contains(top));

        // The box edges: left and top belong to it, right and bottom do not
        assertTrue(target.contains(new Point2D(100, 100)));
        assertTrue(target.contains(new Point2D(139, 139)));
        assertFalse(target.contains(new Point2D(140, 120)));
        assertFalse(target.contains(new Point2D(120, 140)));
        assertFalse(target.contains(new Point2D(99, 120)));
        assertFalse(target.contains(new Point2D(120, 99)));

        cGame.life = 100;
        // Aiming lasts aimMs, so 999 ms keeps it aiming and one more fires. Life goes from 100 to
        // 88, and hitPos.y is 120, 20 below the top at 100.
        target.update(999);
        assertEquals(Diana.STATE_AIMING, target.state);
        target.update(1);
        assertEquals(Diana.STATE_HIDING, target.state);
        assertEquals(88, cGame.life);
        assertEquals(120, cGame.hitPos.y);
        int steps = 0;
        // update returns 1 while the target still has steps to show and 0 once it is over, so the
        // loop counts its hiding steps.
        while (target.update(100) == 1)
        {
            steps++;
        }
        assertTrue(steps > 0);
        assertEquals(Diana.STATE_OVER, target.state);

        // A target hit on its way out shows its fall, then it is over
        final Diana sideways = new Diana(1);
        // With appearAtMs 0 it comes out at its first update. With hidden at 20, x 119 is inside
        // and x 120 is not, so the 20 pixels at its right edge are in cover.
        sideways.setup(16, 40, 40, 3, new Point2D(100, 100), 1000, 0);
        sideways.update(1);
        sideways.hidden = 20;
        assertTrue(sideways.contains(new Point2D(119, 110)));
        assertFalse(sideways.contains(new Point2D(120, 110)));
        sideways.setState(Diana.STATE_HIT);
        // A hit target's fall lasts 600 ms: update returns 1 after 599 ms and 0 at 600.
        assertEquals(1, sideways.update(599));
        assertEquals(0, sideways.update(1));
    }
}
