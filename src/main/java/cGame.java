/*
 * Runs the whole game as one MIDP canvas. run() drives a 90 ms frame loop whose repaint leads to
 * paint, and paint calls runState to advance the current screen by one step, read queued keys and
 * draw. A byte state picks the screen and stateStep counts the frames spent in it, so loading work
 * is spread one piece per frame; setState resets both. A mission runs in one of three modes, city,
 * fight or range, each with its own run, draw and dispose methods, all sharing the static fields
 * below. Progress and the sound setting persist in a record store under fixed record ids, written
 * in a set order.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

/**
 * Runnable gives a thread a run() body to execute the frame loop. PlayerListener lets playerUpdate
 * clear musicBusy when a jingle stops.
 */
public class cGame extends Canvas implements Runnable, PlayerListener
{
    /**
     * Kept so run() can call destroyApp on it once the loop has ended.
     */
    static Mafia                midlet;
    /**
     * Set by the constructor. playMusic registers it as the listener of each new player, and
     * runState and the helpers stay static because of it.
     */
    static cGame                instance;

    /**
     * Screen ids share one byte space with the menu and mission states below. runState switches on
     * state, and setState stores the old value in prevState for returnToPrev.
     */
    static final byte           INIT_SPLASH1            = 0;

    static final byte           MENU_START              = 1;
    static final byte           MENU_CAMPAIGN           = 2;
    static final byte           MENU_RESUME             = 3;
    static final byte           MENU_STORY              = 4;
    static final byte           MENU_EPISODE            = 5;
    static final byte           MENU_SELECTMISSION      = 6;
    static final byte           MENU_HELP               = 7;
    static final byte           MENU_ABOUT              = 8;
    static final byte           MENU_OPTIONS            = 9;

    /**
     * INIT_MISSION_START loads a mission step by step. INIT_MISSION_CONTINUE is the intro: a
     * camera fly-over in city missions, a countdown in fights and on the range. STATE_PLAY is live
     * play, and STATE_RESULT is the screen shown after a level or round ends.
     */
    static final byte           INIT_MISSION_START      = 10;
    static final byte           INIT_MISSION_CONTINUE   = 11;
    static final byte           STATE_PLAY              = 12;
    static final byte           STATE_RESULT            = 13;
    static final byte           STATE_NEXT_MISSION      = 14;
    static final byte           STATE_PAUSE             = 15;
    static final byte           STATE_THANKS            = 16;

    /**
     * Shows the exit prompt. Confirming it sets state to -1, the value that ends run().
     */
    static final byte           STATE_EXIT              = 17;

    /**
     * Arguments for writeRecord. 1 deletes and rebuilds the store with the sound setting, 2
     * appends the six star values, and 3 appends lastMission and maxMission, then closes the
     * store. 4 falls to the default case, which writes nothing.
     */
    static final byte           SAVE_MISSION            = 1;
    static final byte           SAVE_MISSION_SPECIAL    = 2;
    static final byte           SAVE_LAST               = 3;
    static final byte           SAVE_LAST_SPECIAL       = 4;
    /**
     * mode picks which of runCityState, runFightState or runRangeState handles the mission states.
     * INIT_MISSION_START sets it from curMission at step 4. MODE_STOP means no mission is loaded.
     */
    static final byte           MODE_STOP               = 0;
    static final byte           MODE_CITY               = 1;
    static final byte           MODE_FIGHT              = 2;
    static final byte           MODE_RANGE              = 3;

    /**
     * A track number is also the file index of the MIDI resource that playMusic opens,
     * /res/s<n>.mid. The success and lose tracks also lock out other tracks while they play.
     */
    static final byte           TRACK_MENU              = 0;
    static final byte           TRACK_MENU_SWITCH       = 1;
    static final byte           TRACK_MENU_FORWARD      = 2;
    static final byte           TRACK_RIGHTANSWER       = 3;
    static final byte           TRACK_BADANSWER         = 4;
    static final byte           TRACK_INGAME            = 5;
    static final byte           TRACK_HIT               = 6;
    static final byte           TRACK_NEUTRAL           = 7;
    static final byte           TRACK_SHOT              = 8;
    static final byte           TRACK_SUCCESS           = 9;
    static final byte           TRACK_LOSE              = 10;

    /**
     * Frame length in milliseconds. run() sleeps to fill each pass up to it and uses it to build
     * frameDelta.
     */
    static final int            FRAME_MS                = 90;

    /**
     * Seeded once in the constructor; randomInt draws every game random number from it.
     */
    static Random               random                  = null;
    /**
     * Current screen id. Setting it to -1 is the only way the run() loop ends.
     */
    static byte                 state;
    static byte                 prevState;
    /**
     * Which mission kind is loaded, so the pause menu, exit and disposal know what to free.
     */
    static byte                 mode;
    /**
     * Open only between openStore and closeStore. The writeRecord cases that add records expect it
     * to be open already.
     */
    static RecordStore          store                   = null;
    /**
     * One element: index 0 says whether music plays. playTrack checks it, and it is saved as
     * record 1.
     */
    static boolean[]            soundOn;
    /**
     * One byte for each of the six missions. -1 means not yet passed, and 1 is written when a
     * mission is won. Mission select and episode unlocking read it.
     */
    static byte[]               missionStars;
    /**
     * Counts missions whose star is not -1 while the save is read. initSave zeroes it before
     * reading.
     */
    static byte                 doneCount;

    /**
     * During play, the key held now: keyPressed sets it and keyReleased resets it to -10000.
     * Outside play, popKey also leaves its returned key here.
     */
    static int                  key;
    /**
     * Four-slot first-in first-out queue of keys for screens outside play. queueSize is the index
     * of the last filled slot, or -1 when empty.
     */
    static int[]                keyQueue;
    static int                  queueSize;
    /**
     * Texts of the current screen, loaded on its first step. setState empties and nulls it, which
     * is why each screen reloads it at stateStep 1.
     */
    static Vector               menuItems;
    /**
     * Mission texts, loaded once at INIT_MISSION_START step 2 and kept across states. The result
     * banners read entries 1 and 2, the pause menu reads entries 4 to 9, the elapsed time line
     * reads entries 11 and 0, and the mission titles come from entry 10.
     */
    static Vector               hudTexts                = null;

    /**
     * 23 slots indexed by image id. ensureImage fills them lazily and unloadImage clears them.
     * drawSprite draws nothing for an empty slot.
     */
    static Image[]              images;
    /**
     * World point shown at the screen centre in city missions. toScreen subtracts it, and
     * lastCamera keeps its value from before the last move.
     */
    static Point2D              camera;
    static Point2D              lastCamera;
    /**
     * Flips between 0 and 1 on every pass of run(). It drives the pulsing target ring, the arrow
     * and the flashing result text.
     */
    static byte                 blink                   = 0;
    /**
     * run() requests a repaint on each pass while this is true.
     */
    static boolean              fullRedraw              = true;
    static Player               player;
    /**
     * Track id of the loaded player, -1 before any. playTrack rebuilds the player only when a
     * different track is asked for.
     */
    static byte                 currentMusic            = -1;
    /**
     * Set when a screen must redraw. Each runState branch draws only when aRepaint and this are
     * both true, then clears it.
     */
    static boolean              dirty                   = true;
    /**
     * Counts calls to runState since the last setState, up to 10. The main menu and the thanks
     * screen keep counting past 10 themselves to time an idle state. Several result paths set it
     * by hand to skip loading steps.
     */
    static int                  stateStep               = 0;
    /**
     * Index of the highlighted entry on the current screen. setState resets it to 0.
     */
    static byte                 menuSel                 = 0;
    /**
     * 1 for the story campaign and 0 for play started from mission select. After a won mission it
     * chooses between STATE_NEXT_MISSION and MENU_SELECTMISSION.
     */
    static byte                 branch;
    /**
     * Saved episode index, -1 when no campaign is under way; MENU_CAMPAIGN offers the resume
     * screen only when it is not -1. It is saved as record 8.
     */
    static byte                 lastMission;
    /**
     * Campaign mission reached, starting at 1. It is saved as record 9 and capped at 6 when a
     * campaign resumes.
     */
    static byte                 maxMission;
    /**
     * Episode index chosen on the episode screen. It is the frame of sprite 2 drawn as the icon on
     * result and HUD screens.
     */
    static byte                 selMission;
    /**
     * Mission number from 1 to 6. It chooses the mode, the mission data file, the art and the star
     * slot curMission - 1.
     */
    static byte                 curMission;
    /**
     * Mission title cut from hudTexts at step 2, shown on the loading banner as "n:title".
     */
    static String               missionInfo             = "";
    /**
     * Seconds left in the fight and range intro. It starts at 5, and play begins when it reaches
     * 0.
     */
    static byte                 countdown;
    /**
     * Seconds counted by run() while state is STATE_PLAY. It is reset to 0 as each level's intro
     * starts.
     */
    static int                  timePlayed;
    /**
     * 36 entries each, one per 10 degrees, read from text resources. They exist only during city
     * missions.
     */
    static FloatInt[]           cosTable;
    static FloatInt[]           sinTable;
    /**
     * Text taken from the splash texts and shown in place of a description on the episode and
     * mission screens when the item is locked.
     */
    static String               hint;
    static int                  screenW;
    static int                  screenH;
    /**
     * Border widths for drawFrame: 16 pixels plus half of any width or height beyond 240x320.
     */
    static int                  offsetX;
    static int                  offsetY;
    /**
     * Milliseconds gathered towards the current second. run() sets it back to 0 when it passes
     * 1000, and the intro countdowns test for that 0.
     */
    static int                  frameMs                 = 0;
    /**
     * Passes counted within the current second; reset with frameMs.
     */
    static int                  frameCount              = 0;
    /**
     * Soft key labels decoded on first use and cached for every later frame.
     */
    static String               pauseSoftkey            = null;
    static String               selectSoftkey           = null;
    static String               backSoftkey             = null;
    /**
     * Pixel width of the back label, kept in a byte for right-aligning it.
     */
    static byte                 backSoftkeyWidth        = 0;
    /**
     * 1 while a success or lose jingle plays; playTrack ignores every request until playerUpdate
     * clears it.
     */
    static byte                 musicBusy               = 0;
    /**
     * Loading bar fill in pixels. barStep is the width added per call and barMax the full width;
     * -1 in both tells drawLoading to size the bar again.
     */
    static int                  barPos                  = 0;
    static int                  barStep                 = -1;
    static int                  barMax                  = -1;
    /**
     * Off-screen images and their graphics, created at city step 5 and dropped by disposeCity.
     * paint copies backBuffer to the screen each city frame.
     */
    static Graphics             backBufferGfx           = null;
    static Image                backBuffer;
    static Graphics             bufferGfx               = null;
    static Image                buffer;

    /**
     * City map and mission data; null outside city missions.
     */
    static cWorld               world                   = null;
    /**
     * runners[0] during a city mission; the HUD, the camera and the result checks read its fields.
     */
    static cRunner              hero                    = null;
    static cRunner[]            runners;
    /**
     * Seconds allowed for the current city level, compared with timePlayed.
     */
    static int                  timeLimit;
    /**
     * On the range, the number of targets in the level. In city missions it is the index of the
     * next camera path point during the fly-over.
     */
    static byte                 dianaTotal;
    /**
     * Height of the top strip kept for the HUD, -1 until a fight or range background is loaded.
     * Sprites and targets are clipped below it so they never cover the strip.
     */
    static int                  hudHeight               = -1;
    /**
     * Image id of the fight or range background; enemyImageId holds the opponent or target sheet.
     */
    static int                  bgImageId;
    /**
     * Milliseconds credited to the last pass by run(). Fight timers and range targets advance by
     * it each frame.
     */
    static long                 frameDelta;
    /**
     * Level, or fight round, within the current mission, counted from 0.
     */
    static byte                 levelIndex;
    /**
     * Result of the last fight round: 0 the player won, 1 the opponent won, -1 none yet.
     */
    static byte                 lastWin;
    /**
     * In a fight, rounds won; two end the match. On the range, targets hit.
     */
    static byte                 kills;
    /**
     * Fight rounds lost; two restart the match from its first round.
     */
    static byte                 loses;
    /**
     * Fight state of the player, with stateTimer the milliseconds spent in it. 0 and 1 are idle
     * poses, 2 winds up, 3 strikes, 5 and 6 step aside, 7 is hurt, 8 is out of breath, 9 falls and
     * 10 is down.
     */
    static byte                 playerState;
    static int                  stateTimer;
    /**
     * Player health: 50 at the start of a fight round, 100 at the start of a range level. maxLife
     * keeps the start value for the HUD bar.
     */
    static byte                 life;
    static byte                 maxLife;
    /**
     * In a fight, regained by 1 per frame up to 50 and spent on moves. On the range, a one-frame
     * flag for the muzzle flash at the cursor.
     */
    static byte                 stamina;
    /**
     * In a fight, the health a player strike takes, set to 5. On the range, frames left to show
     * the mark of the last enemy shot, starting at 20.
     */
    static byte                 cooldown;
    static int                  enemyImageId;
    /**
     * Opponent fight state: 0 and 1 idle, 2 winding up, 3 striking, 4 dodging, 7 stunned, 9
     * falling, 10 down.
     */
    static byte                 aiState;
    /**
     * aiStateTime is the time in the opponent's current state. attackTimer counts towards the next
     * attack and counterTimer towards the next counter-dodge, all in milliseconds.
     */
    static int                  aiStateTime;
    static int                  attackTimer;
    static int                  counterTimer;
    /**
     * Opponent health; maxHp keeps the start value for the HUD bar.
     */
    static byte                 hp;
    static byte                 maxHp;
    /**
     * Player life lost to each opponent strike that lands.
     */
    static byte                 damage;
    /**
     * Opponent timings in milliseconds, all set by setDifficulty. They limit the idle pose, attack
     * spacing, windup, strike, recovery, dodge, stun, fall and counter spacing.
     */
    static int                  idleTime;
    static int                  attackDelay;
    static int                  windupTime;
    static int                  strikeTime;
    static int                  recoverTime;
    static int                  dodgeTime;
    static int                  stunTime;
    static int                  fallTime;
    static int                  counterDelay;

    /**
     * In fights, forces drawFightHud to repaint the HUD strip once. In city missions it is set
     * after each world draw.
     */
    public static byte          needRedraw;
    /**
     * Asks the fight or range HUD to redraw; the draw routine clears it.
     */
    public static byte          hudDirty;

    /**
     * Targets of the current range level, rebuilt by spawnDianas.
     */
    static Diana[]              dianas;
    /**
     * In a city level, the goal point. On the range, the point of the last enemy shot, set back to
     * -1,-1 once its flash has been drawn.
     */
    static Point2D              targetPos;
    /**
     * Range aiming cursor in screen pixels; it starts at the screen centre in each level.
     */
    static Point2D              cursorPos;
    /**
     * Where the last enemy shot landed; its mark is drawn there while cooldown counts down.
     */
    static Point2D              hitPos;

    /**
     * Only seeds the random source and publishes the canvas statics. Screen layout waits for
     * initLayout at the start of run().
     */
    public cGame(final Mafia aMidlet)
    {
        try
        {
            // The seed is the hash of the current date, so the sequence changes with the launch
            // time.
            random = new Random(Calendar.getInstance().getTime().hashCode());
            midlet = aMidlet;
            instance = this;
        }
        catch (final Exception ex)
        {
        }
    }

    /**
     * Reads the canvas size, empties the key queue and works out the drawFrame border. It must run
     * before keys are queued, since keyPressed writes into keyQueue.
     */
    final void initLayout()
    {
        keyQueue = new int[4];
        // -1 marks the queue as empty for popKey.
        queueSize = -1;
        screenW = getWidth();
        screenH = getHeight();
        // Half of any size beyond 240x320 is added to the 16-pixel border. Example: a 176x208
        // screen gives negative values, clamped to 0, so the border stays 16. A 320x480 screen
        // gives 16 + 40 = 56 wide and 16 + 80 = 96 high.
        int m = (screenW - 240) / 2;
        int n = (screenH - 320) / 2;
        if (m < 0) m = 0;
        if (n < 0) n = 0;
        offsetX = 16 + m;
        offsetY = 16 + n;
    }

    /**
     * Thread body: each pass requests a repaint, flips blink, sleeps to fill the frame and counts
     * seconds of play. The loop ends only when state becomes -1, after which the midlet is asked
     * to destroy itself.
     */
    public final void run()
    {
        initLayout();

        while (state != -1)
        {
            // repaint only requests a paint, so the time measured from here covers the request,
            // not the drawing done later in paint.
            final long prevTime = System.currentTimeMillis();

            if (fullRedraw)
            {
                repaint();
            }

            blink += 1;
            if (blink > 1)
            {
                blink = 0;
            }

            final long currTime = System.currentTimeMillis();
            long sleepTime = currTime - prevTime;
            // A short frame sleeps the rest of the frame; a long one does not sleep
            if (sleepTime < FRAME_MS)
            {
                sleepTime = FRAME_MS - sleepTime;
            }
            else
            {
                sleepTime = 0;
            }
            // frameDelta adds the sleep to a full frame. Example: a pass that takes 10 ms sleeps
            // 80, giving 90 + 80 = 170; a pass of 100 ms sleeps 0, giving 90.
            frameDelta = FRAME_MS + sleepTime;
            try
            {
                if (sleepTime > 0)
                {
                    Thread.sleep(sleepTime);
                }
            }
            catch (final Exception e)
            {
            }

            // Adds the wall time of this pass. Example: 10 ms of work plus 80 ms of sleep adds 90,
            // so about eleven passes fill one second.
            frameMs = (int) (frameMs + (sleepTime + currTime - prevTime));
            // Passes that do not complete a second stop here. Only the pass that crosses 1000 ms
            // resets the counters and may add a second of play.
            if (frameMs < 1000)
            {
                frameCount += 1;
                continue;
            }
            frameMs = 0;
            frameCount = 0;

            // timePlayed counts whole seconds spent in play. The level timers compare it with
            // timeLimit, and the fight round with 90.
            if (state == STATE_PLAY)
            {
                timePlayed += 1;
            }
        }
        try
        {
            // Reached only after the loop ends with state -1; any failure while shutting down is
            // ignored.
            midlet.destroyApp(false);
        }
        catch (final Exception ex)
        {
        }
    }

    /**
     * Shifting left then unsigned-right by one clears the sign bit, so the modulo always gives 0
     * to aValue - 1. aValue must be positive, since 0 throws.
     */
    static final int randomInt(final int aValue)
    {
        return (random.nextInt() << 1 >>> 1) % aValue;
    }

    /**
     * Works on a new Point2D built from the input and shifts it so the camera falls on the screen
     * centre. Example: point (300,200), camera (250,180) on a 240x320 screen gives (170,180).
     */
    static final Point2D toScreen(final Point2D aPoint)
    {
        final Point2D result = new Point2D(aPoint);
        result.x -= camera.x;
        result.y -= camera.y;
        result.x += screenW >> 1;
        result.y += screenH >> 1;
        return result;
    }

    /**
     * Sets the defaults first and then overwrites them from the store. If the store is new or
     * short, readRecords throws part way, and every field not yet read keeps its default. Defaults
     * are sound off, every star -1, no campaign and maxMission 1.
     */
    static final void initSave()
    {
        try
        {
            // A single setting is kept: whether sound is on.
            soundOn = new boolean[1];
            for (int i = 0; i < 1; i++)
            {
                soundOn[i] = false;
            }
            doneCount = 0;

            missionStars = new byte[6];
            for (int i = 0; i < 6; i++)
            {
                missionStars[i] = -1;
            }
            lastMission = -1;
            maxMission = 1;

            // Opening with create set makes the store on first launch, so the read that follows
            // fails on the missing ids and the defaults remain.
            openStore();

            try
            {
                readRecords();
            }
            catch (final Exception e)
            {
            }
            // The store is closed again right away; saving reopens it in writeRecord case 1.
            closeStore();
        }
        catch (final Exception ex)
        {
        }
    }

    /**
     * Opens the game's store, creating it if absent. Failures are ignored, and store keeps its old
     * value.
     */
    static final void openStore() throws Exception
    {
        try
        {
            store = RecordStore.openRecordStore("MafiaEa", true);
        }
        catch (final Exception ex)
        {
        }
    }

    /**
     * Closes the current store; failures, such as a store that is already closed, are ignored.
     */
    static final void closeStore() throws Exception
    {
        try
        {
            store.closeRecordStore();
        }
        catch (final Exception ex)
        {
        }
    }

    /**
     * Deletes the whole store so writeRecord case 1 can rebuild it. A new store numbers its
     * records from 1 again, which the fixed ids in readRecords rely on. Deletion is only tried
     * when listRecordStores reports at least one store.
     */
    static final void deleteStore() throws Exception
    {
        try
        {
            if (RecordStore.listRecordStores() != null)
            {
                RecordStore.deleteRecordStore("MafiaEa");
            }
        }
        catch (final Exception ex)
        {
        }
    }

    /**
     * Appends records in call order. Only calling cases 1, 2 and 3 in that order yields the ids
     * readRecords expects: 1 sound, 2 to 7 stars, 8 lastMission and 9 maxMission. Case 2 or 3
     * alone would append records past id 9.
     */
    static final void writeRecord(final int aRecord) throws Exception
    {
        switch (aRecord)
        {
            case 0 :
            {
                return;
            }

            case 1 :
            {
                deleteStore();
                openStore();
                for (int i = 0; i < 1; i++)
                {
                    // Sound is stored as the text "0" or "1".
                    final String value = "" + (soundOn[i] == false ? 0 : 1);
                    final byte[] record = value.getBytes();
                    store.addRecord(record, 0, record.length);
                }
            }
                break;

            case 2 :
            {
                for (int i = 0; i < 6; i++)
                {
                    // Each star is stored as its decimal text, so -1 takes two bytes and 1 takes
                    // one.
                    final String value = "" + (missionStars[i]);
                    final byte[] record = value.getBytes();
                    store.addRecord(record, 0, record.length);
                }
            }
                break;

            case 3 :
            {
                final String value = "" + (lastMission);
                final byte[] record = value.getBytes();
                store.addRecord(record, 0, record.length);

                final String value2 = "" + (maxMission);
                final byte[] record2 = value2.getBytes();
                store.addRecord(record2, 0, record2.length);
                // Closing here ends a save; the store is reopened by the next case 1.
                closeStore();
            }
                break;

            default :
                break;
        }
    }

