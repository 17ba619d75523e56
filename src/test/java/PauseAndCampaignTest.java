/*
 * Checks the pause menu in each kind of mission and the campaign around it. The menu opens from
 * the left soft key or when the MIDlet's screen is hidden, and it resumes, restarts, shows help
 * and options, and quits with the mission's resources released. Other tests win missions and check
 * the saved progress, including a second run of the MIDlet that continues from the same record
 * store. The last test ends the campaign and passes through its thanks and about pages. pause
 * opens the menu, and choose picks an item by counting right presses from the first one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Phone.class)
public class PauseAndCampaignTest
{

    /**
     * Holds the left soft key until STATE_PAUSE. The menu must open on item 0, which choose counts
     * from.
     */
    static void pause()
    {
        Phone.holdUntil(Phone.SOFT_LEFT, new Phone.Condition()
        {
            public boolean met()
            {
                return cGame.state == cGame.STATE_PAUSE;
            }
        });
        assertEquals(0, cGame.menuSel);
    }

    /**
     * Reaches item anItem by pressing right anItem times, so the selection must be on item 0
     * first.
     */
    static void choose(final int anItem)
    {
        for (int i = 0; i < anItem; i++)
        {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.FIRE);
    }

    @Test
    public void pauseMenuInTheCityRun()
    {
        Phone.startMission(1);
        CityTest.toPlay();
        pause();
        // The wraparound leaves the selection on the last item. One more right returns to item 0,
        // and fire there resumes play.
        Phone.sixItemsWrapAround();
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.waitFor(cGame.STATE_PLAY, 1);

        pause();
        // Items 2 and 3 open help and options, and the right soft key from either returns to the
        // pause menu.
        choose(2);
        Phone.waitFor(cGame.MENU_HELP);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(cGame.STATE_PAUSE, 1);
        choose(3);
        Phone.waitFor(cGame.MENU_OPTIONS);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(cGame.STATE_PAUSE, 1);

        final cWorld world = cGame.world;
        // Restart (item 1) must build a new world and put the hero back at the first mission's
        // start, undoing the 30-pixel shift made here.
        cGame.hero.position.x += 30;
        choose(1);
        Phone.waitFor(cGame.INIT_MISSION_START, 10);
        assertNotSame(world, cGame.world);
        assertEquals(cGame.world.missions[0].heroStart.x, cGame.hero.position.x);

        CityTest.toPlay();
        pause();
        // Quit (item 4) returns to the main menu with the mode stopped and the world, runners,
        // image 5 and cosTable released.
        choose(4);
        Phone.waitFor(cGame.MENU_START);
        assertEquals(cGame.MODE_STOP, cGame.mode);
        assertNull(cGame.world);
        assertNull(cGame.runners);
        assertNull(cGame.images[5]);
        assertNull(cGame.cosTable);
    }

    @Test
    public void pauseMenuInTheFightAndTheRange()
    {
        Phone.startMission(2);
        Phone.press(Phone.FIRE);
        FightTest.toRound();
        pause();
        Phone.press(Phone.FIRE);
        Phone.waitFor(cGame.STATE_PLAY, 1);
        pause();
        // Left from item 0 wraps to the last item, which opens STATE_EXIT; right then fire there
        // returns to the pause menu.
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        Phone.waitFor(cGame.STATE_EXIT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.waitFor(cGame.STATE_PAUSE, 1);
        choose(4);
        Phone.waitFor(cGame.MENU_START);
        // Quitting a fight frees images 11 and 12, and quitting the range below frees images 14
        // and 16; both set hudHeight to -1.
        assertNull(cGame.images[11]);
        assertNull(cGame.images[12]);
        assertEquals(-1, cGame.hudHeight);

        Phone.openMission(3);
        Phone.press(Phone.FIRE);
        Phone.afterCountdown();
        pause();
        Phone.press(Phone.FIRE);
        Phone.waitFor(cGame.STATE_PLAY, 1);
        pause();
        choose(4);
        Phone.waitFor(cGame.MENU_START);
        assertNull(cGame.images[14]);
        assertNull(cGame.images[16]);
        assertEquals(-1, cGame.hudHeight);
    }

    @Test
    public void hidingTheMidletDuringPlayOpensThePauseMenu()
    {
        Phone.startMission(3);
        Phone.press(Phone.FIRE);
        Phone.afterCountdown();
        // Showing another Form in place of the game during play pauses it. Showing the game again
        // 300 ms later keeps it paused until fire.
        Display.getDisplay(cGame.midlet).setCurrent(new Form("away"));
        Phone.waitFor(cGame.STATE_PAUSE, 0);
        Display.getDisplay(cGame.midlet).setCurrent(cGame.instance);
        Phone.pause(300);
        assertEquals(cGame.STATE_PAUSE, cGame.state);
        Phone.press(Phone.FIRE);
        Phone.waitFor(cGame.STATE_PLAY, 1);
    }

    @Test
    public void aWonMissionNamesItsChapterAndSavesTheNext() throws Throwable
    {
        Phone.startMission(1);
        // Mission 1 has two parts, each ended by reaching its target and pressing fire. The win
        // screen then offers five items, and fire opens mission 2.
        for (int part = 0; part < 2; part++)
        {
            CityTest.toPlay();
            CityTest.reachTarget();
            Phone.press(Phone.FIRE);
        }
        Phone.waitFor(cGame.STATE_NEXT_MISSION, 3);
        assertEquals(5, cGame.menuItems.size());
        assertEquals(Phone.BANNER, Phone.pixel(5, 100));
        Phone.press(Phone.FIRE);
        Phone.waitFor(cGame.INIT_MISSION_START, 5);
        assertEquals(2, cGame.curMission);
        // Starts the MIDlet again over the same record store and runs the method below in the new
        // game, rethrowing any failure here.
        Phone.restart(this, "theRestartedGameContinuesThere");
    }

    public void theRestartedGameContinuesThere()
    {
        Phone.toMainMenu(false);
        assertEquals(1, cGame.missionStars[0]);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitFor(cGame.MENU_RESUME);
        Phone.press(Phone.FIRE);
        Phone.waitFor(cGame.INIT_MISSION_START, 5);
        assertEquals(2, cGame.curMission);
    }

    @Test
    public void theCampaignEndsWithThanksThenTheAboutPages() throws Exception
    {
        Phone.startMission(6);
        Phone.press(Phone.FIRE);
        Phone.afterCountdown();
        // levelIndex 2 jumps to the mission's last level, so one endLevel finishes mission 6 and
        // with it the campaign.
        cGame.levelIndex = 2;
        RangeTest.endLevel();
        Phone.press(Phone.FIRE);
        Phone.waitFor(cGame.STATE_NEXT_MISSION, 3);
        Phone.press(Phone.FIRE);
        Phone.waitFor(cGame.STATE_THANKS, 5);
        final RecordStore store = RecordStore.openRecordStore("MafiaEa", false);
        assertEquals("1", new String(store.getRecord(7)));
        assertEquals("7", new String(store.getRecord(9)));
        store.closeRecordStore();

        // The thanks screen stays as long as the player reads it
        Phone.waitFor(cGame.STATE_THANKS, 140);
        assertEquals(Phone.BANNER, Phone.pixel(120, 200));

        Phone.press(Phone.FIRE);
        Phone.waitFor(cGame.MENU_ABOUT);
        // One fire press for each item but one turns through the pages, and the last press returns
        // to the main menu with mission index 5's star set.
        final int pages = cGame.menuItems.size() - 1;
        for (int page = 0; page < pages; page++)
        {
            Phone.press(Phone.FIRE);
        }
        Phone.waitFor(cGame.MENU_START);
        assertTrue(cGame.missionStars[5] == 1);
    }
}
