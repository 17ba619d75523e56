/*
 * Drives the game under the Phone runner through its start-up splash, sound prompt, main menu,
 * options, help, about, exit, campaign and mission select, and checks the saved records and key
 * queue. Each test steers the game with Phone.press, then blocks on Phone.waitFor or waitUntil
 * until cGame reaches a state before asserting on cGame's shared static fields or on screen
 * pixels. Tests other than the first begin with Phone.toMainMenu, and the resume test uses
 * Phone.restart to run two plain methods in fresh starts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Phone.class)
public class StartAndMenuTest
{

    @Test
    public void startShowsLogoOnWhiteThenBackdropThenAsksForSound()
    {
        // At step 6 of the first splash the screen is white and the logo, images[0], sits at the
        // centre; the second argument names a step within the state.
        Phone.waitFor(cGame.INIT_SPLASH1, 6);
        assertEquals(0xFFFFFF, Phone.pixel(5, 5));
        assertEquals(Phone.rgb(cGame.images[0], 0, 0), Phone.pixel(120, 160));
        Phone.waitFor(cGame.INIT_SPLASH1, 7);
        // By step 7 the logo image has been dropped and the backdrop, images[1], is drawn near the
        // top.
        assertNull(cGame.images[0]);
        assertEquals(Phone.rgb(cGame.images[1], 0, 0), Phone.pixel(120, 40));

        Phone.waitFor(cGame.INIT_SPLASH1, 8);
        // Step 8 is the sound prompt: selection starts on item 1, LEFT and RIGHT move it, and
        // SOFT_LEFT on item 0 turns sound on.
        assertEquals(3, cGame.menuItems.size());
        assertEquals(1, cGame.menuSel);
        Phone.press(Phone.LEFT);
        assertEquals(0, cGame.menuSel);
        Phone.press(Phone.RIGHT);
        assertEquals(1, cGame.menuSel);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(cGame.MENU_START);
        assertTrue("sound on", cGame.soundOn[0]);
    }

    @Test
    public void mainMenuBrowsesOpensIdlesAndExits()
    {
        Phone.toMainMenu(false);
        assertEquals(5, cGame.menuItems.size());
        // Five RIGHT presses over five items wrap the selection back to 0.
        for (int i = 0; i < 5; i++)
        {
            Phone.press(Phone.RIGHT);
        }
        assertEquals(0, cGame.menuSel);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(cGame.MENU_OPTIONS);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(cGame.MENU_START);

        // Idle, the banner hides; a key brings it back
        assertEquals(Phone.BANNER, Phone.pixel(50, 222));
        // The banner colour at (50,222) is replaced by the backdrop colour once the menu has idled
        // to step 81; any key restarts the step count below 80 and redraws the banner.
        Phone.waitFor(cGame.MENU_START, 81);
        assertEquals(Phone.rgb(cGame.images[1], 0, 0), Phone.pixel(50, 222));
        Phone.press(Phone.DOWN);
        Phone.waitUntil("banner back", new Phone.Condition()
        {
            public boolean met()
            {
                return Phone.pixel(50, 222) == Phone.BANNER;
            }
        });
        assertTrue(cGame.stateStep < 80);

        // The exit item opens the prompt, whose no returns
        Phone.press(Phone.LEFT);
        // LEFT lands on the exit item; RIGHT then FIRE in the prompt picks no and returns to the
        // main menu.
        assertEquals(4, cGame.menuSel);
        Phone.press(Phone.FIRE);
        Phone.waitFor(cGame.STATE_EXIT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.waitFor(cGame.MENU_START);

        // The right soft key opens it too, and yes ends the MIDlet
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(cGame.STATE_EXIT);
        assertEquals("Mafia", Phone.midlet());
        // FIRE on the prompt's default answer ends the MIDlet, so Phone.midlet() stops naming it
        // and the state becomes -1.
        Phone.press(Phone.FIRE);
        Phone.waitUntil("MIDlet ended", new Phone.Condition()
        {
            public boolean met()
            {
                return !"Mafia".equals(Phone.midlet());
            }
        });
        assertEquals(-1, cGame.state);
    }

    @Test
    public void optionsToggleSoundAndGoBack()
    {
        Phone.toMainMenu(false);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.waitFor(cGame.MENU_OPTIONS);
        // FIRE on the first options item toggles sound: off to on, then back off.
        Phone.press(Phone.FIRE);
        assertTrue(cGame.soundOn[0]);
        Phone.press(Phone.FIRE);
        assertFalse(cGame.soundOn[0]);
        Phone.press(Phone.DOWN);
        assertEquals(1, cGame.menuSel);
        Phone.press(Phone.FIRE);
        Phone.waitFor(cGame.MENU_START);
    }

    @Test
    public void helpAndAboutPageThroughAndReturn()
    {
        Phone.toMainMenu(false);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.waitFor(cGame.MENU_HELP);
        // Item 0 of menuItems is not a page, so there are size minus one pages and page n's text
        // is at n+1, while menuSel tracks the page index.
        final int pages = cGame.menuItems.size() - 1;
        boolean segments = false;
        for (int page = 0; page < pages; page++)
        {
            assertEquals(page, cGame.menuSel);
            final String text = (String) cGame.menuItems.elementAt(page + 1);
            // A page containing '&' is the segment page; after 300 ms no redraw is pending and the
            // banner colour shows at (2,150).
            if (text.indexOf('&') != -1)
            {
                // The segment page lays its lines out down the page without failing
                segments = true;
                Phone.pause(300);
                assertFalse(cGame.dirty);
                assertEquals(Phone.BANNER, Phone.pixel(2, 150));
            }
            Phone.press(Phone.FIRE);
        }
        // The loop must have met at least one segment page.
        assertTrue(segments);
        Phone.waitFor(cGame.MENU_START);

        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        Phone.waitFor(cGame.MENU_ABOUT);
        // Each FIRE before the last about page stays in MENU_ABOUT; the final FIRE returns to the
        // main menu.
        for (int page = 1; page < cGame.menuItems.size() - 1; page++)
        {
            Phone.press(Phone.FIRE);
            assertEquals(cGame.MENU_ABOUT, cGame.state);
        }
        Phone.press(Phone.FIRE);
        Phone.waitFor(cGame.MENU_START);
    }

    /**
     * Starts a new campaign from item 0, reads every story page, accepts the episode and waits for
     * step 5 of the mission start.
     */
    static void newCampaignToMissionOne()
    {
        Phone.toMainMenu(true);
        Phone.press(Phone.FIRE);
        Phone.waitFor(cGame.MENU_CAMPAIGN);
        Phone.press(Phone.FIRE);
        Phone.waitFor(cGame.MENU_STORY);
        for (int page = 1; page < cGame.menuItems.size() - 1; page++)
        {
            Phone.press(Phone.FIRE);
            assertEquals(cGame.MENU_STORY, cGame.state);
        }
        Phone.press(Phone.FIRE);
        Phone.waitFor(cGame.MENU_EPISODE);
        Phone.press(Phone.FIRE);
        Phone.waitFor(cGame.INIT_MISSION_START, 5);
    }

    @Test
    public void newCampaignRunsStoryAndEpisodeThenSavesAtLoading() throws Exception
    {
        newCampaignToMissionOne();
        assertEquals(1, cGame.curMission);
        // HUD text 10 begins with the mission number, the mission info and then 2, separated by
        // colons.
        assertTrue(((String) cGame.hudTexts.elementAt(10)).startsWith("1:" + cGame.missionInfo + ":2:"));
        assertEquals(cGame.MODE_CITY, cGame.mode);

        // Loading a mission saves nine records to "MafiaEa", each the decimal text of a value:
        // record 1 is "1", records 2 to 7 are "-1", record 8 is "0" and record 9 is "1".
        final RecordStore store = RecordStore.openRecordStore("MafiaEa", false);
        assertEquals(9, store.getNumRecords());
        assertEquals("1", new String(store.getRecord(1)));
        for (int id = 2; id <= 7; id++)
        {
            assertEquals("-1", new String(store.getRecord(id)));
        }
        assertEquals("0", new String(store.getRecord(8)));
        assertEquals("1", new String(store.getRecord(9)));
        store.closeRecordStore();
    }

    @Test
    public void savedCampaignAsksToResumeAfterRestart() throws Throwable
    {
        Phone.startMission(2);
        // Phone.restart runs each named method after a fresh start, so both see the campaign saved
        // by starting mission 2.
        Phone.restart(this, "startAgainGoesToTheStory");
        Phone.restart(this, "continueLoadsTheSavedMission");
    }

    public void startAgainGoesToTheStory()
    {
        Phone.toMainMenu(false);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        // The resume prompt starts on item 1, continue; item 0 starts again and leaves lastMission
        // at -1.
        Phone.waitFor(cGame.MENU_RESUME);
        assertEquals(1, cGame.menuSel);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        Phone.waitFor(cGame.MENU_STORY);
        assertEquals(-1, cGame.lastMission);
    }

    public void continueLoadsTheSavedMission()
    {
        Phone.toMainMenu(false);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitFor(cGame.MENU_RESUME);
        Phone.press(Phone.FIRE);
        // Continuing reloads mission 2, which opens in fight mode rather than city mode.
        Phone.waitFor(cGame.INIT_MISSION_START, 5);
        assertEquals(2, cGame.curMission);
        assertEquals(cGame.MODE_FIGHT, cGame.mode);
    }

    @Test
    public void missionSelectReplaysOnlyWonMissions()
    {
        Phone.toMainMenu(false);
        // Marking the first mission won makes it replayable from mission select.
        cGame.missionStars[0] = 1;
        Phone.toMissionSelect();
        assertEquals(9, cGame.menuItems.size());
        Phone.sixItemsWrapAround();
        // FIRE on this item is ignored, so after 300 ms the game is still in mission select.
        Phone.press(Phone.FIRE);
        Phone.pause(300);
        assertEquals(cGame.MENU_SELECTMISSION, cGame.state);

        // The next item is the won mission: it opens its episode on branch 0 and starts mission 1
        // without setting lastMission.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.waitFor(cGame.MENU_EPISODE);
        assertEquals(0, cGame.branch);
        Phone.press(Phone.FIRE);
        Phone.waitFor(cGame.INIT_MISSION_START, 3);
        assertEquals(1, cGame.curMission);
        assertEquals(-1, cGame.lastMission);
    }

    @Test
    public void recordsRoundTripAndDefaultOnAnEmptyStore() throws Exception
    {
        Phone.toMainMenu(false);
        // On an empty store the loaded defaults are lastMission -1, maxMission 1, no missions done
        // and every star -1.
        assertEquals(-1, cGame.lastMission);
        assertEquals(1, cGame.maxMission);
        assertEquals(0, cGame.doneCount);
        for (int i = 0; i < 6; i++)
        {
            assertEquals(-1, cGame.missionStars[i]);
        }

        final byte[] stars = {1, -1, 1, -1, -1, 1};
        cGame.soundOn[0] = true;
        System.arraycopy(stars, 0, cGame.missionStars, 0, 6);
        cGame.lastMission = 0;
        cGame.maxMission = 4;
        // The four writes cover stars, sound, lastMission and maxMission, so initSave can read all
        // of them back.
        cGame.writeRecord(cGame.SAVE_MISSION);
        cGame.writeRecord(cGame.SAVE_MISSION_SPECIAL);
        cGame.writeRecord(cGame.SAVE_LAST);
        cGame.writeRecord(cGame.SAVE_LAST_SPECIAL);

        cGame.initSave();
        assertTrue(cGame.soundOn[0]);
        for (int i = 0; i < 6; i++)
        {
            assertEquals(stars[i], cGame.missionStars[i]);
        }
        // doneCount counts the stars equal to 1: stars holds three, at indexes 0, 2 and 5.
        assertEquals(3, cGame.doneCount);
        assertEquals(0, cGame.lastMission);
        assertEquals(4, cGame.maxMission);
    }

    @Test
    public void prerequisitesParseAndClear()
    {
        Phone.toMainMenu(false);
        // parseLevels keeps only values followed by a comma, so "0,1" yields just 0.
        assertEquals(vector(new int[] {-1}), cGame.parseLevels("-1,"));
        assertEquals(vector(new int[] {0, 1}), cGame.parseLevels("0,1,"));
        assertEquals(vector(new int[] {0}), cGame.parseLevels("0,1"));

        // A list of just -1, or an empty list, counts as cleared.
        assertTrue(cGame.allLevelsCleared(vector(new int[] {-1})));
        assertTrue(cGame.allLevelsCleared(new Vector()));
        assertFalse(cGame.allLevelsCleared(vector(new int[] {0})));
        for (int i = 0; i < 5; i++)
        {
            cGame.missionStars[i] = 1;
        }
        // Prerequisite 0 stays uncleared with stars 0 to 4 set and clears only once the sixth star
        // is set too.
        assertFalse(cGame.allLevelsCleared(vector(new int[] {0})));
        cGame.missionStars[5] = 1;
        assertTrue(cGame.allLevelsCleared(vector(new int[] {0})));
    }

    /**
     * Boxes each int as an Integer so Vector.equals can compare against parseLevels results
     * element by element.
     */
    static Vector vector(final int[] aValues)
    {
        final Vector v = new Vector();
        for (int i = 0; i < aValues.length; i++)
        {
            v.addElement(new Integer(aValues[i]));
        }
        return v;
    }

    @Test
    public void keysMapToActionsAndQueueInOrder()
    {
        // During the splash pause the game reads no keys, so the queue holds what was pressed
        Phone.waitFor(cGame.INIT_SPLASH1, 7);
        // Each row pairs a raw key code with the action popKey returns: the soft keys give -6 and
        // -7, keys 1 and 3 act as the soft keys, keys 2, 4, 5, 6 and 8 act as directions and fire,
        // and key 7 passes through unchanged.
        final int[][] codes = {
            {Phone.UP, Canvas.UP}, {Phone.DOWN, Canvas.DOWN}, {Phone.LEFT, Canvas.LEFT}, {Phone.RIGHT, Canvas.RIGHT},
            {Phone.FIRE, Canvas.FIRE}, {Phone.SOFT_LEFT, -6}, {Phone.SOFT_RIGHT, -7}, {Canvas.KEY_NUM1, -6},
            {Canvas.KEY_NUM2, Canvas.UP}, {Canvas.KEY_NUM3, -7}, {Canvas.KEY_NUM4, Canvas.LEFT},
            {Canvas.KEY_NUM5, Canvas.FIRE}, {Canvas.KEY_NUM6, Canvas.RIGHT}, {Canvas.KEY_NUM8, Canvas.DOWN},
            {Canvas.KEY_NUM7, Canvas.KEY_NUM7}};
        for (int i = 0; i < codes.length; i++)
        {
            // clearKeys followed by one pop leaves the queue empty before each single press.
            cGame.clearKeys();
            cGame.popKey();
            cGame.instance.keyPressed(codes[i][0]);
            assertEquals("key " + codes[i][0], codes[i][1], cGame.popKey());
        }

        cGame.clearKeys();
        cGame.popKey();
        // popKey reports an empty queue as -10000.
        assertEquals(-10000, cGame.popKey());
        final int[] pressed = {Phone.RIGHT, Phone.FIRE, Phone.LEFT, Phone.UP, Phone.DOWN};
        for (int i = 0; i < pressed.length; i++)
        {
            cGame.instance.keyPressed(pressed[i]);
        }
        // Keys come out in the order pressed, and only four are kept: the fifth press, DOWN, is
        // lost.
        assertEquals(Canvas.RIGHT, cGame.popKey());
        assertEquals(Canvas.FIRE, cGame.popKey());
        assertEquals(Canvas.LEFT, cGame.popKey());
        assertEquals(Canvas.UP, cGame.popKey());
        assertEquals(-10000, cGame.popKey());
    }
}