    /**
     * Reads each fixed id and parses its text as a decimal integer. A missing id or text that does
     * not parse throws at once, leaving the later fields untouched.
     */
    static final void readRecords() throws Exception
    {
        // One buffer serves every record; the values written by writeRecord are a few characters
        // long, well under 400 bytes.
        final byte[] data = new byte[400];
        // Fixed record layout: id 1 is the sound setting, ids 2-7 are the star values of six
        // missions, id 8 is lastMission, id 9 is maxMission.
        for (int i = 1; i <= 1; i++)
        {
            final int len = store.getRecord(i, data, 0);
            final String value = new String(data, 0, len);

            // Any stored value other than 1 counts as sound off.
            if (Integer.parseInt(value) == 1)
                soundOn[i - 1] = true;
            else
                soundOn[i - 1] = false;
        }

        for (int i = 2; i < 2 + 6; i++)
        {
            final int len = store.getRecord(i, data, 0);
            final String value = new String(data, 0, len);

            // Cast to byte: the values written, -1 and 1, fit.
            missionStars[i - 2] = (byte) Integer.parseInt(value);
            if (missionStars[i - 2] != -1)
            {
                // doneCount is not cleared here, so the count is right only because initSave sets
                // it to 0 first.
                doneCount++;
            }
        }

        final int len = store.getRecord(8, data, 0);
        final String value = new String(data, 0, len);
        lastMission = (byte) Integer.parseInt(value);

        final int len2 = store.getRecord(9, data, 0);
        final String value2 = new String(data, 0, len2);
        maxMission = (byte) Integer.parseInt(value2);
    }

    /**
     * Returns -10000 when nothing is queued. It reads slot 0 and shifts the later keys forward, so
     * keys come out in the order they were pressed.
     */
    public static final int popKey()
    {
        if (queueSize < 0) { return -10000; }
        key = keyQueue[0];
        // Example: with keys A and B queued, queueSize is 1. Popping returns A, moves B to slot 0
        // and leaves queueSize at 0.
        for (int i = 0; i < queueSize; i++)
        {
            keyQueue[i] = keyQueue[i + 1];
        }
        queueSize -= 1;
        return key;
    }

    /**
     * Empties the queue when a screen or mode changes. Slot 0 is left holding -1 with queueSize 0,
     * so the next popKey returns -1, which no screen's key switch handles.
     */
    public static final void clearKeys()
    {
        for (int i = 0; i < 4; i++)
        {
            keyQueue[i] = -1;
        }
        key = -10000;
        queueSize = 0;
    }

    /**
     * Turns raw key codes into one small set before storing them: -6 works as select and pause, -7
     * as back, and directions and fire become Canvas game actions. The result is queued outside
     * play or held in key during play. Exceptions, for example from an unset queue, are ignored.
     */
    public final void keyPressed(int aKeycode)
    {
        try
        {
            // Digit keys have codes from KEY_NUM0 (48) upward, so only non-digit codes take this
            // branch.
            if (aKeycode < Canvas.KEY_NUM0)
            {
                switch (aKeycode)
                {
                    // Codes 22 and -22 become their game action when the device has one, otherwise
                    // the back code -7; 21 and -21 likewise fall back to the select code -6.
                    case -22 :
                    case 22 :
                    {
                        aKeycode = getGameAction(aKeycode) == 0 ? (-7) : getGameAction(aKeycode);
                        break;
                    }
                    case -21 :
                    case 21 :
                    {
                        aKeycode = getGameAction(aKeycode) == 0 ? (-6) : getGameAction(aKeycode);
                        break;
                    }
                    // -6 and -7 already are the select and back codes and pass through unchanged.
                    case -7 :
                    case -6 :
                    {
                        break;
                    }
                    // -4 and -1 become back and select when the device reports them as FIRE, and
                    // their own game action otherwise.
                    case -4 :
                    {
                        aKeycode = getGameAction(aKeycode) == Canvas.FIRE ? (-7) : getGameAction(aKeycode);
                        break;
                    }
                    case -1 :
                    {
                        aKeycode = getGameAction(aKeycode) == Canvas.FIRE ? (-6) : getGameAction(aKeycode);
                        break;
                    }
                    // Any other non-digit code becomes its game action, which is 0 when the device
                    // has none.
                    default :
                    {
                        aKeycode = getGameAction(aKeycode);
                        break;
                    }
                }
            }

            // Digits give a second layout: 1 select, 3 back, 2, 4, 6 and 8 directions, and 5 fire.
            // Other digits pass through as their key codes.
            switch (aKeycode)
            {
                case Canvas.KEY_NUM1 :
                {
                    aKeycode = -6;
                    break;
                }
                case Canvas.KEY_NUM2 :
                {
                    aKeycode = Canvas.UP;
                    break;
                }
                case Canvas.KEY_NUM3 :
                {
                    aKeycode = -7;
                    break;
                }
                case Canvas.KEY_NUM4 :
                {
                    aKeycode = Canvas.LEFT;
                    break;
                }
                case Canvas.KEY_NUM5 :
                {
                    aKeycode = Canvas.FIRE;
                    break;
                }
                case Canvas.KEY_NUM6 :
                {
                    aKeycode = Canvas.RIGHT;
                    break;
                }
                case Canvas.KEY_NUM8 :
                {
                    aKeycode = Canvas.DOWN;
                    break;
                }
                default :
                    break;
            }

            // Outside play, once four keys are queued, further presses are dropped. Play reads only
            // key, so it queues nothing that the screen after it would take as a choice.
            if (state != STATE_PLAY && queueSize < 3)
            {
                queueSize += 1;
                keyQueue[queueSize] = aKeycode;
            }

            // During play only the latest key is kept. It stays set until keyReleased, so a held
            // direction acts again on every frame.
            if (state == STATE_PLAY)
            {
                key = aKeycode;
            }
        }
        catch (final Exception ex)
        {
        }
    }

    /**
     * Any release clears the held key, even if another key is still down.
     */
    public final void keyReleased(final int keyCode)
    {
        if (state == STATE_PLAY)
        {
            key = -10000;
        }
    }

    /**
     * Reads a big-endian 32-bit value: the first byte lands in the top 8 bits. At end of stream
     * read gives -1, which would set every high bit, so callers must not read past the data.
     */
    static final int readInt(final InputStream aInputStream) throws IOException
    {
        int ret = 0;
        ret = (aInputStream.read()) << 24;
        ret |= (aInputStream.read()) << 16;
        ret |= (aInputStream.read()) << 8;
        ret |= (aInputStream.read());
        return ret;
    }

    /**
     * Decodes every UTF-8 byte array in the text table row for aState into a new Vector, so each
     * screen's texts are indexed by its state id.
     */
    static final Vector loadTexts(final int aState) throws Exception
    {
        final Vector vText = new Vector();
        for (int i = 0; i < Texts.encodedNestedTable[aState].length; i++)
        {
            vText.addElement(new String(Texts.encodedNestedTable[aState][i], "UTF-8"));
        }
        return vText;
    }

    /**
     * Adds up the character widths of the small plain system font one by one.
     */
    static final int textWidth(final String aText, final int aSpaces)
    {
        int width = 0;
        final int len = aText.length();
        final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        for (int i = 0; i < len; i++)
        {
            width += font.charWidth(aText.charAt(i));
        }

        return width;
    }

    /**
     * The same sum plus aSpaces pixels per character. Example: 5 characters 6 pixels wide with
     * aSpaces 2 give 5 * 8 = 40.
     */
    static final int textWidthSpaced(final String aText, final int aSpaces)
    {
        int width = 0;
        final int len = aText.length();
        final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        for (int i = 0; i < len; i++)
        {
            width += font.charWidth(aText.charAt(i)) + aSpaces;
        }

        return width;
    }

    /**
     * Outside play the text gets a one-pixel black outline, drawn by offsetting it in the four
     * directions before the white copy goes on top. During play only the white text is drawn. The
     * text is anchored top-left at (aX, aY) in every case.
     */
    static final void drawOutlinedText(Graphics targetGraph, final String aText, final int aX, final int aY,
        final int aSpaces, final int aAnchor)
    {
        targetGraph.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        if (state != STATE_PLAY)
        {
            targetGraph.setColor(0);
            targetGraph.drawString(aText, aX - 1, aY, Graphics.TOP | Graphics.LEFT);
            targetGraph.drawString(aText, aX + 1, aY, Graphics.TOP | Graphics.LEFT);
            targetGraph.drawString(aText, aX, aY - 1, Graphics.TOP | Graphics.LEFT);
            targetGraph.drawString(aText, aX, aY + 1, Graphics.TOP | Graphics.LEFT);
            targetGraph.setColor(16777215);
            targetGraph.drawString(aText, aX, aY, Graphics.TOP | Graphics.LEFT);
            return;
        }
        targetGraph.setColor(16777215);
        targetGraph.drawString(aText, aX, aY, Graphics.TOP | Graphics.LEFT);
    }

    // aAnchor: 0 right-aligns at aX, 1 centers on aX, anything else draws from aX
    static final void drawAlignedText(Graphics aBuffer, final String aText, int aX, int aY, final int aSpaces,
        final int aAnchor)
    {
        // Width is measured with no extra spacing, and the anchor shift uses that width. Example:
        // a 60-pixel text with anchor 1 at x 120 starts at 90.
        final int textWidth = textWidthSpaced(aText, 0);
        aBuffer.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        switch (aAnchor)
        {
            case 0 :
            {
                aX -= textWidth;
                break;
            }
            case 1 :
            {
                aX -= textWidth >> 1;
                break;
            }
            default :
                break;
        }

        // The text is drawn 6 pixels above aY, 2 and then 4 more, so callers pass the middle of
        // the row. drawBanner's band starts at aY - 7, so the text starts one pixel inside it.
        aY -= 2;
        final int dy = aY - 4;

        if (state != STATE_PLAY)
        {
            aBuffer.setColor(0);
            aBuffer.drawString(aText, aX - 1, dy, Graphics.TOP | Graphics.LEFT);
            aBuffer.drawString(aText, aX + 1, dy, Graphics.TOP | Graphics.LEFT);
            aBuffer.drawString(aText, aX, dy - 1, Graphics.TOP | Graphics.LEFT);
            aBuffer.drawString(aText, aX, dy + 1, Graphics.TOP | Graphics.LEFT);
            aBuffer.setColor(16777215);
            aBuffer.drawString(aText, aX, dy, Graphics.TOP | Graphics.LEFT);
            return;
        }
        aBuffer.setColor(16777215);
        aBuffer.drawString(aText, aX, dy, Graphics.TOP | Graphics.LEFT);
    }

    // Draws word-wrapped text centred on the screen and returns the y below the last line
    static final int drawWrappedText(
        Graphics aBuffer,
        final String aText,
        final int aOffset,
        int aY,
        final int aTextWidth,
        final int aSpaces,
        final int aAnchor)
    {
        final char[] nextChar = new char[1];
        int currentStringIndex = 0;
        String currentLine = "";
        String lineToLastSpace = "";

        // Lines are measured with no extra spacing and keep 2 pixels spare. The text must not be
        // empty, because the first charAt runs before any length check.
        final int maxLineLen = aTextWidth - 2;
        final int blockCX = (screenW >> 1);

        for (;;)
        {
            // lineToLastSpace is the line up to its last space. When a word pushes the width
            // past maxLineLen, that prefix is drawn and the overflow word carries on to the next
            // line.
            final int currentLineLen = textWidthSpaced(currentLine, 0);
            nextChar[0] = aText.charAt(currentStringIndex++);

            // The final character is added here instead of in the loop body. If the last line is
            // too wide, the part after lineToLastSpace is drawn as a second line with a trailing
            // space.
            if (currentStringIndex >= aText.length())
            {
                if (currentLineLen > maxLineLen)
                {
                    drawAlignedText(aBuffer, lineToLastSpace, blockCX, aY, aSpaces, aAnchor);
                    aY += 17;
                    drawAlignedText(
                        aBuffer,
                        currentLine.substring(lineToLastSpace.length() + 1) + nextChar[0] + " ",
                        blockCX,
                        aY,
                        aSpaces,
                        aAnchor);
                }
                else
                {
                    drawAlignedText(aBuffer, currentLine + nextChar[0], blockCX, aY, aSpaces, aAnchor);
                }
                // Each line takes 17 pixels. The return value is the y for whatever follows, which
                // MENU_HELP uses to stack its segments.
                return (aY + 17);
            }
            // Widths are checked only when a space arrives, so a single word wider than the line
            // is never split. Example with maxLineLen 100: when "aa bb cc" measures over 100 at
            // the next space, "aa bb" is drawn and "cc " starts the next line.
            if (nextChar[0] == ' ')
            {
                if (textWidthSpaced(currentLine, 0) > maxLineLen)
                {
                    drawAlignedText(aBuffer, lineToLastSpace, blockCX, aY, aSpaces, aAnchor);
                    aY += 17;
                    currentLine = currentLine.substring(lineToLastSpace.length() + 1) + " ";
                    lineToLastSpace = "";
                    continue;
                }
                lineToLastSpace = currentLine;
                currentLine = currentLine + " ";
                continue;
            }
            currentLine = currentLine + nextChar[0];
        }
    }

    /**
     * Allocates 23 empty slots. This must run before any ensureImage or drawSprite call, which is
     * why splash step 1 calls it first.
     */
    static final void initImages() throws Exception
    {
        images = new Image[23];

        for (int i = 0; i < 23; i++)
        {
            images[i] = null;
        }
    }

    /**
     * Loads /res/im<id>.png into slot aImageID. If that fails, id 10 falls back to the file of 9
     * and id 15 to the file of 14; any other id stays null.
     */
    static final void loadImage(final int aImageID) throws Exception
    {
        try
        {
            images[aImageID] = Image.createImage("/res/im" + aImageID + ".png");
            if (images[aImageID] != null)
            {
                return;
            }
        }
        catch (final Exception e)
        {
        }

        // Some images may fall back to a shared variant
        int replicaID = -1;
        switch (aImageID)
        {
            case 10 :
            {
                replicaID = 9;
                break;
            }
            case 15 :
            {
                replicaID = 14;
                break;
            }
            default :
                break;
        }

        if (replicaID != -1)
        {
            try
            {
                images[aImageID] = Image.createImage("/res/im" + replicaID + ".png");
            }
            catch (final Exception e2)
            {
            }
        }
    }

    /**
     * Loads an image only when its slot is empty, and never loads ids 3 and 4. The first fight
     * background (9, 10) or range background (14, 15) loaded also sets hudHeight, with a floor of
     * 32 pixels. An image that fails to load makes getHeight throw to the caller.
     */
    static final void ensureImage(final int aImageID) throws Exception
    {
        if (aImageID != 3 && aImageID != 4)
        {
            if (images[aImageID] == null)
            {
                switch (aImageID)
                {
                    case 9 :
                    case 10 :
                    {
                        loadImage(aImageID);
                        if (hudHeight == -1)
                        {
                            // Fight backgrounds are bottom-aligned, so the HUD gets the space
                            // above them. Example: a 320-high screen and a 240-high background
                            // give 80; a 300-high one would give 20, raised to 32.
                            hudHeight = screenH - images[aImageID].getHeight();
                        }
                        if (hudHeight < 32)
                        {
                            hudHeight = 32;
                            return;
                        }
                        break;
                    }
                    case 14 :
                    case 15 :
                    {
                        loadImage(aImageID);
                        if (hudHeight == -1)
                        {
                            // Range backgrounds are centred, so the HUD gets the space above the
                            // centred image. Example: a 320-high screen and a 200-high background
                            // give 160 - 100 = 60.
                            hudHeight = screenH / 2 - images[aImageID].getHeight() / 2;
                        }
                        if (hudHeight < 32)
                        {
                            hudHeight = 32;
                            return;
                        }
                        break;
                    }
                    default :
                    {
                        loadImage(aImageID);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Clears the slot and requests garbage collection only when something was loaded, so unloading
     * an empty slot costs nothing.
     */
    static final void unloadImage(final int aImageID)
    {
        if (images[aImageID] != null)
        {
            images[aImageID] = null;
            System.gc();
        }
    }

    /**
     * Draws one cell of a sprite sheet: it clips to the cell's rectangle, trimmed to the screen,
     * and draws the whole sheet offset so that cell lands under the clip. Each image id has its
     * own cell size and anchor. The clip is reset to the full screen at the end so later drawing
     * is not cut.
     */
    static final void drawSprite(
        Graphics targetGraph,
        final int aImageID,
        final int aX,
        final int aY,
        final int aDirection)
    {
        if (images[aImageID] == null) { return; }

        switch (aImageID)
        {
            case 0 :
            case 1 :
            case 18 :
            case 19 :
            case 20 :
            case 21 :
            case 22 :
            {
                // Ids 0, 1 and 18 to 22 are whole pictures centred on the screen; position and
                // frame play no part.
                targetGraph.setClip(0, 0, screenW, screenH);

                targetGraph.drawImage(
                    images[aImageID],
                    (screenW / 2) - (images[aImageID].getWidth() / 2),
                    (screenH / 2) - (images[aImageID].getHeight() / 2),
                    0);
                break;
            }

            case 2 :
            {
                // Id 2 is a sheet of 32x32 cells with the cell's top-left at (aX, aY). Parts
                // hanging off the screen are trimmed from the clip first.
                int clipX = aX;
                int clipWidth = 32;
                int clipY = aY;
                int clipHeight = 32;

                if (aX < 0)
                {
                    clipX = 0;
                    clipWidth = 32 + aX;
                }
                if (aY < 0)
                {
                    clipY = 0;
                    clipHeight = 32 + aY;
                }

                if (clipX + clipWidth > screenW)
                {
                    clipWidth = screenW - clipX;
                }
                if (clipY + clipHeight > screenH)
                {
                    clipHeight = screenH - clipY;
                }

                targetGraph.setClip(clipX, clipY, clipWidth, clipHeight);

                // Frame n sits in column n >> 2, row n % 4, so frames run down columns of four.
                // Example: frame 6 is column 1, row 2, so the sheet is drawn at (aX - 32, aY -
                // 64).
                final int j = aDirection >> 2;
                final int i = aDirection % 4;
                targetGraph.drawImage(
                    images[aImageID],
                    aX - (j * 32),
                    aY - (i * 32),
                    0);
                break;
            }
            case 5 :
            case 6 :
            case 7 :
            {
                // Ids 5 to 7 use 20x20 cells centred on (aX, aY), laid out in the same columns of
                // four.
                final int dx = aX - 10;
                final int dy = aY - 10;

                int clipX = dx;
                int clipWidth = 20;
                int clipY = dy;
                int clipHeight = 20;

                if (dx < 0)
                {
                    clipX = 0;
                    clipWidth = 20 + dx;
                }
                if (dy < 0)
                {
                    clipY = 0;
                    clipHeight = 20 + dy;
                }

                if (clipX + clipWidth > screenW)
                {
                    clipWidth = screenW - clipX;
                }
                if (clipY + clipHeight > screenH)
                {
                    clipHeight = screenH - clipY;
                }

                targetGraph.setClip(clipX, clipY, clipWidth, clipHeight);

                final int j = aDirection >> 2;
                final int i = aDirection % 4;
                targetGraph.drawImage(
                    images[aImageID],
                    dx - (j * 20),
                    dy - (i * 20),
                    0);
                break;
            }
            case 8 :
            {
                // Id 8 uses 16x16 cells with their top-left at (aX, aY), again in columns of four.
                int clipX = aX;
                int clipWidth = 16;
                int clipY = aY;
                int clipHeight = 16;

                if (aX < 0)
                {
                    clipX = 0;
                    clipWidth = 16 + aX;
                }
                if (aY < 0)
                {
                    clipY = 0;
                    clipHeight = 16 + aY;
                }

                if (clipX + clipWidth > screenW)
                {
                    clipWidth = screenW - clipX;
                }
                if (clipY + clipHeight > screenH)
                {
                    clipHeight = screenH - clipY;
                }

                targetGraph.setClip(clipX, clipY, clipWidth, clipHeight);

                final int j = aDirection >> 2;
                final int i = aDirection % 4;
                targetGraph.drawImage(
                    images[aImageID],
                    aX - (j * 16),
                    aY - (i * 16),
                    0);
                break;
            }

            case 9 :
            case 10 :
            {
                // Fight backgrounds are centred across and bottom-aligned, clipped from hudHeight
                // down so they never paint over the HUD strip.
                targetGraph.setClip(0, hudHeight, screenW, screenH);

                targetGraph.drawImage(
                    images[aImageID],
                    (screenW >> 1) - (images[aImageID].getWidth() >> 1),
                    screenH - images[aImageID].getHeight(),
                    0);
                break;
            }

            case 11 :
            {
                // Id 11 uses 40x80 cells centred across on aX, with aY at the cell's mid-height.
                final int dx = aX - 20;
                final int dy = aY - 40;

                int clipX = dx;
                int clipWidth = 40;
                int clipY = dy;
                int clipHeight = 80;

                if (dx < 0)
                {
                    clipX = 0;
                    clipWidth = 40 + dx;
                }
                if (dy < 0)
                {
                    clipY = 0;
                    clipHeight = 80 + dy;
                }

                // Anything above hudHeight is cut off, so the fighter never covers the HUD strip.
                if (clipY < hudHeight)
                {
                    clipHeight -= hudHeight - clipY;
                    clipY = hudHeight;
                }

                if (clipX + clipWidth > screenW)
                {
                    clipWidth = screenW - clipX;
                }
                if (clipY + clipHeight > screenH)
                {
                    clipHeight = screenH - clipY;
                }

                targetGraph.setClip(clipX, clipY, clipWidth, clipHeight);

                // Frames 0 to 3 form the top row and 4 to 7 the second row. Example: frame 5 is
                // row 1, column 1, drawn at (dx - 40, dy - 80). Frames must stay within 0 to 7.
                final int j = aDirection >> 2;
                int i = aDirection;
                if (j == 1)
                {
                    i -= 4;
                }

                targetGraph.drawImage(
                    images[aImageID],
                    dx - (i * 40),
                    dy - (j * 80),
                    0);
                break;
            }
            case 12 :
            case 13 :
            {
                // Ids 12 and 13 use 50x100 cells centred across on aX with aY at mid-height, in
                // the same two rows of four.
                final int dx = aX - 25;
                final int dy = aY - 50;

                int clipX = dx;
                // Frame 6 gets a 100-pixel clip; drawFightScene uses that frame for the opponent's
                // states 9 and 10.
                int clipWidth = aDirection != 6 ? (50) : (100);
                int clipY = dy;
                int clipHeight = 100;

                if (dx < 0)
                {
                    clipX = 0;
                    clipWidth = 50 + dx;
                }
                if (dy < 0)
                {
                    clipY = 0;
                    clipHeight = 100 + dy;
                }
                if (clipY < hudHeight)
                {
                    clipHeight -= hudHeight - clipY;
                    clipY = hudHeight;
                }
                if (clipX + clipWidth > screenW)
                {
                    clipWidth = screenW - clipX;
                }
                if (clipY + clipHeight > screenH)
                {
                    clipHeight = screenH - clipY;
                }
                targetGraph.setClip(clipX, clipY, clipWidth, clipHeight);

                final int j = aDirection >> 2;
                int i = aDirection;
                if (j == 1)
                {
                    i -= 4;
                }

                targetGraph.drawImage(
                    images[aImageID],
                    dx - (i * 50),
                    dy - (j * 100),
                    0);
                break;
            }

            case 14 :
            case 15 :
            {
                // Range backgrounds are centred both ways and clipped at hudHeight.
                targetGraph.setClip(0, hudHeight, screenW, screenH);
                targetGraph.drawImage(
                    images[aImageID],
                    (screenW >> 1) - (images[aImageID].getWidth() >> 1),
                    (screenH >> 1) - (images[aImageID].getHeight() >> 1),
                    0);
                break;
            }
            default :
                break;
        }

        // The clip always goes back to the full screen, even after the default case.
        targetGraph.setClip(0, 0, screenW, screenH);
    }

    /**
     * Draws one frame of a range target: id 16 has 40x40 frames and id 17 has 40x80 frames,
     * stacked in a single column. The clip is cut to the window between aMinEdge and aMaxEdge,
     * then to the play area below hudHeight and inside the screen.
     */
    static final void drawClippedSprite(
        final Graphics targetGraph,
        final int aImageID,
        final Point2D aPosition,
        final Point2D aMinEdge,
        final Point2D aMaxEdge,
        final int aDirection)
    {
        switch (aImageID)
        {
            case 16 :
            {
                int x = aPosition.x;
                int w = 40;
                int y = aPosition.y;
                int h = 40;

                if (x < aMinEdge.x)
                {
                    x = aMinEdge.x;
                    // Example: position x 90 with aMinEdge x 100 starts the clip at 100 and keeps
                    // 90 + 40 - 100 = 30 pixels.
                    w = Math.abs((aPosition.x + 40) - aMinEdge.x);
                }
                if (x + w > aMaxEdge.x)
                {
                    w = Math.abs(aPosition.x - aMaxEdge.x);
                }

                if (y < aMinEdge.y)
                {
                    y = aMinEdge.y;
                    h = Math.abs((aPosition.y + 40) - aMinEdge.y);
                }
                if (y + h > aMaxEdge.y)
                {
                    h = Math.abs(aPosition.y - aMaxEdge.y);
                }

                if (x < 0)
                {
                    x = 0;
                }
                if (y < hudHeight)
                {
                    h -= hudHeight - y;
                    y = hudHeight;
                }

                if (x + w > screenW)
                {
                    w = screenW - x;
                }
                if (y + h > screenH)
                {
                    h = screenH - y;
                }

                targetGraph.setClip(x, y, w, h);
                // Frame aDirection is row aDirection of the one-column sheet, so the sheet is
                // shifted up 40 pixels per frame.
                targetGraph.drawImage(images[aImageID], aPosition.x, aPosition.y - (aDirection * 40), 0);
                break;
            }
            case 17 :
            {
                int x = aPosition.x;
                int w = 40;
                int y = aPosition.y;
                int h = 80;

                if (x < aMinEdge.x)
                {
                    x = aMinEdge.x;
                    w = Math.abs((aPosition.x + 40) - aMinEdge.x);
                }
                if (x + w > aMaxEdge.x)
                {
                    w = Math.abs(aPosition.x - aMaxEdge.x);
                }

                if (y < aMinEdge.y)
                {
                    y = aMinEdge.y;
                    h = Math.abs((aPosition.y + 80) - aMinEdge.y);
                }
                if (y + h > aMaxEdge.y)
                {
                    h = Math.abs(aPosition.y - aMaxEdge.y);
                }

                if (x < 0)
                {
                    x = 0;
                }
                if (y < hudHeight)
                {
                    h -= hudHeight - y;
                    y = hudHeight;
                }

                if (x + w > screenW)
                {
                    w = screenW - x;
                }
                if (y + h > screenH)
                {
                    h = screenH - y;
                }

                targetGraph.setClip(x, y, w, h);
                // The same single column with 80-pixel rows: frame 2 shifts the sheet up 160
                // pixels.
                targetGraph.drawImage(images[aImageID], aPosition.x, aPosition.y - (aDirection * 80), 0);
                break;
            }
            default :
                break;
        }

        targetGraph.setClip(0, 0, screenW, screenH);
    }

    // Draws the mission icon for the given mission index
    static final void drawMissionIcon(Graphics targetGraph, final int aX, final int aY, final int aMission)
    {
        int frame = -1;

        // Indices 0 and 3 share frame 3, and 2 and 5 share frame 15. Indices 1 and 4 use frames 1
        // and 2, the frames drawFightHud shows for the two fight opponents.
        switch (aMission)
        {
            case 0 :
            case 3 :
            {
                frame = 3;
                break;
            }
            case 1 :
            {
                frame = 1;
                break;
            }
            case 2 :
            case 5 :
            {
                frame = 15;
                break;
            }
            case 4 :
            {
                frame = 2;
                break;
            }
            default :
                break;
        }
        drawSprite(targetGraph, 2, aX, aY, frame);
    }

    /**
     * Paints black bands aThickW wide at the left and right and aThickH high at the top and
     * bottom. With offsetX and offsetY this hides 16 pixels plus half of any extra screen size.
     */
    static final void drawFrame(final Graphics targetGraph, final int aThickW, final int aThickH)
    {
        targetGraph.setColor(0);
        targetGraph.fillRect(0, 0, aThickW, screenH);
        targetGraph.fillRect(0, 0, screenW, aThickH);
        targetGraph.fillRect(screenW - aThickW, 0, aThickW, screenH);
        targetGraph.fillRect(0, screenH - aThickH, screenW, aThickH);
    }

    /**
     * Decodes and caches the label on first use, then draws it at the bottom left, 16 pixels above
     * the screen's bottom edge.
     */
    static final void drawPauseKey(Graphics targetGraph)
    {
        try
        {
            // 14 pixels for the text and 2 more of margin above the bottom edge.
            final int m = screenH - 14 - 2;
            if (pauseSoftkey == null)
            {
                pauseSoftkey = new String(Texts.encodedTableA[2], "UTF-8");
            }
            drawOutlinedText(targetGraph, pauseSoftkey, 1, m, 2, -1);
        }
        catch (final Exception e)
        {
        }
    }

    static final void drawSelectKey(final Graphics targetGraph)
    {
        try
        {
            final int m = screenH - 14 - 2;
            targetGraph.setColor(0);

            if (selectSoftkey == null)
            {
                selectSoftkey = new String(Texts.encodedTableA[0], "UTF-8");
            }

            // The select label is drawn at x = 1, above the left soft key, like the pause label.
            drawOutlinedText(targetGraph, selectSoftkey, 1, m, 2, -1);
        }
        catch (final Exception e)
        {
        }
    }

    static final void drawBackKey(final Graphics targetGraph)
    {
        try
        {
            final int m = screenH - 14 - 2;

            if (backSoftkey == null)
            {
                backSoftkey = new String(Texts.encodedTableA[1], "UTF-8");
                // Cast to byte: a label wider than 127 pixels would wrap to a negative width.
                backSoftkeyWidth = (byte) textWidth(backSoftkey, 4);
            }

            // The back label is right-aligned using the cached width, which is stored as a byte.
            drawOutlinedText(targetGraph, backSoftkey, screenW - backSoftkeyWidth - 1, m, 2, -1);
        }
        catch (final Exception e)
        {
        }
    }

    /**
     * When the canvas is hidden during play, play drops into the pause menu with an empty queue,
     * so it resumes only from the menu. Other screens are left as they are.
     */
    public final void hideNotify()
    {
        try
        {
            if (state != STATE_PLAY) { return; }
            dirty = true;
            needRedraw = 0;
            setState(STATE_PAUSE);
            clearKeys();
        }
        catch (final Exception ex)
        {
        }
    }

    /**
     * Called for each repaint request. All game logic runs from here through runState, so the game
     * advances once per paint. Exceptions are printed and the frame is skipped.
     */
    public final void paint(final Graphics targetGraph)
    {
        try
        {
            // In city mode, paint also blits the back buffer, draws the runners and draws the HUD
            // after runState. Other modes draw everything inside runState.
            if (mode != MODE_CITY)
            {
                runState(targetGraph, fullRedraw);

                // Once the state has drawn itself, the soft key labels are laid over it. Mission
                // loading gets none, play gets pause, result-type screens get select, and every
                // other screen gets select and back.
                switch (state)
                {
                    case INIT_SPLASH1 :
                    {
                        // The splash shows the select label only from step 8, when the sound
                        // question is up.
                        if (stateStep > 7)
                        {
                            drawSelectKey(targetGraph);
                        }
                        break;
                    }
                    case INIT_MISSION_START :
                    case INIT_MISSION_CONTINUE :
                    {
                        break;
                    }
                    case STATE_PLAY :
                    {
                        drawPauseKey(targetGraph);
                        break;
                    }
                    case STATE_RESULT :
                    case STATE_NEXT_MISSION :
                    case STATE_PAUSE :
                    case STATE_THANKS :
                    {
                        drawSelectKey(targetGraph);
                        break;
                    }
                    default :
                    {
                        drawSelectKey(targetGraph);
                        drawBackKey(targetGraph);
                        break;
                    }
                }
            }
            else
            {
                runState(targetGraph, fullRedraw);

                switch (state)
                {
                    // City loading: up to step 8 it draws the bar and the mission banner. From
                    // step 9 the briefing is drawn over the world once, because dirty stays false
                    // until a key starts the fly-over.
                    case INIT_MISSION_START :
                    {
                        if (dirty)
                        {
                            dirty = false;
                            if (stateStep < 9)
                            {
                                if (stateStep > 4)
                                {
                                    drawLoading(targetGraph, 8, 0, true);
                                    // Screens wider than 120 get a left-aligned banner with the
                                    // icon at the right; narrower ones centre the banner lower and
                                    // put the icon above it.
                                    if (screenW > 120)
                                    {
                                        drawBanner(
                                            targetGraph,
                                            "" + curMission + ":" + missionInfo,
                                            5,
                                            2 * (screenH / 10),
                                            2,
                                            -1,
                                            false);
                                        drawMissionIcon(targetGraph, screenW - 32 - 1, 2 * (screenH / 10) - 10,
                                            curMission - 1);
                                        break;
                                    }
                                    drawBanner(
                                        targetGraph,
                                        "" + curMission + ":" + missionInfo,
                                        screenW / 2,
                                        5 * (screenH / 10),
                                        2,
                                        1,
                                        false);
                                    drawMissionIcon(targetGraph, screenW / 2 - 16, 1 * (screenH / 10), curMission - 1);
                                }
                                break;
                            }
                            world.needsRedraw = 1;
                            world.draw();

                            // The back buffer is copied to the screen after world.draw, and the
                            // runners are drawn over it.
                            targetGraph.drawImage(backBuffer, 0, 0, 0);

                            for (int aIndex = 0; aIndex < runners.length; aIndex++)
                            {
                                runners[aIndex].draw(targetGraph);
                            }
                            drawBanner(
                                targetGraph,
                                new String(Texts.encodedTableC[0], "UTF-8"),
                                screenW / 2 - 5,
                                screenH / 10,
                                2,
                                1,
                                false);

                            // The briefing sits on a coloured panel from two tenths of the screen
                            // height down.
                            targetGraph.setColor(12716745);
                            targetGraph.fillRect(0, 2 * (screenH / 10) + 4, screenW, screenH);
                            // Mission 1 reads briefing entry levelIndex, and any other city
                            // mission reads entry 2 + levelIndex.
                            if (curMission == 1)
                            {
                                drawWrappedText(
                                    targetGraph,
                                    new String(Texts.encodedTableB[levelIndex], "UTF-8"),
                                    20,
                                    3 * (screenH / 10),
                                    screenW,
                                    2,
                                    1);
                                break;
                            }
                            drawWrappedText(
                                targetGraph,
                                new String(Texts.encodedTableB[2 + levelIndex], "UTF-8"),
                                20,
                                3 * (screenH / 10),
                                screenW,
                                2,
                                1);
                        }
                        break;
                    }

                    case INIT_MISSION_CONTINUE :
                    case STATE_PLAY :
                    {
                        targetGraph.drawImage(backBuffer, 0, 0, 0);

                        for (int aIndex = 0; aIndex < runners.length; aIndex++)
                        {
                            runners[aIndex].draw(targetGraph);
                        }
                        drawFrame(targetGraph, offsetX, offsetY);
                        targetGraph.setColor(16777215);

                        // Health shows as up to three blocks at the left; more than 0, 4 and 7
                        // light one, two and three. Example: health 6 lights the lower two.
                        if (hero.health > 0)
                        {
                            targetGraph.fillRect(2, 44, 8, 10);
                        }
                        if (hero.health > 4)
                        {
                            targetGraph.fillRect(2, 32, 8, 10);
                        }
                        if (hero.health > 7)
                        {
                            targetGraph.fillRect(2, 20, 8, 10);
                        }
                        drawAlignedText(targetGraph, "R", 2, 10, 2, -1);
                        // Money uses the same three blocks at the right, with thresholds 0, 10 and
                        // 20.
                        if (hero.money > 0)
                        {
                            targetGraph.fillRect(screenW - 10, 44, 8, 10);
                        }
                        if (hero.money > 10)
                        {
                            targetGraph.fillRect(screenW - 10, 32, 8, 10);
                        }
                        if (hero.money > 20)
                        {
                            targetGraph.fillRect(screenW - 10, 20, 8, 10);
                        }
                        drawAlignedText(targetGraph, "M", screenW - 10, 10, 2, -1);

                        final Point2D target = toScreen(targetPos);
                        // The target ring is drawn only while its centre is on screen, and its
                        // radius alternates between 20 and 30 with blink.
                        if (target.x < screenW && target.x > 0 && target.y < screenH && target.y > 0)
                        {
                            targetGraph.setColor(16711680);
                            if (blink == 0)
                            {
                                targetGraph.drawArc(target.x - 20, target.y - 20, 40, 40, 0, 360);
                            }
                            else
                            {
                                targetGraph.drawArc(target.x - 30, target.y - 30, 60, 60, 0, 360);
                            }
                        }

                        if (state == STATE_PLAY)
                        {
                            // Remaining seconds at the top centre: timeLimit minus timePlayed.
                            drawAlignedText(
                                targetGraph,
                                (timeLimit - timePlayed) + "",
                                screenW >> 1,
                                7,
                                2,
                                1);

                            if (blink == 0)
                            {
                                // Arrow at the screen edge pointing towards the target
                                switch (Point2D.direction(hero.position, targetPos))
                                {
                                    // Point2D.direction returns 1 to 4, and each picks an arrow
                                    // frame of sprite 2 on the matching edge: top, bottom, left or
                                    // right. Any other value draws no arrow.
                                    case 1 :
                                    {
                                        drawSprite(targetGraph, 2, (screenW >> 1) + 16, 4, 5);
                                        break;
                                    }
                                    case 2 :
                                    {
                                        drawSprite(targetGraph, 2, (screenW >> 1) - 16, screenH - 32, 4);
                                        break;
                                    }
                                    case 3 :
                                    {
                                        drawSprite(targetGraph, 2, 0, (screenH >> 1) - 16, 7);
                                        break;
                                    }
                                    case 4 :
                                    {
                                        drawSprite(targetGraph, 2, screenW - 32, (screenH >> 1) - 16, 6);
                                        break;
                                    }
                                    default :
                                        break;
                                }
                            }
                        }
                        else
                        {
                            // During the fly-over, the briefing header banner replaces the timer.
                            drawBanner(
                                targetGraph,
                                new String(Texts.encodedTableC[0], "UTF-8"),
                                screenW / 2 - 5,
                                7 * (screenH / 10),
                                2,
                                1,
                                false);
                        }

                        drawPauseKey(targetGraph);
                        break;
                    }

                    case STATE_RESULT :
                    {
                        targetGraph.drawImage(backBuffer, 0, 0, 0);

                        for (int aIndex = 0; aIndex < runners.length; aIndex++)
                        {
                            runners[aIndex].draw(targetGraph);
                        }
                        drawFrame(targetGraph, offsetX, offsetY);

                        // Loss banner (hudTexts entry 2) when the hero has been down for 20 death
                        // ticks or time has run out. The win banner (entry 1) uses the same
                        // within-20-pixels test as runCityState.
                        if (hero.health <= 0 && hero.deathTimer >= 20 || timeLimit < timePlayed)
                        {
                            drawBanner(targetGraph, (String) hudTexts.elementAt(2), screenW / 2, screenH / 10, 0, 1,
                                false);
                        }
                        if (targetPos.distanceTo(hero.position.x, hero.position.y) < 20)
                        {
                            drawBanner(targetGraph, (String) hudTexts.elementAt(1), screenW / 2, screenH / 10, 0, 1,
                                false);
                        }
                        targetGraph.setColor(0);
                        targetGraph.fillRect(0, 7 * (screenH / 10) - 7, screenW, 30);
                        drawSprite(targetGraph, 2, screenW / 2 - 16, 7 * (screenH / 10) - 8, selMission);
                        // The elapsed time line shows only when the level was not lost, and it
                        // flashes with blink.
                        if ((hero.health > 0 || hero.deathTimer < 20) && timeLimit >= timePlayed)
                        {
                            targetGraph.setColor(0);
                            targetGraph.fillRect(0, 9 * (screenH / 10) - 5, screenW, 15);
                            if (blink == 0)
                            {
                                drawAlignedText(
                                    targetGraph,
                                    hudTexts.elementAt(11) + " " + timePlayed + " " + hudTexts.elementAt(0),
                                    screenW / 2,
                                    9 * (screenH / 10),
                                    0,
                                    1);
                            }
                        }
                        drawSelectKey(targetGraph);
                        break;
                    }

                    case STATE_NEXT_MISSION :
                    case STATE_PAUSE :
                    case STATE_THANKS :
                    {
                        drawSelectKey(targetGraph);
                        break;
                    }
                    default :
                    {
                        drawSelectKey(targetGraph);
                        drawBackKey(targetGraph);
                        break;
                    }
                }
            }
        }
        catch (final Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Creates a MIDI player from /res/s<index>.mid, set to play once, prefetched and listened to
     * by this canvas. It does not start the player; playTrack does.
     */
    static final void playMusic(final int anIndex) throws Exception
    {
        player = Manager.createPlayer(
            "m".getClass().getResourceAsStream("/res/s" + anIndex + ".mid"),
            "audio/midi");

        player.setLoopCount(1);

        // Prefetching acquires the player's resources now, so the later start has less to do.
        player.prefetch();

        player.addPlayerListener(instance);
    }

    /**
     * Stops, closes and drops the current player, then requests garbage collection. It does
     * nothing when no player exists.
     */
    static final void stopMusic(final int anIndex) throws Exception
    {
        if (player != null)
        {
            player.stop();
            player.close();
            player = null;
            System.gc();
        }
    }

    /**
     * Plays a track by number, reusing the loaded player when the track is the same. Errors from
     * creating or starting the player are ignored, so a failed track means silence.
     */
    static final void playTrack(final int aTrack, final int aPriority)
    {
        try
        {
            // Tracks play only with sound on. While a success or lose jingle holds musicBusy, every
            // other track request is dropped.
            if (soundOn[0] && musicBusy == 0)
            {
                if (aTrack == TRACK_LOSE || aTrack == TRACK_SUCCESS)
                {
                    musicBusy = 1;
                }
                if (currentMusic != aTrack)
                {
                    // Only one player is kept, so switching tracks closes the old one first.
                    stopMusic(-1);
                    playMusic(aTrack);
                }
                else
                {
                    player.stop();
                }
                player.start();
                currentMusic = (byte) aTrack;
            }
        }
        catch (final Exception ex)
        {
        }
    }

    /**
     * Releases the jingle lock when the success or lose track stops or ends. Events are compared
     * by reference with the PlayerListener constants.
     */
    public final void playerUpdate(final Player aPlayer, final String aEvent, final Object anAdditional)
    {
        if ((aEvent == PlayerListener.STOPPED || aEvent == PlayerListener.END_OF_MEDIA)
            && (currentMusic == TRACK_LOSE || currentMusic == TRACK_SUCCESS))
        {
            musicBusy = 0;
        }
    }

    /**
     * Every screen change goes through here. It marks the screen dirty, remembers the old state
     * for returnToPrev and restarts stateStep at 0 so the new state's step 1 runs on the next
     * runState. It also drops the old screen's texts and selection. Callers that set stateStep
     * after this skip the early steps.
     */
    static final void setState(final byte aState)
    {
        dirty = true;
        prevState = state;
        state = aState;
        stateStep = 0;
        if (menuItems != null)
        {
            menuItems.removeAllElements();
            menuItems = null;
        }
        menuSel = 0;
    }

    /**
     * Only one level is remembered: after A, B, C, returnToPrev from C goes to B, and from there
     * back to C, not to A.
     */
    static final void returnToPrev()
    {
        setState(prevState);
    }

    /**
     * Makes the next drawLoading size the bar again from the screen width.
     */
    static final void resetBar()
    {
        barPos = 0;
        barStep = -1;
        barMax = -1;
    }

    /**
     * Each call adds one step to the bar and draws it, so a state that redraws once per step fills
     * the bar across its steps. Example: a 240-wide screen with aStepMax 8 gives barMax 220 and a
     * step of 27; after four calls the fill is 4 * 27 - 3 = 105 pixels.
     */
    static final void drawLoading(final Graphics targetGraph, final int aStepMax, final int aOffset,
        final boolean aClear) throws Exception
    {
        if (barMax == -1 && barStep == -1 || barMax < 0)
        {
            barPos = 0;
            barMax = screenW - 20;
            barStep = barMax / aStepMax;
        }

        if (aClear)
        {
            targetGraph.setColor(0);
            targetGraph.fillRect(0, 0, screenW, screenH);
        }

        final String text = new String(Texts.encodedTableC[1], "UTF-8");
        // On the very first splash frame the label is drawn plain, left of centre; everywhere else
        // it is outlined and centred.
        if (state == INIT_SPLASH1 && stateStep == 1)
        {
            targetGraph.setColor(16777215);
            targetGraph.drawString(text, screenW / 2 - 20, screenH - 40, Graphics.TOP | Graphics.LEFT);
        }
        else
        {
            drawAlignedText(targetGraph, text, screenW / 2, screenH - 40, 0, 1);
        }

        targetGraph.setColor(16711680);
        targetGraph.drawRect(10, screenH - 20, screenW - 20, 10);

        barPos += barStep;

        targetGraph.fillRect(12, screenH - 17, barPos - 3, 5);
    }

    /**
     * Returns true when every listed group has all six star entries set. An index of -1 means no
     * requirement and returns true at once, as does an empty list. Group n covers missionStars[n *
     * 6] to [n * 6 + 5], so index 0 is the only group the six-entry array holds.
     */
    static final boolean allLevelsCleared(final Vector set)
    {
        for (final Enumeration e = set.elements(); e.hasMoreElements();)
        {
            final int index = ((Integer) e.nextElement()).intValue();
            if (index == -1)
            { return true; }

            final int first = index * 6;
            final int last = (index + 1) * 6;
            boolean missing = false;
            for (int i = first; i < last; i += 1)
            {
                if (missionStars[i] == -1)
                {
                    missing = true;
                }
            }
            if (missing) { return false; }
        }
        return true;
    }

    // Each entry: sign char, 2 skipped, one integer digit, 3 skipped, 5 fraction digits, 3 skipped
    static final void loadFloatTables(final int aTableID, final String aResource)
    {
        // Opens the resource through the String class's getResourceAsStream, so the leading slash
        // makes the path start at the archive root.
        InputStream is = null;
        try
        {
            is = aResource.getClass().getResourceAsStream(aResource);
            // Reads 36 entries of 15 characters each into cosTable for id 0 and into sinTable for
            // any other id. The target array must already be allocated, as runCityState does. Any
            // failure stops the read and leaves the later entries null.
            for (int index = 0; index < 36; index += 1)
            {
                final String sign = "" + ((char) is.read());
                is.read();
                is.read();
                int head = Integer.parseInt("" + ((char) is.read()));
                is.read();
                is.read();
                is.read();
                int tail = Integer.parseInt(
                    "" + ((char) is.read()) + ((char) is.read()) + ((char) is.read()) + ((char) is.read())
                        + ((char) is.read()));
                is.read();
                is.read();
                is.read();

                // One sign applies to both parts. Example: a minus sign, integer digit 0 and
                // fraction digits 50000 give head 0 and tail -50000; negating tail keeps the sign
                // when head is 0.
                if (sign.equals("-"))
                {
                    head = -head;
                    tail = -tail;
                }

                if (aTableID == 0)
                {
                    cosTable[index] = new FloatInt(head, tail);
                }
                else
                {
                    sinTable[index] = new FloatInt(head, tail);
                }
            }
        }
        catch (final Exception e)
        {
        }
        finally
        {
            try
            {
                is.close();
            }
            catch (final Exception e)
            {
            }
        }
    }

    /**
     * Angles in degrees from 0 to 359 map to the entry for their 10-degree step, rounding down: 45
     * gives entry 4, the value at 40. An angle of 360 or more, or a negative one, falls outside
     * the table.
     */
    static final FloatInt sinAt(final int anAngle)
    {
        return sinTable[anAngle / 10];
    }

    static final FloatInt cosAt(final int anAngle)
    {
        return cosTable[anAngle / 10];
    }

    /**
     * Frees the resources of the loaded mode. It leaves mode unchanged, so callers set MODE_STOP
     * themselves when no mission should remain.
     */
    static final void disposeMode()
    {
        switch (mode)
        {
            case MODE_CITY :
            {
                disposeCity();
                return;
            }
            case MODE_FIGHT :
            {
                disposeFight();
                return;
            }
            case MODE_RANGE :
            {
                disposeRange();
                break;
            }
            default :
                break;
        }
    }

    /**
     * Fills a 20-pixel band across the screen starting 7 pixels above aY, outlines it in white and
     * draws the text over it. With aShowWings it adds arrow sprites at both ends, or < and > text
     * while sprite 2 is not loaded.
     */
    static final void drawBanner(
        Graphics targetGraph,
        final String aText,
        final int aX,
        final int aY,
        final int aSpaces,
        final int aJustify,
        final boolean aShowWings)
    {
        targetGraph.setColor(12716745);
        targetGraph.fillRect(0, aY - 7, screenW, 20);
        targetGraph.setColor(16777215);
        targetGraph.drawRect(0, aY - 7, screenW - 1, 20);

        if (aShowWings)
        {
            if (images[2] != null)
            {
                drawSprite(targetGraph, 2, 0, aY - 10, 7);
                drawSprite(targetGraph, 2, screenW - 32, aY - 10, 6);
            }
            else
            {
                drawAlignedText(targetGraph, "<", 4, aY, aSpaces, -1);
                drawAlignedText(targetGraph, ">", screenW - 10, aY, aSpaces, -1);
            }
        }
        drawAlignedText(targetGraph, aText, aX, aY, aSpaces, aJustify);
    }

    // Draws the two-choice selection used by the sound question and the exit prompt
    static final void drawYesNo(final Graphics targetGraph)
    {
        // menuItems entries 1 and 2 are the two choices, and the selected one gets a highlight box
        // behind it. Choice 0 is the left one: sound on at the splash, confirm at the exit prompt.
        if (menuSel == 0)
        {
            targetGraph.setColor(12716745);
            targetGraph.fillRect(screenW / 2 - 29, screenH / 2 + 14, 31, 20);
            drawAlignedText(targetGraph, (String) menuItems.elementAt(1), screenW / 2 - 20, screenH / 2 + 20,
                menuSel == 0 ? 0 : 2, -1);
        }
        else
        {
            drawAlignedText(targetGraph, (String) menuItems.elementAt(1), screenW / 2 - 20, screenH / 2 + 20,
                menuSel == 0 ? 0 : 2, -1);
        }
        if (menuSel == 1)
        {
            targetGraph.setColor(12716745);
            targetGraph.fillRect(screenW / 2 + 12, screenH / 2 + 14, 32, 20);
            drawAlignedText(targetGraph, (String) menuItems.elementAt(2), screenW / 2 + 20, screenH / 2 + 20,
                menuSel == 1 ? 0 : 2, -1);
            return;
        }
        drawAlignedText(targetGraph, (String) menuItems.elementAt(2), screenW / 2 + 20, screenH / 2 + 20,
            menuSel == 1 ? 0 : 2, -1);
    }

    // Parses the comma-separated prerequisites; the loop ends when parsing fails
    static final Vector parseLevels(String levelsToPass)
    {
        final Vector levelsToPassV = new Vector();
        try
        {
            while (!levelsToPassV.equals(""))
            {
                // Example: "0," yields [0] and then fails on the empty rest. Text after the last
                // comma is never parsed, and text with no comma at all yields an empty list, which
                // allLevelsCleared treats as no requirement.
                levelsToPassV.addElement(
                    new Integer(Integer.parseInt(levelsToPass.substring(0, levelsToPass.indexOf(",")))));
                levelsToPass = levelsToPass.substring(levelsToPass.indexOf(",") + 1, levelsToPass.length());
            }
        }
        catch (final Exception e1)
        {
        }
        return levelsToPassV;
    }

    /**
     * Advances the current screen by one frame and draws it into targetGraph when aRepaint is set
     * and the screen is dirty. stateStep is bumped first, stopping at 10, so step 1 is the first
     * call after setState. Most screens load on step 1 and read keys from step 2 on. The mission
     * states hand over to the mode's own run method.
     */
    public static final void runState(final Graphics targetGraph, final boolean aRepaint) throws Exception
    {
        if (stateStep < 10)
        {
            stateStep++;
        }

        switch (state)
        {
            case INIT_SPLASH1 :
            {
                // Splash steps: 1 to 4 set up the image slots and show the loading bar, 5 shows
                // image 0, 6 waits and loads the menu art, texts and save, 7 waits again, and from
                // 8 on the sound question waits for a key.
                switch (stateStep)
                {
                    case 1 :
                    {
                        initImages();
                        ensureImage(4);
                        dirty = true;
                        break;
                    }
                    case 2 :
                    {
                        dirty = true;
                        break;
                    }
                    case 3 :
                    {
                        stateTimer = 0;
                        dirty = true;
                        break;
                    }
                    case 4 :
                    {
                        dirty = true;
                        break;
                    }
                    case 5 :
                    {
                        ensureImage(0);
                        dirty = true;
                        break;
                    }
                    case 6 :
                    {
                        try
                        {
                            // Sleeping holds up this paint for two seconds, keeping the picture
                            // drawn at step 5 on screen.
                            Thread.sleep(2000);
                        }
                        catch (final Exception e)
                        {
                        }
                        unloadImage(0);
                        ensureImage(1);
                        ensureImage(2);
                        // The first two entries are removed, leaving entry 0 as the banner text
                        // and entries 1 and 2 as the choices drawYesNo shows; hint keeps the old
                        // entry 1.
                        menuItems = loadTexts(state);
                        hint = (String) menuItems.elementAt(1);
                        menuItems.removeElementAt(0);
                        menuItems.removeElementAt(0);
                        // The save is read here, but the answer to the sound question then
                        // overwrites the saved sound setting.
                        initSave();
                        dirty = true;
                        break;
                    }
                    case 7 :
                    {
                        try
                        {
                            Thread.sleep(2000);
                        }
                        catch (final Exception e)
                        {
                        }
                        // Preselects the right-hand choice, so pressing fire at once leaves sound
                        // off.
                        menuSel = 1;
                        unloadImage(18);
                        unloadImage(20);
                        unloadImage(21);
                        unloadImage(22);
                        unloadImage(0);
                        dirty = true;
                        break;
                    }
                    default :
                    {
                        switch (popKey())
                        {
                            case -6 :
                            case Canvas.FIRE :
                            {
                                // The left choice turns sound on and the right one turns it off;
                                // either way the main menu follows.
                                if (menuSel == 0)
                                {
                                    soundOn[0] = true;
                                }
                                else
                                {
                                    soundOn[0] = false;
                                }
                                setState(MENU_START);
                                return;
                            }
                            case Canvas.LEFT :
                            {
                                menuSel = 0;
                                dirty = true;
                                break;
                            }
                            case Canvas.RIGHT :
                            {
                                menuSel = 1;
                                dirty = true;
                                break;
                            }
                            default :
                                break;
                        }
                        break;
                    }
                }

                if (aRepaint && dirty)
                {
                    dirty = false;

                    // Drawing follows the step just run: the loading bar for steps 1 to 4, image 0
                    // on white at 5, image 1 at 6, and the question from 7 on.
                    switch (stateStep)
                    {
                        case 1 :
                        case 2 :
                        case 3 :
                        case 4 :
                        {
                            drawLoading(targetGraph, 4, 0, true);
                            return;
                        }
                        case 5 :
                        {
                            targetGraph.setColor(16777215);
                            targetGraph.fillRect(0, 0, screenW, screenH);
                            drawSprite(targetGraph, 0, 0, 0, 0);
                            return;
                        }
                        case 6 :
                        {
                            targetGraph.setColor(0);
                            targetGraph.fillRect(0, 0, screenW, screenH);
                            drawSprite(targetGraph, 1, -1, -1, 0);
                            return;
                        }
                        default :
                        {
                            targetGraph.setColor(0);
                            targetGraph.fillRect(0, 0, screenW, screenH);
                            drawBanner(targetGraph, (String) menuItems.elementAt(0), screenW / 2, screenH / 2 - 15, 2,
                                1, true);
                            drawYesNo(targetGraph);
                            return;
                        }
                    }
                }
                break;
            }

            // Main menu. Step 1 starts the menu music and loads the entries. Later, LEFT and RIGHT
            // cycle the entries and select or fire opens the chosen screen. Back or digit 3 opens
            // the exit prompt.
            case MENU_START :
            {
                if (stateStep == 1)
                {
                    if (menuItems == null)
                    {
                        playTrack(TRACK_MENU, 1);
                        ensureImage(1);
                        menuItems = loadTexts(state);
                        menuSel = 0;
                        dirty = true;
                    }
                }
                else
                {
                    if (stateStep >= 10)
                    {
                        stateStep += 1;
                    }

                    // From step 80 the screen idles: it redraws each frame without the banner and
                    // replays the menu track once at step 160. The first key only wakes it, by
                    // putting stateStep back to 10, and is not acted on.
                    if (stateStep >= 80)
                    {
                        dirty = true;
                        if (stateStep == 160)
                        {
                            playTrack(TRACK_MENU, 1);
                        }
                        if (popKey() != -10000)
                        {
                            stateStep = 10;
                        }
                    }
                    else
                    {
                        switch (popKey())
                        {
                            case -7 :
                            case Canvas.KEY_NUM3 :
                            {
                                setState(STATE_EXIT);
                                return;
                            }
                            case -6 :
                            case Canvas.FIRE :
                            {
                                playTrack(TRACK_MENU_FORWARD, 1);
                                // Index 0 opens the campaign menu, 1 options, 2 help, 3 about and
                                // 4 the exit prompt.
                                switch (menuSel)
                                {
                                    case 0 :
                                    {
                                        setState(MENU_CAMPAIGN);
                                        return;
                                    }
                                    case 1 :
                                    {
                                        setState(MENU_OPTIONS);
                                        return;
                                    }
                                    case 2 :
                                    {
                                        setState(MENU_HELP);
                                        return;
                                    }
                                    case 3 :
                                    {
                                        setState(MENU_ABOUT);
                                        return;
                                    }
                                    case 4 :
                                    {
                                        setState(STATE_EXIT);
                                        return;
                                    }
                                    default :
                                        break;
                                }
                                break;
                            }
                            case Canvas.LEFT :
                            {
                                playTrack(TRACK_MENU_SWITCH, 1);
                                // Selection wraps at both ends of the entry list.
                                menuSel -= 1;
                                if (menuSel < 0)
                                {
                                    menuSel = (byte) (menuItems.size() - 1);
                                }
                                dirty = true;
                                break;
                            }
                            case Canvas.RIGHT :
                            {
                                playTrack(TRACK_MENU_SWITCH, 1);
                                menuSel += 1;
                                if (menuSel >= menuItems.size())
                                {
                                    menuSel = 0;
                                }
                                dirty = true;
                                break;
                            }
                            default :
                                break;
                        }
                    }
                }

                if (aRepaint && dirty)
                {
                    dirty = false;
                    targetGraph.setColor(0);
                    targetGraph.fillRect(0, 0, screenW, screenH);
                    drawSprite(targetGraph, 1, -1, -1, 0);
                    if (stateStep < 80)
                    {
                        drawBanner(targetGraph, (String) menuItems.elementAt(menuSel), screenW / 2,
                            7 * (screenH / 10) + 3, 0, 1, true);
                        return;
                    }
                }
                break;
            }

            // Two entries. 0 starts the story campaign (branch 1), going to the resume question
            // when a campaign was saved and to the story text otherwise. 1 opens mission select
            // (branch 0).
            case MENU_CAMPAIGN :
            {
                if (stateStep == 1)
                {
                    if (menuItems == null)
                    {
                        menuItems = loadTexts(state);
                        menuSel = 0;
                        dirty = true;
                    }
                }
                else
                {
                    switch (popKey())
                    {
                        case -7 :
                        {
                            setState(MENU_START);
                            return;
                        }
                        case -6 :
                        case Canvas.FIRE :
                        {
                            playTrack(TRACK_MENU_FORWARD, 1);
                            switch (menuSel)
                            {
                                case 0 :
                                {
                                    branch = 1;
                                    if (lastMission != -1)
                                    {
                                        setState(MENU_RESUME);
                                        return;
                                    }
                                    setState(MENU_STORY);
                                    return;
                                }
                                case 1 :
                                {
                                    branch = 0;
                                    setState(MENU_SELECTMISSION);
                                    return;
                                }
                                default :
                                    break;
                            }
                            break;
                        }
                        case Canvas.LEFT :
                        {
                            playTrack(TRACK_MENU_SWITCH, 1);
                            menuSel -= 1;
                            if (menuSel < 0)
                            {
                                menuSel = (byte) (menuItems.size() - 1);
                            }
                            dirty = true;
                            break;
                        }
                        case Canvas.RIGHT :
                        {
                            playTrack(TRACK_MENU_SWITCH, 1);
                            menuSel += 1;
                            if (menuSel >= menuItems.size())
                            {
                                menuSel = 0;
                            }
                            dirty = true;
                            break;
                        }
                        default :
                            break;
                    }
                }

                if (aRepaint && dirty)
                {
                    dirty = false;
                    targetGraph.setColor(0);
                    targetGraph.fillRect(0, 0, screenW, screenH);
                    drawSprite(targetGraph, 1, -1, -1, 0);
                    drawBanner(targetGraph, (String) menuItems.elementAt(menuSel), screenW / 2,
                        7 * (screenH / 10) + 3, 0, 1, true);
                    return;
                }
                break;
            }

            // Resume question. Choice 0 clears campaign progress and starts the story again.
            // Choice 1 continues the saved episode at maxMission, capped at 6.
            case MENU_RESUME :
            {
                if (stateStep == 1)
                {
                    if (menuItems == null)
                    {
                        menuItems = loadTexts(state);
                        // Continuing is preselected.
                        menuSel = 1;
                        dirty = true;
                    }
                }
                else
                {
                    switch (popKey())
                    {
                        case -7 :
                        case Canvas.KEY_NUM3 :
                        {
                            returnToPrev();
                            return;
                        }
                        case -6 :
                        case Canvas.FIRE :
                        {
                            playTrack(TRACK_MENU_FORWARD, 1);
                            if (menuSel == 0)
                            {
                                // Only the values in memory reset here; the store is rewritten
                                // when the next mission loads.
                                doneCount = 0;
                                lastMission = -1;
                                maxMission = 1;
                                setState(MENU_STORY);
                                return;
                            }
                            // selMission takes the saved episode so result screens show its icon.
                            selMission = lastMission;
                            if (maxMission > 6)
                            {
                                maxMission = 6;
                            }
                            curMission = maxMission;
                            setState(INIT_MISSION_START);
                            return;
                        }
                        case Canvas.UP :
                        case Canvas.LEFT :
                        {
                            playTrack(TRACK_MENU_SWITCH, 1);
                            menuSel = 0;
                            dirty = true;
                            break;
                        }
                        case Canvas.RIGHT :
                        case Canvas.DOWN :
                        {
                            playTrack(TRACK_MENU_SWITCH, 1);
                            menuSel = 1;
                            dirty = true;
                            break;
                        }
                        default :
                            break;
                    }
                }

                if (aRepaint && dirty)
                {
                    dirty = false;
                    targetGraph.setColor(0);
                    targetGraph.fillRect(0, 0, screenW, screenH);
                    drawBanner(targetGraph, (String) menuItems.elementAt(0), screenW / 2, 2 * (screenH / 10), 2, 1,
                        true);
                    // The selected line is drawn on a banner and the other as plain text.
                    if (menuSel == 0)
                    {
                        drawBanner(targetGraph, (String) menuItems.elementAt(1), screenW / 2, 5 * (screenH / 10),
                            menuSel == 0 ? 0 : 2, 1, false);
                    }
                    else
                    {
                        drawAlignedText(targetGraph, (String) menuItems.elementAt(1), screenW / 2,
                            5 * (screenH / 10), menuSel == 0 ? 0 : 2, 1);
                    }
                    if (menuSel == 1)
                    {
                        drawBanner(targetGraph, (String) menuItems.elementAt(2), screenW / 2, 7 * (screenH / 10),
                            menuSel == 1 ? 0 : 2, 1, false);
                        return;
                    }
                    drawAlignedText(targetGraph, (String) menuItems.elementAt(2), screenW / 2, 7 * (screenH / 10),
                        menuSel == 1 ? 0 : 2, 1);
                    return;
                }
                break;
            }

            // Story pages: entry 0 is the title and entries 1 to size - 1 are pages. Each select
            // shows the next page, and the select after the last page moves on to the episode
            // screen. Example: 5 entries give four pages.
            case MENU_STORY :
            {
                if (stateStep == 1)
                {
                    menuItems = loadTexts(state);
                    dirty = true;
                }
                else
                {
                    switch (popKey())
                    {
                        case -7 :
                        case Canvas.KEY_NUM3 :
                        {
                            setState(MENU_START);
                            return;
                        }
                        case -6 :
                        case Canvas.FIRE :
                        {
                            playTrack(TRACK_MENU_FORWARD, 1);
                            menuSel += 1;
                            if (menuSel >= menuItems.size() - 1)
                            {
                                branch = 1;
                                setState(MENU_EPISODE);
                                return;
                            }
                            dirty = true;
                            break;
                        }
                        default :
                            break;
                    }
                }
                if (aRepaint && dirty)
                {
                    dirty = false;
                    targetGraph.setColor(0);
                    targetGraph.fillRect(0, 0, screenW, screenH);
                    drawBanner(targetGraph, (String) menuItems.elementAt(0), screenW / 2, screenH / 10, 0, 1, false);
                    targetGraph.setColor(12716745);
                    targetGraph.fillRect(0, 2 * (screenH / 10) + 4, screenW, screenH);
                    drawWrappedText(targetGraph, (String) menuItems.elementAt(menuSel + 1), 20, 3 * (screenH / 10),
                        screenW, 2, 1);
                    return;
                }
                break;
            }

            case MENU_EPISODE :
            {
                if (stateStep == 1)
                {
                    menuItems = loadTexts(state);
                    dirty = true;
                }
                else
                {
                    switch (popKey())
                    {
                        case -7 :
                        case Canvas.KEY_NUM3 :
                        {
                            returnToPrev();
                            return;
                        }
                        case -6 :
                        case Canvas.FIRE :
                        {
                            // The prerequisite list is the text before the first colon of the
                            // entry.
                            final String item = (String) menuItems.elementAt(menuSel + 1);
                            final Vector levelsToPassV = parseLevels(item.substring(0, item.indexOf(":")));
                            if (allLevelsCleared(levelsToPassV))
                            {
                                playTrack(TRACK_MENU_FORWARD, 1);
                                selMission = menuSel;
                                // In the campaign, choosing an episode saves it as lastMission and
                                // starts it at mission 1. From mission select, curMission keeps
                                // the mission picked there.
                                if (branch == 1)
                                {
                                    lastMission = selMission;
                                    maxMission = 1;
                                    curMission = maxMission;
                                }
                                setState(INIT_MISSION_START);
                                return;
                            }
                            break;
                        }
                        case Canvas.LEFT :
                        {
                            playTrack(TRACK_MENU_SWITCH, 1);
                            menuSel -= 1;
                            if (menuSel < 0)
                            {
                                menuSel = 0;
                            }
                            dirty = true;
                            break;
                        }
                        case Canvas.RIGHT :
                        {
                            playTrack(TRACK_MENU_SWITCH, 1);
                            menuSel += 1;
                            if (menuSel >= 1)
                            {
                                menuSel = 0;
                            }
                            dirty = true;
                            break;
                        }
                        default :
                            break;
                    }
                }

                if (aRepaint && dirty)
                {
                    dirty = false;
                    targetGraph.setColor(0);
                    targetGraph.fillRect(0, 0, screenW, screenH);
                    targetGraph.setColor(12716745);
                    targetGraph.fillRect(0, 2 * (screenH / 10) + 4, screenW, screenH);

                    // Entry format: levels:title:picture:description
                    final String item = (String) menuItems.elementAt(menuSel + 1);
                    final String levelsToPass = item.substring(0, item.indexOf(":"));
                    final String item3 = item.substring(item.indexOf(":") + 1, item.length());
                    final String itemTitle = item3.substring(0, item3.indexOf(":"));
                    final String item4 = item3.substring(item3.indexOf(":") + 1, item3.length());
                    item4.substring(0, item4.indexOf(":"));
                    final String item5 = item4.substring(item4.indexOf(":") + 1, item4.length());
                    final String itemDescription = item5.substring(0, item5.length());

                    drawBanner(targetGraph, (String) menuItems.elementAt(0), screenW / 2, screenH / 10 + 3, 0, 1,
                        false);
                    drawAlignedText(targetGraph, itemTitle, 10, 3 * (screenH / 10), 0, -1);
                    // The episode icon is frame menuSel of sprite 2, at the right edge.
                    drawSprite(targetGraph, 2, screenW - 32 - 1, 3 * (screenH / 10), menuSel);

                    final Vector levelsToPassV = parseLevels(levelsToPass);
                    // Unlocked episodes show their description and locked ones the hint text.
                    if (allLevelsCleared(levelsToPassV))
                    {
                        drawWrappedText(targetGraph, itemDescription, 20, 6 * (screenH / 10), screenW, 2, 1);
                        return;
                    }
                    drawAlignedText(targetGraph, hint, screenW / 2, 7 * (screenH / 10), 0, 1);
                    return;
                }
                break;
            }

            // Mission select. LEFT and RIGHT cycle six missions. Only a mission whose star is not
            // -1 can be chosen; that leads to the episode screen with curMission set to it and
            // branch 0.
            case MENU_SELECTMISSION :
            {
                if (stateStep == 1)
                {
                    menuItems = loadTexts(state);
                    dirty = true;
                }
                else
                {
                    switch (popKey())
                    {
                        case -7 :
                        case Canvas.KEY_NUM3 :
                        {
                            setState(MENU_START);
                            return;
                        }
                        case -6 :
                        case Canvas.FIRE :
                        {
                            if (missionStars[menuSel] != -1)
                            {
                                playTrack(TRACK_MENU_FORWARD, 1);
                                curMission = (byte) (menuSel + 1);
                                branch = 0;
                                setState(MENU_EPISODE);
                                return;
                            }
                            break;
                        }
                        case Canvas.LEFT :
                        {
                            playTrack(TRACK_MENU_SWITCH, 1);
                            menuSel -= 1;
                            if (menuSel < 0)
                            {
                                menuSel = 5;
                            }
                            dirty = true;
                            break;
                        }
                        case Canvas.RIGHT :
                        {
                            playTrack(TRACK_MENU_SWITCH, 1);
                            menuSel += 1;
                            if (menuSel >= 6)
                            {
                                menuSel = 0;
                            }
                            dirty = true;
                            break;
                        }
                        default :
                            break;
                    }
                }

                if (aRepaint && dirty)
                {
                    dirty = false;
                    targetGraph.setColor(0);
                    targetGraph.fillRect(0, 0, screenW, screenH);
                    targetGraph.setColor(12716745);
                    targetGraph.fillRect(0, 2 * (screenH / 10) + 4, screenW, screenH);

                    // Entry format: name:subtitle:description
                    final String item = (String) menuItems.elementAt(menuSel + 3);
                    // Mission entries start at index 3 of the text row, one per mission in order;
                    // entry 0 is the header banner.
                    final String itemName = item.substring(0, item.indexOf(":"));
                    final String item2 = item.substring(item.indexOf(":") + 1, item.length());
                    final String itemSubtitle = item2.substring(0, item2.indexOf(":"));
                    final String item3 = item2.substring(item2.indexOf(":") + 1, item2.length());
                    final String itemText = item3.substring(0, item3.length());

                    drawBanner(targetGraph, (String) menuItems.elementAt(0), screenW / 2, screenH / 10 + 3, 2, 1,
                        true);
                    drawAlignedText(targetGraph, itemName, 5, 3 * (screenH / 10), 0, -1);
                    drawAlignedText(targetGraph, itemSubtitle, 5, 4 * (screenH / 10), 0, -1);
                    drawMissionIcon(targetGraph, screenW - 32 - 2, 3 * (screenH / 10), menuSel);
                    targetGraph.setColor(0);
                    // A black strip at mid-height separates the header rows from the description.
                    targetGraph.fillRect(0, 5 * (screenH / 10), screenW, screenH / 20);
                    if (missionStars[menuSel] == -1)
                    {
                        drawAlignedText(targetGraph, hint, screenW / 2, 7 * (screenH / 10), 0, 1);
                        return;
                    }
                    drawWrappedText(targetGraph, itemText, 20, 6 * (screenH / 10), screenW, 2, 1);
                    return;
                }
                break;
            }

            // Help pages work like the story pages but end with returnToPrev, so help opened from
            // the pause menu goes back to the pause menu.
            case MENU_HELP :
            {
                if (stateStep == 1)
                {
                    menuItems = loadTexts(state);
                    dirty = true;
                }
                else
                {
                    switch (popKey())
                    {
                        case -7 :
                        case Canvas.KEY_NUM3 :
                        {
                            returnToPrev();
                            return;
                        }
                        case -6 :
                        case Canvas.FIRE :
                        {
                            playTrack(TRACK_MENU_FORWARD, 1);
                            menuSel += 1;
                            if (menuSel >= menuItems.size() - 1)
                            {
                                returnToPrev();
                                return;
                            }
                            dirty = true;
                            break;
                        }
                        default :
                            break;
                    }
                }

                if (aRepaint && dirty)
                {
                    dirty = false;
                    targetGraph.setColor(0);
                    targetGraph.fillRect(0, 0, screenW, screenH);
                    drawBanner(targetGraph, (String) menuItems.elementAt(0), screenW / 2, screenH / 10, 0, 1, false);
                    targetGraph.setColor(12716745);
                    targetGraph.fillRect(0, 2 * (screenH / 10) + 4, screenW, screenH);

                    String item = (String) menuItems.elementAt(menuSel + 1);
                    if (item.indexOf("&") == -1)
                    {
                        drawWrappedText(targetGraph, item, 20, 3 * (screenH / 10), screenW, 2, 1);
                        return;
                    }

                    // Segments: spacing%xOffset$text& ; an offset of -1 wraps the text
                    int textY = 3 * (screenH / 10);
                    int segmentEnd;
                    for (; (segmentEnd = item.indexOf("&")) != -1; item = item.substring(segmentEnd + 1, item.length()))
                    {
                        // Example: "10%-1$Some text&" moves down 10 pixels and wraps the text.
                        // "5%30$Label&" moves down 5, draws at x 30 and adds a 17-pixel line. Text
                        // after the last & is not drawn.
                        textY += Integer.parseInt(item.substring(0, item.indexOf("%")));
                        int xoff;
                        if ((xoff = Integer.parseInt(item.substring(item.indexOf("%") + 1, item.indexOf("$")))) == -1)
                        {
                            textY = drawWrappedText(targetGraph, item.substring(item.indexOf("$") + 1, segmentEnd), 20,
                                textY, screenW, 2, 1);
                        }
                        else
                        {
                            drawAlignedText(targetGraph, item.substring(item.indexOf("$") + 1, segmentEnd), xoff, textY,
                                2, -1);
                            textY += 17;
                        }
                    }
                }
                break;
            }

            // About pages: only FIRE turns them, passing the last page returns to the main menu,
            // and back returns there at once.
            case MENU_ABOUT :
            {
                if (stateStep == 1)
                {
                    menuItems = loadTexts(state);
                    dirty = true;
                }
                else
                {
                    switch (popKey())
                    {
                        case -7 :
                        case Canvas.KEY_NUM3 :
                        {
                            setState(MENU_START);
                            return;
                        }
                        case Canvas.FIRE :
                        {
                            playTrack(TRACK_MENU_FORWARD, 1);
                            menuSel += 1;
                            if (menuSel >= menuItems.size() - 1)
                            {
                                setState(MENU_START);
                                return;
                            }
                            dirty = true;
                            break;
                        }
                        default :
                            break;
                    }
                }

                if (aRepaint && dirty)
                {
                    dirty = false;
                    targetGraph.setColor(0);
                    targetGraph.fillRect(0, 0, screenW, screenH);
                    drawBanner(targetGraph, (String) menuItems.elementAt(0), screenW / 2, screenH / 10, 0, 1, false);
                    targetGraph.setColor(12716745);
                    targetGraph.fillRect(0, 2 * (screenH / 10) + 4, screenW, screenH);
                    drawWrappedText(targetGraph, (String) menuItems.elementAt(menuSel + 1), 20, 3 * (screenH / 10),
                        screenW, 2, 1);
                }
                // The about pages always return here, even without a redraw.
                return;
            }

            // Two options: 0 toggles sound and 1 returns. Back also uses returnToPrev, so options
            // opened from the pause menu go back to it.
            case MENU_OPTIONS :
            {
                if (stateStep == 1)
                {
                    menuItems = loadTexts(state);
                    dirty = true;
                }
                else
                {
                    switch (popKey())
                    {
                        case -7 :
                        case Canvas.KEY_NUM3 :
                        {
                            returnToPrev();
                            return;
                        }
                        case -6 :
                        case Canvas.FIRE :
                        {
                            playTrack(TRACK_MENU_FORWARD, 1);
                            dirty = true;

                            switch (menuSel)
                            {
                                case 0 :
                                {
                                    // Option 0 toggles the sound. It is saved with the other
                                    // records when a mission loads.
                                    soundOn[0] = !soundOn[0];
                                    // Returning skips this frame's redraw; dirty stays set, so the
                                    // new value shows on the next frame.
                                    return;
                                }
                                case 1 :
                                {
                                    returnToPrev();
                                    break;
                                }
                                default :
                                    break;
                            }
                            return;
                        }
                        case Canvas.UP :
                        case Canvas.LEFT :
                        {
                            playTrack(TRACK_MENU_SWITCH, 1);
                            menuSel -= 1;
                            if (menuSel < 0)
                            {
                                menuSel = 1;
                            }
                            dirty = true;
                            break;
                        }
                        case Canvas.RIGHT :
                        case Canvas.DOWN :
                        {
                            playTrack(TRACK_MENU_SWITCH, 1);
                            menuSel += 1;
                            if (menuSel > 1)
                            {
                                menuSel = 0;
                            }
                            dirty = true;
                            break;
                        }
                        default :
                            break;
                    }
                }

                if (aRepaint && dirty)
                {
                    dirty = false;
                    targetGraph.setColor(0);
                    targetGraph.fillRect(0, 0, screenW, screenH);
                    targetGraph.setColor(12716745);
                    targetGraph.fillRect(0, 2 * (screenH / 10) + 4, screenW, screenH);

                    drawBanner(targetGraph, (String) menuItems.elementAt(0), screenW / 2, screenH / 10, 0, 1, true);

                    if (menuSel == 0)
                    {
                        // An empty banner serves as the highlight bar behind the selected row.
                        drawBanner(targetGraph, "", 10, 3 * (screenH / 10), 0, 1, false);
                        drawAlignedText(targetGraph, (String) menuItems.elementAt(3), 10, 3 * (screenH / 10),
                            menuSel == 0 ? 0 : 2, -1);
                        // Entries 1 and 2 are the two values shown for the sound setting, entry 3
                        // is its label and entry 4 the second option.
                        drawAlignedText(targetGraph, (String) menuItems.elementAt(soundOn[0] ? 1 : 2),
                            screenW - 40, 3 * (screenH / 10), menuSel == 0 ? 0 : 2, -1);
                    }
                    else
                    {
                        drawAlignedText(targetGraph, (String) menuItems.elementAt(3), 10, 3 * (screenH / 10),
                            menuSel == 0 ? 0 : 2, -1);
                        drawAlignedText(targetGraph, (String) menuItems.elementAt(soundOn[0] ? 1 : 2),
                            screenW - 40, 3 * (screenH / 10), menuSel == 0 ? 0 : 2, -1);
                    }

                    if (menuSel == 1)
                    {
                        drawBanner(targetGraph, "", 10, 6 * (screenH / 10), 0, 1, false);
                        drawAlignedText(targetGraph, (String) menuItems.elementAt(4), 10, 6 * (screenH / 10),
                            menuSel == 1 ? 0 : 2, -1);
                        return;
                    }
                    drawAlignedText(targetGraph, (String) menuItems.elementAt(4), 10, 6 * (screenH / 10),
                        menuSel == 1 ? 0 : 2, -1);
                    return;
                }
                break;
            }

            // Mission loading. Step 1 resets the bar, 2 frees the menu art and cuts the mission
            // title, and 3 and 4 save progress and choose the mode from curMission. From step 5
            // the mode's run method loads the rest and shows the briefing.
            case INIT_MISSION_START :
            {
                switch (stateStep)
                {
                    case 1 :
                    {
                        resetBar();
                        dirty = true;
                        break;
                    }
                    case 2 :
                    {
                        unloadImage(1);

                        if (hudTexts == null)
                        {
                            hudTexts = loadTexts(state);
                        }

                        // menuSel is 0 after setState, so this reads hudTexts entry 10. The title
                        // lies between "n:" and ":n+1:", where n is curMission; for mission 2 it
                        // is the text between "2:" and ":3:". hudTexts is never released here, so
                        // retries that skip this step still find it.
                        final String fragment = (String) hudTexts.elementAt(menuSel + 10);
                        final String markA = "" + curMission + ":";
                        missionInfo = fragment.substring(
                            fragment.indexOf(markA) + markA.length(),
                            fragment.indexOf(":" + (curMission + 1) + ":"));
                        break;
                    }
                    case 3 :
                    {
                        // Saving at step 3 then step 4 keeps record order: delete and sound setting,
                        // stars, then last and max (which closes the store).
                        writeRecord(SAVE_MISSION);
                        writeRecord(SAVE_MISSION_SPECIAL);
                        dirty = true;
                        break;
                    }
                    case 4 :
                    {
                        writeRecord(SAVE_LAST);
                        writeRecord(SAVE_LAST_SPECIAL);

                        // Missions 1 and 4 are city missions, 2 and 5 fights, 3 and 6 the range.
                        switch (curMission)
                        {
                            case 1 :
                            case 4 :
                            {
                                mode = MODE_CITY;
                                break;
                            }
                            case 2 :
                            case 5 :
                            {
                                mode = MODE_FIGHT;
                                break;
                            }
                            case 3 :
                            case 6 :
                            {
                                mode = MODE_RANGE;
                                break;
                            }
                            default :
                                break;
                        }

                        dirty = true;
                        break;
                    }
                    default :
                    {
                        // Steps from 5 on belong to the mode, and these returns skip the generic
                        // loading draw below.
                        switch (mode)
                        {
                            case MODE_CITY :
                            {
                                runCityState(targetGraph, aRepaint);
                                return;
                            }
                            case MODE_FIGHT :
                            {
                                runFightState(targetGraph, aRepaint);
                                return;
                            }
                            case MODE_RANGE :
                            {
                                runRangeState(targetGraph, aRepaint);
                                break;
                            }
                            default :
                                break;
                        }
                        return;
                    }
                }

                // Draw for steps 1 to 4: the bar, plus the mission banner once step 2 has the
                // title.
                if (aRepaint && dirty)
                {
                    dirty = false;
                    drawLoading(targetGraph, 8, 0, true);
                    if (stateStep > 1)
                    {
                        if (screenW > 120)
                        {
                            drawBanner(targetGraph, "" + curMission + ":" + missionInfo, 5, 2 * (screenH / 10), 2,
                                -1, false);
                            drawMissionIcon(targetGraph, screenW - 32 - 1, 2 * (screenH / 10) - 10, curMission - 1);
                            return;
                        }
                        drawBanner(targetGraph, "" + curMission + ":" + missionInfo, screenW / 2,
                            5 * (screenH / 10), 2, 1, false);
                        drawMissionIcon(targetGraph, screenW / 2 - 16, 1 * (screenH / 10), curMission - 1);
                        return;
                    }
                }
                break;
            }

            // The intro, play and result states are handled entirely by the mode.
            case INIT_MISSION_CONTINUE :
            case STATE_PLAY :
            case STATE_RESULT :
            {
                switch (mode)
                {
                    case MODE_CITY :
                    {
                        runCityState(targetGraph, aRepaint);
                        break;
                    }
                    case MODE_FIGHT :
                    {
                        runFightState(targetGraph, aRepaint);
                        break;
                    }
                    case MODE_RANGE :
                    {
                        runRangeState(targetGraph, aRepaint);
                        break;
                    }
                    default :
                        break;
                }
                return;
            }

            // Campaign transition: shows the finished episode, and on select moves to the next
            // mission, or to the thanks screen after mission 6.
            case STATE_NEXT_MISSION :
            {
                switch (stateStep)
                {
                    case 1 :
                    {
                        dirty = true;
                        break;
                    }
                    case 2 :
                    {
                        menuItems = loadTexts(state);
                        dirty = true;
                        break;
                    }
                    default :
                    {
                        switch (popKey())
                        {
                            case -6 :
                            case Canvas.FIRE :
                            {
                                playTrack(TRACK_MENU_FORWARD, 1);
                                // The campaign's next screen advances curMission and saves it as
                                // the new maxMission, or thanks the player after mission 6.
                                lastMission = selMission;
                                curMission++;
                                maxMission = curMission;
                                // Mission numbers run 1 to 6, so finishing the sixth ends the
                                // campaign; maxMission can become 7 here and is capped at 6 on
                                // resume.
                                if (curMission > 6)
                                {
                                    setState(STATE_THANKS);
                                    return;
                                }
                                setState(INIT_MISSION_START);
                                return;
                            }
                            default :
                                break;
                        }
                        break;
                    }
                }

                if (aRepaint && dirty)
                {
                    dirty = false;
                    targetGraph.setColor(0);
                    targetGraph.fillRect(0, 0, screenW, screenH);
                    targetGraph.setColor(12716745);
                    targetGraph.fillRect(0, 2 * (screenH / 10) + 4, screenW, screenH);
                    if (stateStep > 1)
                    {
                        drawBanner(targetGraph, (String) menuItems.elementAt(0), screenW / 2, screenH / 10, 0, 1,
                            false);
                        // The second line picks text entry 2 + (curMission - 1) / 2. Example:
                        // curMission 3 gives entry 3, and both 5 and 6 give entry 4.
                        drawAlignedText(
                            targetGraph,
                            menuItems.elementAt(1) + " " + menuItems.elementAt(2 + (curMission - 1) / 2),
                            screenW / 2,
                            6 * (screenH / 10),
                            2,
                            1);
                        drawSprite(targetGraph, 2, screenW / 2 - 16, 4 * (screenH / 10), selMission);
                        return;
                    }
                }
                break;
            }

            // Pause menu of six entries labelled by hudTexts 4 to 9: resume, restart the mission,
            // help, options, quit to the main menu and exit. LEFT and RIGHT wrap around the six.
            case STATE_PAUSE :
            {
                switch (popKey())
                {
                    case -6 :
                    case Canvas.FIRE :
                    {
                        playTrack(TRACK_MENU_FORWARD, 1);

                        switch (menuSel)
                        {
                            case 0 :
                            {
                                // Resuming forces the mode's view to redraw in full, since the
                                // pause screen painted over it.
                                dirty = true;
                                switch (mode)
                                {
                                    case MODE_CITY :
                                    {
                                        world.needsRedraw = 1;
                                        break;
                                    }
                                    case MODE_FIGHT :
                                    {
                                        needRedraw = 1;
                                        break;
                                    }
                                    case MODE_RANGE :
                                    {
                                        hudDirty = 1;
                                        break;
                                    }
                                    default :
                                        break;
                                }
                                // Keys pressed in the menu are dropped so none reaches play.
                                clearKeys();
                                setState(STATE_PLAY);
                                return;
                            }
                            case 1 :
                            {
                                // Restart frees the mode and reloads from step 1, which also saves
                                // progress again.
                                disposeMode();
                                setState(INIT_MISSION_START);
                                return;
                            }
                            case 2 :
                            {
                                setState(MENU_HELP);
                                return;
                            }
                            case 3 :
                            {
                                setState(MENU_OPTIONS);
                                return;
                            }
                            case 4 :
                            {
                                // Quitting frees the mode and sets MODE_STOP so nothing of the
                                // mission is still marked as loaded.
                                disposeMode();
                                setState(MENU_START);
                                mode = MODE_STOP;
                                return;
                            }
                            case 5 :
                            {
                                setState(STATE_EXIT);
                                return;
                            }
                            default :
                                break;
                        }
                        break;
                    }
                    case Canvas.LEFT :
                    {
                        dirty = true;
                        menuSel -= 1;
                        if (menuSel < 0)
                        {
                            menuSel = 5;
                        }
                        playTrack(TRACK_MENU_SWITCH, 1);
                        break;
                    }
                    case Canvas.RIGHT :
                    {
                        dirty = true;
                        menuSel += 1;
                        if (menuSel >= 6)
                        {
                            menuSel = 0;
                        }
                        playTrack(TRACK_MENU_SWITCH, 1);
                        break;
                    }
                    default :
                        break;
                }

                if (aRepaint && dirty)
                {
                    dirty = false;
                    targetGraph.setColor(0);
                    targetGraph.fillRect(0, 0, screenW, screenH);
                    drawBanner(targetGraph, (String) hudTexts.elementAt(menuSel + 4), screenW / 2,
                        5 * (screenH / 10) + 3, 0, 1, true);
                    return;
                }
                break;
            }

            // Thanks screen after the last campaign mission: steps 1 to 4 load the texts and save
            // progress behind the loading bar, then select or fire opens the about pages.
            case STATE_THANKS :
            {
                if (stateStep >= 10)
                {
                    stateStep++;
                }
                switch (stateStep)
                {
                    case 1 :
                    {
                        menuItems = loadTexts(state);
                        resetBar();
                        dirty = true;
                        break;
                    }
                    case 2 :
                    {
                        dirty = true;
                        break;
                    }
                    case 3 :
                    {
                        // The same save order as mission loading, so the record ids stay where
                        // readRecords looks for them.
                        writeRecord(SAVE_MISSION);
                        writeRecord(SAVE_MISSION_SPECIAL);
                        dirty = true;
                        break;
                    }
                    case 4 :
                    {
                        writeRecord(SAVE_LAST);
                        writeRecord(SAVE_LAST_SPECIAL);
                        dirty = true;
                        break;
                    }
                    default :
                    {
                        switch (popKey())
                        {
                            case -6 :
                            case Canvas.FIRE :
                            {
                                setState(MENU_ABOUT);
                                return;
                            }
                            default :
                                break;
                        }
                        break;
                    }
                }

                if (aRepaint && dirty)
                {
                    dirty = false;
                    switch (stateStep)
                    {
                        case 1 :
                        case 2 :
                        case 3 :
                        {
                            // Only steps 1 to 3 draw the bar; from step 4 the thanks text is
                            // drawn.
                            drawLoading(targetGraph, 4, 0, true);
                            return;
                        }
                        default :
                        {
                            targetGraph.setColor(0);
                            targetGraph.fillRect(0, 0, screenW, screenH);
                            drawBanner(targetGraph, (String) menuItems.elementAt(0), screenW / 2, screenH / 10, 0, 1,
                                false);
                            targetGraph.setColor(12716745);
                            targetGraph.fillRect(2, 3 * (screenH / 10) + 4, screenW - 4,
                                screenH - (3 * (screenH / 10) + 8));
                            drawWrappedText(targetGraph, (String) menuItems.elementAt(1), 20, 4 * (screenH / 10),
                                screenW, 2, 1);
                            break;
                        }
                    }
                }
                break;
            }

            // Exit prompt. setState leaves menuSel at 0, so confirm is preselected. Choice 1 or
            // back returns to the screen it came from.
            case STATE_EXIT :
            {
                if (stateStep == 1)
                {
                    menuItems = loadTexts(state);
                    dirty = true;
                }
                else
                {
                    switch (popKey())
                    {
                        case -7 :
                        case Canvas.KEY_NUM3 :
                        {
                            returnToPrev();
                            return;
                        }
                        case -6 :
                        case Canvas.FIRE :
                        {
                            playTrack(TRACK_MENU_FORWARD, 1);
                            if (menuSel == 0)
                            {
                                disposeMode();
                                mode = MODE_STOP;
                                // Setting state to -1 ends run(); disposeMode first frees the
                                // mission's resources.
                                state = -1;
                                return;
                            }
                            returnToPrev();
                            return;
                        }
                        case Canvas.LEFT :
                        {
                            playTrack(TRACK_MENU_SWITCH, 1);
                            menuSel = 0;
                            dirty = true;
                            break;
                        }
                        case Canvas.RIGHT :
                        {
                            playTrack(TRACK_MENU_SWITCH, 1);
                            menuSel = 1;
                            dirty = true;
                            break;
                        }
                        default :
                            break;
                    }
                }

                if (aRepaint && dirty)
                {
                    dirty = false;
                    targetGraph.setColor(0);
                    targetGraph.fillRect(0, 0, screenW, screenH);
                    drawBanner(targetGraph, (String) menuItems.elementAt(0), screenW / 2, screenH / 2 - 20, 2, 1,
                        true);
                    drawYesNo(targetGraph);
                    return;
                }
                break;
            }
            default :
                break;
        }
    }

    /**
     * Applies a hit when the runner is closer than anErrRadius to aTarget: speed changes by
     * aSpeedDelta, clamped to 0 to maxSpeed, and health by aHealthDelta. Returns whether it hit.
     */
    static final boolean hitRunner(final cRunner aRunner, final Point2D aTarget, final int anErrRadius,
        final int aSpeedDelta, final int aHealthDelta)
    {
        if (aRunner.position.distanceTo(aTarget.x, aTarget.y) < anErrRadius)
        {
            aRunner.speed += aSpeedDelta;
            aRunner.health += aHealthDelta;
            if (aRunner.speed < 0)
            {
                aRunner.speed = 0;
            }
            if (aRunner.speed > aRunner.maxSpeed)
            {
                aRunner.speed = aRunner.maxSpeed;
            }

            // The lose track plays only when an enemy lands exactly on 0 health; overshooting
            // below 0 plays nothing. A hit on the hero plays the hit track.
            if (aRunner.health == 0 && aRunner.kind == cRunner.KIND_ENEMY)
            {
                playTrack(TRACK_LOSE, 1);
            }
            else if (hero.id == aRunner.id)
            {
                playTrack(TRACK_HIT, 1);
            }
            return true;
        }
        return false;
    }

    /**
     * Tries runners in array order, skipping index aFilter and any with health 0 or less, and
     * stops at the first hit, so one call damages at most one runner. A filter outside the array
     * skips no one.
     */
    static final boolean hitAnyRunner(final int aFilter, final Point2D aTarget,
        final int anErrRadius, final int aSpeedDelta, final int aHealthDelta)
    {
        for (int index = 0; index < runners.length; index += 1)
        {
            if (aFilter == index)
            {
                continue;
            }
            final cRunner runner = runners[index];
            if (runner.health <= 0)
            {
                continue;
            }
            if (hitRunner(runner, aTarget, anErrRadius, aSpeedDelta, aHealthDelta)) { return true; }
        }
        return false;
    }

    /**
     * Disposes each runner and drops the array; a failure on one runner does not stop the rest.
     * runners must not already be null.
     */
    static final void disposeRunners()
    {
        for (int i = 0; i < runners.length; i += 1)
        {
            try
            {
                runners[i].dispose();
                runners[i] = null;
            }
            catch (final Exception ex)
            {
            }
        }
        try
        {
            runners = null;
        }
        catch (final Exception ex)
        {
        }
        System.gc();
    }

    /**
     * Releases what runCityState built: both buffers, the world, the runners, sprites 5 to 8, the
     * trig tables and the target point. levelIndex goes back to 0 for the next mission.
     */
    static final void disposeCity()
    {
        try
        {
            backBuffer = null;
        }
        catch (final Exception ex)
        {
        }
        try
        {
            backBufferGfx = null;
        }
        catch (final Exception ex)
        {
        }
        try
        {
            buffer = null;
        }
        catch (final Exception ex)
        {
        }
        try
        {
            bufferGfx = null;
        }
        catch (final Exception ex)
        {
        }
        try
        {
            world.clear();
        }
        catch (final Exception ex)
        {
        }
        try
        {
            world = null;
        }
        catch (final Exception ex)
        {
        }
        disposeRunners();

        unloadImage(5);
        unloadImage(6);
        unloadImage(7);
        unloadImage(8);

        try
        {
            cosTable = null;
        }
        catch (final Exception ex)
        {
        }
        try
        {
            sinTable = null;
        }
        catch (final Exception ex)
        {
        }

        levelIndex = 0;

        try
        {
            targetPos = null;
        }
        catch (final Exception ex)
        {
        }

        System.gc();
    }

    /**
     * City mission. Steps 5 to 9 of INIT_MISSION_START build the buffers, sprites, tables, world
     * and runners, one piece per frame. INIT_MISSION_CONTINUE flies the camera along the level's
     * path, STATE_PLAY updates the runners and checks for death, timeout and arrival, and
     * STATE_RESULT moves to the next level, retries or finishes the mission.
     */
    static final void runCityState(final Graphics targetGraph, final boolean aPaint) throws Exception
    {
        switch (state)
        {
            case INIT_MISSION_START :
            {
                switch (stateStep)
                {
                    case 5 :
                    {
                        // Both buffers cover the whole screen; the back buffer starts black.
                        backBuffer = Image.createImage(screenW, screenH);
                        backBufferGfx = backBuffer.getGraphics();
                        buffer = Image.createImage(screenW, screenH);
                        bufferGfx = buffer.getGraphics();

                        backBufferGfx.setColor(0);
                        backBufferGfx.fillRect(0, 0, screenW, screenH);
                        dirty = true;
                        return;
                    }

                    case 6 :
                    {
                        ensureImage(5);
                        if (curMission == 1)
                        {
                            ensureImage(7);
                        }
                        else
                        {
                            ensureImage(6);
                        }
                        ensureImage(8);
                        // The trig tables load here and are freed by disposeCity, so they exist
                        // only in city missions.
                        cosTable = new FloatInt[36];
                        sinTable = new FloatInt[36];

                        loadFloatTables(0, "/res/cos.txt");
                        loadFloatTables(1, "/res/sin.txt");
                        dirty = true;
                        return;
                    }

                    case 7 :
                    {
                        // The waypoint file is shared by every city mission, and the mission file
                        // is chosen by curMission.
                        world = new cWorld(8, 1);
                        world.loadWaypoints("/res/level_city.bin");
                        world.loadMissions("/res/mission" + curMission + ".bin");
                        levelIndex = 0;

                        dirty = true;
                        return;
                    }

                    case 8 :
                    {
                        // One slot for the hero, then the level's enemies, then its pedestrians,
                        // in that order. t tracks the next free slot and also serves as each
                        // runner's id.
                        runners = new cRunner[world.missions[levelIndex].enemies.length
                            + world.missions[levelIndex].pedestrians.length + 1];
                        int t = 0;
                        // Starting direction and time limit per mission and level. Mission 1 level
                        // 0 gets 0 and 90 s, and its later levels 90 and 120 s. Mission 4 level 0
                        // gets 180, its later levels 90, all with 60 s. Any other mission keeps
                        // 270 and the previous timeLimit.
                        int forceInitDir = 270;
                        switch (curMission)
                        {
                            case 1 :
                            {
                                switch (levelIndex)
                                {
                                    case 0 :
                                    {
                                        forceInitDir = 0;
                                        timeLimit = 90;
                                        break;
                                    }
                                    default :
                                    {
                                        forceInitDir = 90;
                                        timeLimit = 120;
                                        break;
                                    }
                                }
                                break;
                            }
                            case 4 :
                            {
                                switch (levelIndex)
                                {
                                    case 0 :
                                    {
                                        forceInitDir = 180;
                                        timeLimit = 60;
                                        break;
                                    }
                                    default :
                                    {
                                        forceInitDir = 90;
                                        timeLimit = 60;
                                        break;
                                    }
                                }
                                break;
                            }
                            default :
                                break;
                        }

                        runners[0] = new cRunner(
                            0,
                            cRunner.KIND_HERO,
                            world.missions[levelIndex].heroStart,
                            forceInitDir,
                            (byte) 8,
                            (byte) 7);
                        t += 1;
                        hero = runners[0];
                        camera = new Point2D(hero.position);
                        lastCamera = new Point2D(hero.position);

                        for (int wIndex = 0; wIndex < world.missions[levelIndex].enemies.length; wIndex += 1)
                        {
                            runners[t] = new cRunner(
                                t,
                                cRunner.KIND_ENEMY,
                                world.missions[levelIndex].enemies[wIndex],
                                0,
                                (byte) 9,
                                (byte) 8);
                            t += 1;
                        }

                        for (int wIndex = 0; wIndex < world.missions[levelIndex].pedestrians.length; wIndex += 1)
                        {
                            runners[t] = new cRunner(
                                t,
                                cRunner.KIND_PEDESTRIAN,
                                world.missions[levelIndex].pedestrians[wIndex],
                                0,
                                (byte) 7,
                                (byte) 5);
                            t += 1;
                        }

                        // targetPos refers to the mission's own point object.
                        targetPos = world.missions[levelIndex].target;
                        dirty = true;
                        return;
                    }

                    case 9 :
                    {
                        dirty = true;
                        return;
                    }

                    default :
                    {
                        // From step 9 the briefing waits for select or fire. dianaTotal is set to
                        // 0 because the fly-over uses it as its path index.
                        if (stateStep > 8)
                        {
                            switch (popKey())
                            {
                                case -6 :
                                case Canvas.FIRE :
                                {
                                    world.needsRedraw = 1;
                                    dianaTotal = 0;
                                    needRedraw = 0;
                                    setState(INIT_MISSION_CONTINUE);
                                    return;
                                }
                                default :
                                    return;
                            }
                        }
                        return;
                    }
                }
            }

            case INIT_MISSION_CONTINUE :
            {
                // Fly the camera along the mission path before play starts
                final int pathX = world.missions[levelIndex].cameraPath[dianaTotal].x;
                final int pathY = world.missions[levelIndex].cameraPath[dianaTotal].y;
                // Chooses one axis direction towards the path point, and x wins over y when both
                // differ; dir stays -1 at the point itself.
                int dir = -1;
                if (camera.y < pathY)
                {
                    dir = 2;
                }
                if (camera.y > pathY)
                {
                    dir = 1;
                }
                if (camera.x > pathX)
                {
                    dir = 4;
                }
                if (camera.x < pathX)
                {
                    dir = 3;
                }
                lastCamera.set(camera);
                camera.move(dir, 5);
                // Snapping within 10 pixels stops the 5-pixel steps from stepping back and forth
                // around the point.
                if (Math.abs(camera.y - pathY) < 10)
                {
                    camera.y = pathY;
                }
                if (Math.abs(camera.x - pathX) < 10)
                {
                    camera.x = pathX;
                }
                // Reaching a point moves on to the next one. Pressing select or fire, or passing
                // the last point, ends the fly-over and starts play with the timer at 0.
                if (camera.distanceTo(pathX, pathY) < 10)
                {
                    dianaTotal++;
                }
                key = popKey();
                if (key == Canvas.FIRE || key == -6 || dianaTotal >= world.missions[levelIndex].cameraPath.length)
                {
                    camera.set(hero.position);
                    lastCamera.set(hero.position);
                    world.needsRedraw = 1;
                    clearKeys();
                    timePlayed = 0;
                    setState(STATE_PLAY);
                    playTrack(TRACK_INGAME, 1);
                }
                // Wrapping keeps the index inside the path for the draw that follows in this same
                // frame.
                dianaTotal %= world.missions[levelIndex].cameraPath.length;
                world.draw();
                needRedraw = 1;
                return;
            }

            case STATE_PLAY :
            {
                // -6 pauses; it is read from key because play queues no keys.
                if (key == -6)
                {
                    dirty = true;
                    needRedraw = 0;
                    setState(STATE_PAUSE);
                    clearKeys();
                    return;
                }
                // The hero gets the held key and every other runner NO_KEY, in array order, each
                // frame.
                hero.update(key);
                for (int i = 1; i < runners.length; i++)
                {
                    runners[i].update(cRunner.NO_KEY);
                }
                // STATE_RESULT covers both outcomes; paint and the next step tell win from
                // loss by health, time and distance.
                if (hero.health <= 0 && hero.deathTimer >= 20)
                {
                    hero.speed = 0;
                    world.needsRedraw = 1;
                    setState(STATE_RESULT);
                    playTrack(TRACK_BADANSWER, 1);
                    return;
                }
                if (timeLimit < timePlayed)
                {
                    hero.speed = 0;
                    world.needsRedraw = 1;
                    setState(STATE_RESULT);
                    playTrack(TRACK_BADANSWER, 1);
                    return;
                }
                // Arrival means the hero is within 20 pixels of the target.
                if (targetPos.distanceTo(hero.position.x, hero.position.y) < 20)
                {
                    hero.speed = 0;
                    world.needsRedraw = 1;
                    setState(STATE_RESULT);
                    playTrack(TRACK_RIGHTANSWER, 1);
                    return;
                }
                world.draw();
                needRedraw = 1;
                return;
            }

            case STATE_RESULT :
            {
                switch (stateStep)
                {
                    case 1 :
                    {
                        dirty = true;
                        break;
                    }
                    default :
                    {
                        // The hero counts as alive when health is above 0 and time has not run
                        // out. Lost or timed-out levels are retried. A won level moves to the next
                        // one, and after the last level the mission is starred and the city freed.
                        key = popKey();
                        if (key != Canvas.FIRE && key != -6)
                        {
                            break;
                        }
                        playTrack(TRACK_MENU_FORWARD, 1);
                        if (hero.health > 0 && timeLimit >= timePlayed)
                        {
                            if (targetPos.distanceTo(hero.position.x, hero.position.y) < 20)
                            {
                                levelIndex++;
                                if (levelIndex < world.missions.length)
                                {
                                    // The next runState bumps stateStep from 7 to 8, so only the
                                    // runners and target are rebuilt, from the world already
                                    // loaded, for the new levelIndex. Setting barPos to 6 eighths
                                    // makes the bar carry on from there.
                                    disposeRunners();
                                    setState(INIT_MISSION_START);
                                    barPos = 6 * (barMax / 8);
                                    stateStep = 7;
                                    return;
                                }
                                // The star marks the mission as passed for mission select and for
                                // the prerequisite checks.
                                missionStars[curMission - 1] = 1;
                                if (branch == 0)
                                {
                                    setState(MENU_SELECTMISSION);
                                }
                                else
                                {
                                    setState(STATE_NEXT_MISSION);
                                }
                                disposeCity();
                                mode = MODE_STOP;
                            }
                            return;
                        }
                        // A retry rebuilds the runners of the same level in the same way, starting
                        // from step 8.
                        disposeRunners();
                        setState(INIT_MISSION_START);
                        barPos = 6 * (barMax / 8);
                        stateStep = 7;
                        return;
                    }
                }
                if (aPaint && dirty)
                {
                    dirty = false;
                    world.needsRedraw = 1;
                    world.draw();
                }
                break;
            }
            default :
                break;
        }
    }

    /**
     * Switching state restarts its timer.
     */
    static final void setPlayerState(final byte aState)
    {
        stateTimer = 0;
        playerState = aState;
    }

    /**
     * Advances the player's fight state by one frame: stateTimer grows by frameDelta, stamina
     * regains 1 up to 50, and the held key starts moves from idle. LEFT or RIGHT steps aside for 5
     * stamina, and UP or FIRE winds up a strike for 20. A windup becomes a strike after 200 ms.
     */
    static final void updatePlayer()
    {
        // In a fight, playerState is the player's state and aiState is the opponent's. life and
        // stamina are the player's; hp is the opponent's health.
        stateTimer = (int) (stateTimer + frameDelta);
        if (stamina < 50)
        {
            stamina++;
        }

        switch (playerState)
        {
            case 0 :
            case 1 :
            {
                // Stamina goes below 0 only through move costs. Example: a strike at 15 leaves -5;
                // the next frame regains 1 to -4 and the player is out of breath (state 8) until
                // stamina reaches 50.
                if (stamina < 0)
                {
                    setPlayerState((byte) 8);
                    return;
                }
                if (key == Canvas.LEFT && stateTimer > 200)
                {
                    stamina -= 5;
                    setPlayerState((byte) 5);
                    return;
                }
                if (key == Canvas.RIGHT && stateTimer > 200)
                {
                    stamina -= 5;
                    setPlayerState((byte) 6);
                    return;
                }
                // Moves need 200 ms in the idle state first. Without a move, the idle pose flips
                // between 0 and 1 once 500 ms have passed.
                if (key != Canvas.UP && key != Canvas.FIRE || stateTimer <= 200)
                {
                    if (stateTimer > 500)
                    {
                        playerState = (byte) ((playerState + 1) % 2);
                        return;
                    }
                    break;
                }
                stamina -= 20;
                setPlayerState((byte) 2);
                return;
            }
            case 2 :
            {
                if (stateTimer > 200)
                {
                    setPlayerState((byte) 3);
                    return;
                }
                break;
            }
            case 3 :
            {
                if (stateTimer > 300)
                {
                    setPlayerState((byte) 0);
                    return;
                }
                // The strike lands only on an idle opponent (state 0 or 1), taking cooldown health
                // and stunning it. updateAi runs after this in the same frame, so an idle opponent
                // whose counterTimer is past counterDelay dodges as soon as the strike begins,
                // before this check runs on the next frame.
                if (aiState != 0 && aiState != 1)
                {
                    break;
                }
                // The hit counts once: aiState becomes 7, which fails the idle test on the later
                // frames of the strike.
                hp -= cooldown;
                hudDirty = 1;
                playTrack(TRACK_SHOT, 1);
                setAiState((byte) 7);
                return;
            }
            case 5 :
            case 6 :
            {
                if (stateTimer > 1500)
                {
                    setPlayerState((byte) 0);
                    return;
                }
                break;
            }
            // After one second hurt the player gets up, or falls (state 9) if life is gone. A fall
            // turns to 10 after another second, which runFightState counts as a lost round.
            case 7 :
            {
                if (stateTimer > 1000 && life <= 0)
                {
                    setPlayerState((byte) 9);
                    return;
                }
                if (stateTimer > 1000 && life > 0)
                {
                    setPlayerState((byte) 0);
                    return;
                }
                break;
            }
            case 8 :
            {
                if (stamina > 49)
                {
                    setPlayerState((byte) 0);
                    return;
                }
                break;
            }
            case 9 :
            {
                if (stateTimer > 1000)
                {
                    setPlayerState((byte) 10);
                }
                break;
            }
            default :
                break;
        }
    }

    static final void setAiState(final byte aState)
    {
        // Leaving the strike resets both timers. Leaving the windup without striking sets
        // attackTimer to 200 ms before the next attack.
        if (aiState == 3 && aState != aiState)
        {
            attackTimer = 0;
            counterTimer = 0;
        }
        if (aiState == 2 && aState != 3)
        {
            attackTimer = attackDelay - 200;
            // counterTimer set to counterDelay lets the next counter check pass as soon as it has
            // grown past that value.
            counterTimer = counterDelay;
        }
        aiStateTime = 0;
        aiState = aState;
    }

    /**
     * Advances the opponent by one frame, after updatePlayer. From idle it winds up once
     * attackTimer passes attackDelay, dodges a player strike when counterTimer allows, or flips
     * its idle pose after idleTime. A windup turns into a strike after windupTime unless the
     * player strikes first.
     */
    static final void updateAi()
    {
        aiStateTime = (int) (aiStateTime + frameDelta);
        attackTimer = (int) (attackTimer + frameDelta);
        counterTimer = (int) (counterTimer + frameDelta);

        switch (aiState)
        {
            case 0 :
            case 1 :
            {
                if (attackTimer > attackDelay)
                {
                    setAiState((byte) 2);
                    return;
                }
                // The dodge needs counterTimer past counterDelay, so the opponent cannot dodge
                // every strike in a row.
                if (playerState == 3 && counterTimer > counterDelay)
                {
                    setAiState((byte) 4);
                    return;
                }
                if (aiStateTime > idleTime)
                {
                    setAiState((byte) ((aiState + 1) % 2));
                    return;
                }
                break;
            }
            case 2 :
            {
                if (playerState == 3)
                {
                    setAiState((byte) 4);
                    return;
                }
                if (aiStateTime > windupTime)
                {
                    setAiState((byte) 3);
                    return;
                }
                break;
            }
            case 3 :
            {
                if (aiStateTime > strikeTime)
                {
                    setAiState((byte) 0);
                    return;
                }
                // The strike hurts the player only when idle, winding up or out of breath. A
                // player who has stepped aside (5, 6), is striking or is already hurt takes
                // nothing, and being hurt stops a second hit from the same strike.
                if (playerState != 0 && playerState != 1 && playerState != 2 && playerState != 8)
                {
                    break;
                }
                life -= damage;
                hudDirty = 1;
                playTrack(TRACK_SHOT, 1);
                setPlayerState((byte) 7);
                return;
            }
            case 4 :
            {
                if (aiStateTime > dodgeTime)
                {
                    setAiState((byte) 0);
                    return;
                }
                break;
            }
            case 7 :
            {
                // A stunned opponent with no health falls after stunTime; otherwise it recovers
                // after recoverTime. A fall ends in state 10 after fallTime, which runFightState
                // counts as a won round.
                if (aiStateTime > stunTime && hp <= 0)
                {
                    setAiState((byte) 9);
                    return;
                }
                if (aiStateTime > recoverTime && hp > 0)
                {
                    setAiState((byte) 0);
                    return;
                }
                break;
            }
            case 9 :
            {
                if (aiStateTime > fallTime)
                {
                    setAiState((byte) 10);
                }
                break;
            }
            default :
                break;
        }
    }

    /**
     * Resets both fighters and loads the opponent's stats for levels 0 to 3, where health and
     * damage rise and the delays mostly shrink. An index outside 0 to 3 keeps the previous
     * opponent values.
     */
    static final void setDifficulty(final int aIndex)
    {
        playerState = 0;
        stateTimer = 0;
        life = 50;
        stamina = 50;
        cooldown = 5;
        // Starting well above every counterDelay lets the opponent counter the player's first
        // strike.
        counterTimer = 10000;
        aiState = 0;
        aiStateTime = 0;
        attackTimer = 0;
        recoverTime = 500;
        dodgeTime = 500;
        strikeTime = 1000;
        stunTime = 1000;
        fallTime = 1000;

        switch (aIndex)
        {
            case 0 :
                hp = 50;
                damage = 5;
                idleTime = 1000;
                attackDelay = 5000;
                windupTime = 1400;
                counterDelay = 2500;
                break;
            case 1 :
                hp = 70;
                damage = 8;
                idleTime = 800;
                attackDelay = 5000;
                windupTime = 1000;
                counterDelay = 2000;
                break;
            case 2 :
                hp = 90;
                damage = 12;
                idleTime = 600;
                attackDelay = 4000;
                windupTime = 800;
                counterDelay = 1600;
                break;
            case 3 :
                hp = 100;
                damage = 16;
                idleTime = 500;
                attackDelay = 3000;
                windupTime = 400;
                counterDelay = 2000;
                break;
            default :
                break;
        }

        // The start values become the bar maxima; they must be non-zero, since the HUD divides by
        // them.
        maxLife = life;
        maxHp = hp;
    }

    /**
     * Frees the fight sprites and zeroes the fight fields. hudHeight goes back to -1 so the next
     * background sets it again.
     */
    static final void disposeFight()
    {
        unloadImage(bgImageId);
        unloadImage(11);
        unloadImage(enemyImageId);

        enemyImageId = 0;
        aiState = 0;
        aiStateTime = 0;
        attackTimer = 0;
        counterTimer = 0;
        hp = 0;
        maxHp = 0;
        damage = 0;
        hudHeight = -1;
        bgImageId = 0;
        frameDelta = 0L;
        levelIndex = 0;
        lastWin = 0;
        kills = 0;
        loses = 0;
        playerState = 0;
        stateTimer = 0;
        life = 0;
        maxLife = 0;
        stamina = 0;
        cooldown = 0;
    }

    /**
     * Redraws the top strip only when forced or dirty: the player's icon and life bar on the left
     * half, the opponent's icon and health bar on the right.
     */
    static final void drawFightHud(Graphics aBuffer)
    {
        if (needRedraw == 1 || hudDirty == 1)
        {
            hudDirty = 0;
            // Each bar fills half the screen minus the icon and margins. Example: a 240-wide
            // screen gives 120 - 2 - 36 - 4 = 78.
            final int barWidth = screenW / 2 - 2 - 36 - 4;
            aBuffer.setColor(0);
            aBuffer.fillRect(0, 0, screenW, hudHeight);

            drawSprite(aBuffer, 2, 2, (hudHeight >> 1) - 16, selMission);
            if (enemyImageId == 12)
            {
                drawSprite(aBuffer, 2, screenW / 2 + 2, (hudHeight >> 1) - 16, 1);
            }
            else
            {
                drawSprite(aBuffer, 2, screenW / 2 + 2, (hudHeight >> 1) - 16, 2);
            }
            aBuffer.setColor(16711680);
            aBuffer.drawRect(36, 2, barWidth, hudHeight - 4);
            // Bar fill is proportional. Example: 25 of 50 on a 100-wide bar fills 50 - 3 = 47
            // pixels. maxLife and maxHp must not be 0.
            aBuffer.fillRect(38, 4, life * barWidth / maxLife - 3, hudHeight - 7);

            aBuffer.setColor(16711680);
            aBuffer.drawRect(screenW / 2 + 36 + 2, 2, barWidth, hudHeight - 4);
            aBuffer.fillRect(screenW / 2 + 36 + 4, 4, hp * barWidth / maxHp - 3, hudHeight - 7);
        }

        // needRedraw lasts one call: it is cleared whether or not the strip was drawn.
        needRedraw = 0;
    }

    /**
     * Draws the HUD, background and round timer, then the opponent and last the player, so the
     * player is on top. Each fighter's pose and vertical offset come from its state number.
     */
    static final void drawFightScene(Graphics aBuffer)
    {
        drawFightHud(aBuffer);

        aBuffer.setColor(0);
        aBuffer.fillRect(0, hudHeight, screenW, screenH - hudHeight);
        drawSprite(aBuffer, bgImageId, 0, 0, 0);

        if (state == STATE_PLAY)
        {
            aBuffer.setColor(0);
            aBuffer.fillRect((screenW >> 1) - 10, hudHeight, 20, 10);
            // 90 minus timePlayed is the round's remaining time in seconds.
            drawAlignedText(aBuffer, (90 - timePlayed) + "", screenW >> 1, hudHeight + 2, 2, 1);
        }

        // baseY is half a background height above the screen bottom, plus 20. Example: a 320-high
        // screen and a 240-high background give 220.
        final int baseY = screenH - (images[bgImageId].getHeight() >> 1) + 20;

        switch (aiState)
        {
            case 0 :
                drawSprite(aBuffer, enemyImageId, screenW >> 1, baseY - 10, 0);
                break;
            case 1 :
                drawSprite(aBuffer, enemyImageId, screenW >> 1, baseY - 10, 1);
                break;
            case 2 :
                drawSprite(aBuffer, enemyImageId, screenW >> 1, baseY - 10, 2);
                break;
            case 3 :
                drawSprite(aBuffer, enemyImageId, screenW >> 1, baseY - 5, 3);
                break;
            case 4 :
                drawSprite(aBuffer, enemyImageId, screenW >> 1, baseY - 10, 5);
                break;
            case 7 :
                drawSprite(aBuffer, enemyImageId, screenW >> 1, baseY - 15, 4);
                break;
            case 9 :
            case 10 :
                drawSprite(aBuffer, enemyImageId, screenW >> 1, baseY - 20, 6);
                break;
            default :
                break;
        }

        switch (playerState)
        {
            case 0 :
                drawSprite(aBuffer, 11, screenW >> 1, baseY + 10, 0);
                return;
            case 1 :
                drawSprite(aBuffer, 11, screenW >> 1, baseY + 10, 1);
                return;
            case 2 :
                drawSprite(aBuffer, 11, screenW >> 1, baseY + 10, 0);
                return;
            case 3 :
                drawSprite(aBuffer, 11, screenW >> 1, baseY, 5);
                return;
            case 5 :
                drawSprite(aBuffer, 11, (screenW >> 1) - 10, baseY + 10, 2);
                return;
            case 6 :
                drawSprite(aBuffer, 11, (screenW >> 1) + 10, baseY + 10, 3);
                return;
            case 7 :
                drawSprite(aBuffer, 11, screenW >> 1, baseY + 20, 4);
                return;
            case 8 :
                drawSprite(aBuffer, 11, screenW >> 1, baseY + 14, 6);
                return;
            case 9 :
            case 10 :
                drawSprite(aBuffer, 11, screenW >> 1, baseY + 16, 7);
                break;
            default :
                break;
        }
    }

    /**
     * Fight mission of at most three rounds. Loading steps 5 to 9 pick the art for mission 2 or 5,
     * show the briefing before the first round and set the difficulty for each round. The intro
     * counts down and play runs both state machines for up to about 90 s. The result screen then
     * starts the next round, restarts after two losses, or ends the mission after two wins.
     */
    static final void runFightState(final Graphics targetGraph, final boolean aPaint) throws Exception
    {
        switch (state)
        {
            case INIT_MISSION_START :
            {
                switch (stateStep)
                {
                    case 5 :
                    {
                        dirty = true;
                        break;
                    }
                    case 6 :
                    {
                        if (curMission == 2)
                        {
                            bgImageId = 9;
                            enemyImageId = 12;
                        }
                        else
                        {
                            bgImageId = 10;
                            enemyImageId = 13;
                        }
                        ensureImage(bgImageId);
                        ensureImage(11);
                        ensureImage(enemyImageId);
                        levelIndex = 0;
                        lastWin = -1;
                        kills = 0;
                        loses = 0;
                        needRedraw = 1;
                        dirty = true;
                        break;
                    }
                    case 7 :
                    {
                        // The briefing text loads only before the first round; later rounds pass
                        // through step 7 for the bar alone.
                        if (levelIndex == 0)
                        {
                            menuItems = new Vector();
                            if (curMission == 2)
                            {
                                menuItems.addElement(new String(Texts.encodedTableC[2], "UTF-8"));
                            }
                            else
                            {
                                menuItems.addElement(new String(Texts.encodedTableC[3], "UTF-8"));
                            }
                        }
                        dirty = true;
                        break;
                    }
                    case 8 :
                    {
                        // Mission 2's rounds use difficulty 0, 1, 1 and mission 5's use 2, 3, 3.
                        // Two wins or two losses come within three rounds, so levelIndex stays
                        // within 0 to 2.
                        switch (curMission)
                        {
                            case 2 :
                            {
                                switch (levelIndex)
                                {
                                    case 0 :
                                        setDifficulty(0);
                                        break;
                                    case 1 :
                                        setDifficulty(1);
                                        break;
                                    case 2 :
                                        setDifficulty(1);
                                        break;
                                    default :
                                        break;
                                }
                                break;
                            }
                            case 5 :
                            {
                                switch (levelIndex)
                                {
                                    case 0 :
                                        setDifficulty(2);
                                        break;
                                    case 1 :
                                        setDifficulty(3);
                                        break;
                                    case 2 :
                                        setDifficulty(3);
                                        break;
                                    default :
                                        break;
                                }
                                break;
                            }
                            default :
                                break;
                        }
                        dirty = true;
                        break;
                    }
                    case 9 :
                    {
                        dirty = true;
                        break;
                    }
                    default :
                    {
                        // Rounds after the first skip the briefing and go straight to the
                        // countdown.
                        if (levelIndex > 0)
                        {
                            clearKeys();
                            timePlayed = 0;
                            setState(INIT_MISSION_CONTINUE);
                            return;
                        }

                        if (stateStep > 8)
                        {
                            switch (popKey())
                            {
                                case -6 :
                                case Canvas.FIRE :
                                {
                                    clearKeys();
                                    timePlayed = 0;
                                    needRedraw = 1;
                                    setState(INIT_MISSION_CONTINUE);
                                    return;
                                }
                                default :
                                    break;
                            }
                        }
                        break;
                    }
                }

                if (aPaint && dirty)
                {
                    dirty = false;
                    if (stateStep < 9)
                    {
                        drawLoading(targetGraph, 8, 0, true);
                        if (screenW > 120)
                        {
                            drawBanner(targetGraph, "" + curMission + ":" + missionInfo, 5, 2 * (screenH / 10), 2,
                                -1, false);
                            drawMissionIcon(targetGraph, screenW - 32 - 1, 2 * (screenH / 10) - 10, curMission - 1);
                            return;
                        }
                        drawBanner(targetGraph, "" + curMission + ":" + missionInfo, screenW / 2,
                            5 * (screenH / 10), 2, 1, false);
                        drawMissionIcon(targetGraph, screenW / 2 - 16, 1 * (screenH / 10), curMission - 1);
                        return;
                    }
                    drawFightScene(targetGraph);
                    if (levelIndex == 0)
                    {
                        drawBanner(targetGraph, new String(Texts.encodedTableC[0], "UTF-8"), screenW / 2 - 5,
                            screenH / 10, 2, 1, false);
                        targetGraph.setColor(12716745);
                        targetGraph.fillRect(0, 2 * (screenH / 10) + 4, screenW, screenH);
                        drawWrappedText(targetGraph, (String) menuItems.elementAt(0), 20, 3 * (screenH / 10),
                            screenW, 2, 1);
                        return;
                    }
                }
                break;
            }

            case INIT_MISSION_CONTINUE :
            {
                switch (stateStep)
                {
                    case 1 :
                    {
                        menuItems = new Vector();
                        menuItems.addElement(new String(Texts.encodedTableC[4], "UTF-8"));
                        menuItems.addElement(new String(Texts.encodedTableC[5], "UTF-8"));
                        countdown = 5;
                        dirty = true;
                        break;
                    }
                    default :
                    {
                        // Count down once per second
                        if (frameMs == 0)
                        {
                            // frameMs is 0 only from run()'s rollover until the end of its next
                            // pass, so this fires about once a second.
                            countdown--;
                            dirty = true;
                        }
                        if (countdown == 0)
                        {
                            needRedraw = 1;
                            playTrack(TRACK_NEUTRAL, 1);
                            setState(STATE_PLAY);
                        }
                        break;
                    }
                }
                if (aPaint && dirty)
                {
                    dirty = false;
                    targetGraph.setColor(0);
                    targetGraph.fillRect(0, 0, screenW, screenH);
                    needRedraw = 1;
                    drawFightScene(targetGraph);
                    // Countdown values 3 and 2 show the round number, 1 shows the second text, and
                    // 4 and 5 show only the scene.
                    if (countdown > 1 && countdown < 4)
                    {
                        drawBanner(targetGraph, menuItems.elementAt(0) + " " + (levelIndex + 1),
                            screenW / 2, 3 * (screenH / 10), 0, 1, false);
                    }
                    if (countdown == 1)
                    {
                        drawBanner(targetGraph, (String) menuItems.elementAt(1), screenW / 2, 3 * (screenH / 10), 0,
                            1, false);
                        return;
                    }
                }
                break;
            }

            case STATE_PLAY :
            {
                if (key == -6)
                {
                    dirty = true;
                    setState(STATE_PAUSE);
                    clearKeys();
                    return;
                }

                updatePlayer();
                updateAi();

                // timePlayed counts whole seconds, so the time limit ends the round at 91.
                if (timePlayed > 90)
                {
                    // Time is up: the side with more relative health wins the round
                    if (life * 1000 / maxLife > hp * 1000 / maxHp)
                    {
                        lastWin = 0;
                        kills++;
                        if (kills == 2)
                        {
                            playTrack(TRACK_RIGHTANSWER, 1);
                        }
                        else
                        {
                            playTrack(TRACK_NEUTRAL, 1);
                        }
                    }
                    else
                    {
                        // A tie in relative health lands here and counts as a lost round.
                        lastWin = 1;
                        loses++;
                        if (loses == 2)
                        {
                            playTrack(TRACK_BADANSWER, 1);
                        }
                        else
                        {
                            playTrack(TRACK_NEUTRAL, 1);
                        }
                    }
                    setState(STATE_RESULT);
                    return;
                }

                // While neither fighter is down (state 10), the scene is drawn and play goes on.
                if (playerState != 10 && aiState != 10)
                {
                    drawFightScene(targetGraph);
                    return;
                }

                if (aiState == 10)
                {
                    lastWin = 0;
                    kills++;
                    if (kills == 2)
                    {
                        playTrack(TRACK_RIGHTANSWER, 1);
                    }
                    else
                    {
                        playTrack(TRACK_NEUTRAL, 1);
                    }
                }
                else
                {
                    lastWin = 1;
                    loses++;
                    if (loses == 2)
                    {
                        playTrack(TRACK_BADANSWER, 1);
                    }
                    else
                    {
                        playTrack(TRACK_NEUTRAL, 1);
                    }
                }
                setState(STATE_RESULT);
                return;
            }

            case STATE_RESULT :
            {
                switch (stateStep)
                {
                    case 1 :
                    {
                        dirty = true;
                        break;
                    }
                    default :
                    {
                        key = popKey();
                        if (key != Canvas.FIRE && key != -6)
                        {
                            break;
                        }
                        playTrack(TRACK_MENU_FORWARD, 1);
                        // Two wins end the mission and mark its star. Otherwise the next round
                        // loads: after two losses from step 6, which resets rounds, wins and
                        // losses, and in any other case from step 7.
                        if (levelIndex > 0 && kills == 2)
                        {
                            missionStars[curMission - 1] = 1;
                            if (branch == 0)
                            {
                                setState(MENU_SELECTMISSION);
                            }
                            else
                            {
                                setState(STATE_NEXT_MISSION);
                            }
                            disposeFight();
                            mode = MODE_STOP;
                            return;
                        }
                        levelIndex++;
                        setState(INIT_MISSION_START);
                        if (loses == 2)
                        {
                            stateStep = 5;
                        }
                        else
                        {
                            stateStep = 6;
                        }
                        // Example: barMax 220 and stateStep 6 put the bar at 6 * 27 = 162 before
                        // the next draw adds a step.
                        barPos = stateStep * (barMax / 8);
                        break;
                    }
                }

                if (aPaint && dirty)
                {
                    dirty = false;
                    needRedraw = 1;
                    drawFightScene(targetGraph);
                    drawFrame(targetGraph, offsetX, offsetY);
                    if (lastWin == 1)
                    {
                        drawBanner(targetGraph, (String) hudTexts.elementAt(2), screenW / 2, screenH / 10, 0, 1,
                            false);
                    }
                    if (lastWin == 0)
                    {
                        drawBanner(targetGraph, (String) hudTexts.elementAt(1), screenW / 2, screenH / 10, 0, 1,
                            false);
                    }
                    targetGraph.setColor(0);
                    targetGraph.fillRect(0, 7 * (screenH / 10) - 7, screenW, 30);
                    drawSprite(targetGraph, 2, screenW / 2 - 16, 7 * (screenH / 10) - 8, selMission);
                }
                break;
            }
            default :
                break;
        }
    }

    /**
     * Builds aCount targets for a range level. Each stands at a random one of four or five fixed
     * spots around the screen centre, appears anIntervalMs after the one before and gets anAimMs.
     * It also resets the cursor, life, hits and shot mark. cursorPos must already exist, which
     * range step 6 ensures.
     */
    static final void spawnDianas(final int aCount, final int anIntervalMs, final int anAimMs)
    {
        try
        {
            dianas = null;
        }
        catch (final Exception ex)
        {
        }

        System.gc();
        cursorPos.setPosition(screenW / 2, screenH / 2);
        // The player has 100 life a level, and each shot a target fires costs him 12.
        life = 100;
        maxLife = life;
        kills = 0;
        cooldown = 0;

        // The size passed to each target is 80, or 40 for the id 16 sheet.
        int size = 80;
        if (enemyImageId == 16)
        {
            size = 40;
        }
        final Point2D center = new Point2D(screenW / 2, screenH / 2);

        // The count is kept in a byte, so aCount must stay below 128.
        dianaTotal = (byte) aCount;
        dianas = new Diana[dianaTotal];

        // Targets appear one after another, anIntervalMs apart.
        long timestamp = anIntervalMs;

        // Example: 6 targets at 9000 ms get timestamps 9000, 18000 and so on up to 54000.
        for (int n = 0; n < dianaTotal; n++)
        {
            dianas[n] = new Diana(n);

            // Mission 3 picks among four spots (cases 0 to 3) and other missions among five, the
            // fifth being the default case. Each spot also fixes the value passed as the fourth
            // setup argument.
            switch (randomInt(curMission == 3 ? 4 : 5))
            {
                case 0 :
                {
                    final Point2D pos = new Point2D(
                        center.x + (curMission == 3 ? -66 : -34),
                        center.y + (curMission == 3 ? 24 : -25));
                    dianas[n].setup(enemyImageId, 40, size, curMission == 3 ? 1 : 3, pos, anAimMs,
                        timestamp);
                    break;
                }
                case 1 :
                {
                    final Point2D pos = new Point2D(
                        center.x + (curMission == 3 ? 50 : 42),
                        center.y + (curMission == 3 ? 50 : -72));
                    dianas[n].setup(enemyImageId, 40, size, curMission == 3 ? 4 : 1, pos, anAimMs,
                        timestamp);
                    break;
                }
                case 2 :
                {
                    final Point2D pos = new Point2D(
                        center.x + (curMission == 3 ? 50 : 84),
                        center.y + (curMission == 3 ? -34 : 35));
                    dianas[n].setup(enemyImageId, 40, size, curMission == 3 ? 4 : 4, pos, anAimMs,
                        timestamp);
                    break;
                }
                case 3 :
                {
                    final Point2D pos = new Point2D(
                        center.x + (curMission == 3 ? -42 : 2),
                        center.y + (curMission == 3 ? -18 : 35));
                    dianas[n].setup(enemyImageId, 40, size, curMission == 3 ? 2 : 1, pos, anAimMs,
                        timestamp);
                    break;
                }
                default :
                {
                    final Point2D pos = new Point2D(
                        center.x + (curMission == 3 ? -70 : -104),
                        center.y + (curMission == 3 ? -55 : -49));
                    dianas[n].setup(enemyImageId, 40, size, curMission == 3 ? 1 : 3, pos, anAimMs,
                        timestamp);
                    break;
                }
            }

            timestamp += anIntervalMs;
        }
    }

    /**
     * Moves the cursor 11 pixels per frame while a direction is held, stopping once it comes
     * within 16 pixels of the HUD line or the background's edges.
     */
    static final void moveCursor(final int aKey)
    {
        switch (aKey)
        {
            case Canvas.UP :
            {
                // The cursor's y is limited by hudHeight at the top and by the centred
                // background's bottom edge below.
                if (cursorPos.y - 16 > hudHeight)
                {
                    cursorPos.y -= 11;
                    return;
                }
                break;
            }
            case Canvas.LEFT :
            {
                if (cursorPos.x - 16 > (screenW >> 1) - (images[bgImageId].getWidth() >> 1))
                {
                    cursorPos.x -= 11;
                    return;
                }
                break;
            }
            case Canvas.RIGHT :
            {
                if (cursorPos.x + 16 < (screenW >> 1) + (images[bgImageId].getWidth() >> 1))
                {
                    cursorPos.x += 11;
                    return;
                }
                break;
            }
            case Canvas.DOWN :
            {
                if (cursorPos.y + 16 < (screenH >> 1) + (images[bgImageId].getHeight() >> 1))
                {
                    cursorPos.y += 11;
                    return;
                }
                break;
            }
            // Fire marks a flash and hits at most one target in states 1-3. It costs the player
            // no life.
            case Canvas.FIRE :
            {
                // stamina 1 asks drawRangeScene for a flash at the cursor on its next draw.
                stamina = 1;
                playTrack(TRACK_SUCCESS, 1);
                // Targets are tested in array order, so where targets overlap the one with the
                // lower index takes the hit.
                for (int j = 0; j < dianaTotal; j++)
                {
                    final Diana diana = dianas[j];
                    final byte dianaState = diana.state;
                    if ((dianaState == Diana.STATE_RISING || dianaState == Diana.STATE_AIMING
                        || dianaState == Diana.STATE_HIDING) && diana.contains(cursorPos))
                    {
                        diana.setState(Diana.STATE_HIT);
                        kills++;
                        hudDirty = 1;
                        return;
                    }
                }
                break;
            }
            default :
                break;
        }
    }

    /**
     * Frees the range sprites and lets the next background set hudHeight again; the targets and
     * points stay until the next spawn.
     */
    static final void disposeRange()
    {
        unloadImage(bgImageId);
        unloadImage(enemyImageId);
        hudHeight = -1;
    }

    /**
     * Applies an enemy shot at screen point (x, y): it costs 12 life, records the spot for the
     * flash and the hit mark, and starts a 20-frame mark. Example: 100 life survives eight shots;
     * the ninth leaves 100 - 108 = -8.
     */
    static final void shootAt(final int x, final int y)
    {
        life -= 12;
        hudDirty = 1;
        targetPos.setPosition(x, y);
        hitPos.setPosition(x, y);
        cooldown = 20;
        playTrack(TRACK_SUCCESS, 1);
    }

    /**
     * Redraws the top strip only when hudDirty: the mission icon, the life bar and the hit count
     * at the right.
     */
    static final void drawRangeHud(Graphics aBuffer)
    {
        if (hudDirty == 1)
        {
            hudDirty = 0;
            // Example: a 240-wide screen gives a 240 - 58 = 182-pixel bar.
            final int barWidth = screenW - 2 - 36 - 20;
            aBuffer.setColor(0);
            aBuffer.fillRect(0, 0, screenW, hudHeight);

            drawSprite(aBuffer, 2, 2, 2, selMission);

            aBuffer.setColor(16711680);
            aBuffer.drawRect(36, 2, barWidth, hudHeight - 4);
            aBuffer.fillRect(38, 4, life * barWidth / maxLife - 3, hudHeight - 7);

            // The count is drawn from the screen width minus its own width, so it ends at the
            // right edge.
            final String score = "" + kills;
            drawAlignedText(aBuffer, score, screenW - textWidth(score, 3), 2, 0, -1);
        }
    }

    /**
     * Draws the HUD, background and targets, then shot marks and the cursor on top.
     */
    static final void drawRangeScene(Graphics aBuffer)
    {
        drawRangeHud(aBuffer);

        aBuffer.setColor(0);
        aBuffer.fillRect(0, hudHeight, screenW, screenH - hudHeight);
        drawSprite(aBuffer, bgImageId, 0, 0, 0);

        for (int r = 0; r < dianaTotal; r++)
        {
            dianas[r].draw(aBuffer);
        }

        // A fresh shot (cooldown 20) draws frame 12 once at the shot point and clears targetPos;
        // the remaining 19 frames draw frame 14 at hitPos.
        if (targetPos.x != -1 && cooldown == 20)
        {
            drawSprite(aBuffer, 2, targetPos.x - 16, targetPos.y - 16, 12);
            targetPos.setPosition(-1, -1);
        }
        else if (cooldown > 0)
        {
            drawSprite(aBuffer, 2, hitPos.x - 16, hitPos.y - 16, 14);
        }
        if (cooldown > 0)
        {
            cooldown--;
        }
        // The cursor is drawn last among the sprites, so targets never hide it.
        drawSprite(aBuffer, 2, cursorPos.x - 16, cursorPos.y - 16, 15);

        // In the range, stamina is a one-frame flag that draws the muzzle flash at the cursor.
        if (stamina > 0)
        {
            stamina = 0;
            drawSprite(aBuffer, 2, cursorPos.x - 16, cursorPos.y - 16, 12);
        }
    }

    /**
     * Range mission of three levels. Loading steps 5 to 9 pick the art for mission 3 or 6, set up
     * the cursor and points, show the briefing before level 0 and spawn the level's targets. The
     * intro counts down, and play moves the cursor and updates targets until none is active or
     * life runs out. The result screen retries, advances or ends the mission.
     */
    static final void runRangeState(final Graphics targetGraph, final boolean aPaint) throws Exception
    {
        switch (state)
        {
            case INIT_MISSION_START :
            {
                switch (stateStep)
                {
                    case 5 :
                    {
                        dirty = true;
                        break;
                    }
                    case 6 :
                    {
                        if (curMission == 3)
                        {
                            bgImageId = 14;
                            enemyImageId = 16;
                        }
                        else
                        {
                            bgImageId = 15;
                            enemyImageId = 17;
                        }
                        ensureImage(bgImageId);
                        ensureImage(enemyImageId);

                        levelIndex = 0;

                        // The shot and hit points start at -1,-1, which drawRangeScene treats as
                        // no fresh shot.
                        cursorPos = new Point2D();
                        targetPos = new Point2D(-1, -1);
                        hitPos = new Point2D(-1, -1);
                        cooldown = 0;

                        dirty = true;
                        break;
                    }
                    case 7 :
                    {
                        if (levelIndex == 0)
                        {
                            menuItems = new Vector();
                            if (curMission == 3)
                            {
                                menuItems.addElement(new String(Texts.encodedTableC[6], "UTF-8"));
                            }
                            else
                            {
                                menuItems.addElement(new String(Texts.encodedTableC[7], "UTF-8"));
                            }
                        }
                        dirty = true;
                        hudDirty = 1;
                        break;
                    }
                    case 8 :
                    {
                        // Mission 3's levels have 6, 8 and 10 targets and mission 6's have 10, 15
                        // and 20, with shorter gaps and aim times at higher levels.
                        if (curMission == 3)
                        {
                            switch (levelIndex)
                            {
                                case 0 :
                                    spawnDianas(6, 9000, 8000);
                                    break;
                                case 1 :
                                    spawnDianas(8, 5000, 6000);
                                    break;
                                case 2 :
                                    spawnDianas(10, 3000, 4000);
                                    break;
                                default :
                                    break;
                            }
                        }
                        else
                        {
                            switch (levelIndex)
                            {
                                case 0 :
                                    spawnDianas(10, 7000, 8000);
                                    break;
                                case 1 :
                                    spawnDianas(15, 3500, 5000);
                                    break;
                                case 2 :
                                    spawnDianas(20, 3000, 5000);
                                    break;
                                default :
                                    break;
                            }
                        }
                        hudDirty = 1;
                        dirty = true;
                        break;
                    }
                    case 9 :
                    {
                        hudDirty = 1;
                        dirty = true;
                        break;
                    }
                    default :
                    {
                        if (stateStep > 8)
                        {
                            // Only level 0 waits for select or fire on the briefing; later levels
                            // go straight to the countdown.
                            if (levelIndex == 0)
                            {
                                switch (popKey())
                                {
                                    case -6 :
                                    case Canvas.FIRE :
                                    {
                                        clearKeys();
                                        timePlayed = 0;
                                        hudDirty = 1;
                                        setState(INIT_MISSION_CONTINUE);
                                        return;
                                    }
                                    default :
                                        break;
                                }
                                break;
                            }
                            clearKeys();
                            timePlayed = 0;
                            hudDirty = 1;
                            setState(INIT_MISSION_CONTINUE);
                            return;
                        }
                        break;
                    }
                }

                if (aPaint && dirty)
                {
                    dirty = false;
                    if (stateStep < 9)
                    {
                        drawLoading(targetGraph, 8, 0, true);
                        if (screenW > 120)
                        {
                            drawBanner(targetGraph, "" + curMission + ":" + missionInfo, 5, 2 * (screenH / 10), 2,
                                -1, false);
                            drawMissionIcon(targetGraph, screenW - 32 - 1, 2 * (screenH / 10) - 10, curMission - 1);
                            return;
                        }
                        drawBanner(targetGraph, "" + curMission + ":" + missionInfo, screenW / 2,
                            5 * (screenH / 10), 2, 1, false);
                        drawMissionIcon(targetGraph, screenW / 2 - 16, 1 * (screenH / 10), curMission - 1);
                        return;
                    }
                    drawRangeScene(targetGraph);
                    if (levelIndex == 0)
                    {
                        drawBanner(targetGraph, new String(Texts.encodedTableC[0], "UTF-8"), screenW / 2 - 5,
                            screenH / 10, 2, 1, false);
                        targetGraph.setColor(12716745);
                        targetGraph.fillRect(0, 2 * (screenH / 10) + 4, screenW, screenH);
                        drawWrappedText(targetGraph, (String) menuItems.elementAt(0), 20, 3 * (screenH / 10),
                            screenW, 2, 1);
                        return;
                    }
                }
                break;
            }

            case INIT_MISSION_CONTINUE :
            {
                switch (stateStep)
                {
                    case 1 :
                    {
                        menuItems = new Vector();
                        menuItems.addElement(new String(Texts.encodedTableC[8], "UTF-8"));
                        menuItems.addElement(new String(Texts.encodedTableC[9], "UTF-8"));
                        countdown = 5;
                        dirty = true;
                        break;
                    }
                    default :
                    {
                        // Count down once per second
                        if (frameMs == 0)
                        {
                            // As in fights, this fires about once a second, when run() has just
                            // reset frameMs.
                            countdown--;
                            dirty = true;
                        }
                        if (countdown == 0)
                        {
                            hudDirty = 1;
                            playTrack(TRACK_NEUTRAL, 1);
                            setState(STATE_PLAY);
                        }
                        break;
                    }
                }
                if (aPaint && dirty)
                {
                    dirty = false;
                    targetGraph.setColor(0);
                    targetGraph.fillRect(0, 0, screenW, screenH);
                    hudDirty = 1;
                    drawRangeScene(targetGraph);
                    if (countdown > 1 && countdown < 4)
                    {
                        drawBanner(targetGraph, menuItems.elementAt(0) + " " + (levelIndex + 1),
                            screenW / 2, 3 * (screenH / 10), 0, 1, false);
                    }
                    if (countdown == 1)
                    {
                        drawBanner(targetGraph, (String) menuItems.elementAt(1), screenW / 2, 3 * (screenH / 10), 0,
                            1, false);
                        return;
                    }
                }
                break;
            }

            case STATE_PLAY :
            {
                if (key == -6)
                {
                    dirty = true;
                    setState(STATE_PAUSE);
                    clearKeys();
                    return;
                }

                // The cursor moves, or fires, before the targets update, so a hit registers in the
                // same frame.
                moveCursor(key);

                // Each target's update returns a number that is summed here; a sum of 0 ends the
                // level.
                int activeCount = 0;
                for (int r = 0; r < dianaTotal; r++)
                {
                    activeCount += dianas[r].update(frameDelta);
                }

                // A level ends well when no target is active; level 2 plays the win track and
                // earlier levels the neutral one.
                if (activeCount == 0)
                {
                    setState(STATE_RESULT);
                    if (levelIndex > 1)
                    {
                        playTrack(TRACK_RIGHTANSWER, 1);
                        return;
                    }
                    playTrack(TRACK_NEUTRAL, 1);
                    return;
                }

                // Life is checked after the targets, so clearing the last target in the same frame
                // still counts as finishing the level.
                if (life <= 0)
                {
                    setState(STATE_RESULT);
                    playTrack(TRACK_BADANSWER, 1);
                    return;
                }

                drawRangeScene(targetGraph);
                return;
            }

            case STATE_RESULT :
            {
                switch (stateStep)
                {
                    case 1 :
                    {
                        dirty = true;
                        break;
                    }
                    default :
                    {
                        key = popKey();
                        if (key != Canvas.FIRE && key != -6)
                        {
                            break;
                        }
                        playTrack(TRACK_MENU_FORWARD, 1);
                        // With life gone, the next runState bumps stateStep from 7 to 8 and
                        // respawns the same level's targets.
                        if (life <= 0)
                        {
                            setState(INIT_MISSION_START);
                            barPos = 6 * (barMax / 8);
                            stateStep = 7;
                            return;
                        }
                        // Life left after level 2 ends the mission with its star set; otherwise
                        // the next level spawns from step 8.
                        if (levelIndex > 1)
                        {
                            missionStars[curMission - 1] = 1;
                            if (branch == 0)
                            {
                                setState(MENU_SELECTMISSION);
                            }
                            else
                            {
                                setState(STATE_NEXT_MISSION);
                            }
                            disposeRange();
                            mode = MODE_STOP;
                            return;
                        }
                        levelIndex++;
                        setState(INIT_MISSION_START);
                        barPos = 6 * (barMax / 8);
                        stateStep = 7;
                        break;
                    }
                }

                if (aPaint && dirty)
                {
                    dirty = false;
                    hudDirty = 1;
                    drawRangeScene(targetGraph);
                    drawFrame(targetGraph, offsetX, offsetY);
                    if (life <= 0)
                    {
                        drawBanner(targetGraph, (String) hudTexts.elementAt(2), screenW / 2, screenH / 10, 0, 1,
                            false);
                    }
                    else
                    {
                        drawBanner(targetGraph, (String) hudTexts.elementAt(1), screenW / 2, screenH / 10, 0, 1,
                            false);
                    }
                    targetGraph.setColor(0);
                    targetGraph.fillRect(0, 9 * (screenH / 10) - 5, screenW, 15);
                    // Score line: hits, a separator text, then the number of targets in the level.
                    drawAlignedText(
                        targetGraph,
                        "" + kills + new String(Texts.encodedTableC[10], "UTF-8") + dianaTotal,
                        screenW / 2,
                        9 * (screenH / 10),
                        0,
                        1);
                    targetGraph.setColor(0);
                    targetGraph.fillRect(0, 7 * (screenH / 10) - 7, screenW, 30);
                    drawSprite(targetGraph, 2, screenW / 2 - 16, 7 * (screenH / 10) - 8, selMission);
                }
                break;
            }
            default :
                break;
        }
    }
}
