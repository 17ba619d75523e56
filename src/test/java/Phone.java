import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.function.BiFunction;

import javax.microedition.lcdui.Image;

import org.junit.Assert;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/**
 * Runs each test on the phone: it starts the MIDlet in MicroEmulator's headless host with an empty
 * record store, then runs the test method in the copy of the test class that the MIDlet class loader
 * loads, where cGame's statics are those of the running game. That loader has its own copy of the
 * emulator's classes, so the test body asks the host for keys and restarts through HOST_KEY: keys
 * reach the game the way the host sends them, as device key codes through the display.
 */
public class Phone extends BlockJUnit4ClassRunner
{
    /**
     * Key codes as the emulated device reports them; the host sends these codes, not game actions.
     */
    static final int    UP          = -1;
    static final int    DOWN        = -2;
    static final int    LEFT        = -3;
    static final int    RIGHT       = -4;
    static final int    FIRE        = -5;
    static final int    SOFT_LEFT   = -6;
    static final int    SOFT_RIGHT  = -7;

    // The game's banner and text panel colour
    static final int    BANNER      = 0xC20AC9;

    // The file record store lives here, so that a restarted MIDlet finds what the last one saved
    static final File   HOME        = new File("target/phone-home").getAbsoluteFile();
    /**
     * System properties are shared by every class loader, and BiFunction comes from
     * java.util.function, so both copies of this class see one host object of one type.
     */
    static final String HOST_KEY    = "Phone.host";

    public Phone(final Class<?> aClass) throws InitializationError
    {
        super(aClass);
    }

    @Override
    protected Statement methodInvoker(final FrameworkMethod aMethod, final Object aTest)
    {
        return new Statement()
        {
            @Override
            public void evaluate() throws Throwable
            {
                // Each test starts with an empty record store. A restart within a test does not
                // pass through here, so it keeps the store.
                delete(new File(HOME, ".microemulator"));
                // Set before the MIDlet starts, so the test body on the phone finds the host.
                System.getProperties().put(HOST_KEY, new Host());
                start();
                // The instance JUnit made is not used; the body runs in the game loader's copy.
                onGame(getTestClass().getName(), aMethod.getName());
            }
        };
    }

    static void delete(final File aFile)
    {
        final File[] files = aFile.listFiles();
        // listFiles is null for a plain or missing file, which ends the recursion.
        for (int i = 0; files != null && i < files.length; i++)
        {
            delete(files[i]);
        }
        aFile.delete();
    }

    // Starts the MIDlet (again), as the emulator does, keeping the record store
    static void start()
    {
        // The file record store follows user.home, so this must be set before the emulator starts.
        System.setProperty("user.home", HOME.getPath());
        Headless.main(new String[] {"--rms", "file", "--device", "org/microemu/device/large/device.xml", "Mafia"});
    }

    // Runs aMethod of a fresh aClassName instance in the running game's class loader
    static void onGame(final String aClassName, final String aMethod) throws Throwable
    {
        // Loaded by the MIDlet's loader, the test class links to the same cGame the game runs, not
        // to this loader's copy.
        final Class<?> onPhone = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass(aClassName);
        try
        {
            // getMethod finds only public methods, and newInstance needs a public no-argument
            // constructor.
            onPhone.getMethod(aMethod).invoke(onPhone.newInstance());
        }
        catch (final InvocationTargetException e)
        {
            // Rethrows the test's own failure, so JUnit reports it rather than the reflection
            // wrapper.
            throw e.getCause();
        }
    }

    // The emulator's side of the bridge
    static final class Host implements BiFunction<String, Object, Object>
    {
        @Override
        public Object apply(final String anOp, final Object anArg)
        {
            if ("midlet".equals(anOp))
            {
                return MIDletBridge.getCurrentMIDlet().getClass().getName();
            }
            if ("screen".equals(anOp))
            {
                return DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
            }
            if ("restart".equals(anOp))
            {
                start();
                try
                {
                    // The continued test runs inside the host. Its failure is returned because
                    // apply can throw no checked exception, and restart rethrows it.
                    onGame(((String[]) anArg)[0], ((String[]) anArg)[1]);
                }
                catch (final Throwable e)
                {
                    return e;
                }
                return null;
            }
            // Any other op carries an Integer key code.
            final int key = ((Integer) anArg).intValue();
            if ("press".equals(anOp))
            {
                MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
            }
            else
            {
                // Every op other than press is treated as a release.
                MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
            }
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    static Object host(final String anOp, final Object anArg)
    {
        // Unchecked cast; it holds only while the property is the Host that methodInvoker put
        // there.
        return ((BiFunction<String, Object, Object>) System.getProperties().get(HOST_KEY)).apply(anOp, anArg);
    }

    // The class name of the MIDlet the emulator runs now
    static String midlet()
    {
        return (String) host("midlet", null);
    }

    // The colour of the screen at (aX, aY), as the phone shows it now
    static int pixel(final int aX, final int aY)
    {
        return rgb((Image) host("screen", null), aX, aY);
    }

    static int rgb(final Image anImage, final int aX, final int aY)
    {
        final int[] rgb = new int[1];
        anImage.getRGB(rgb, 0, 1, aX, aY, 1, 1);
        // Alpha is dropped so the result compares with the 0xRRGGBB constants.
        return rgb[0] & 0xFFFFFF;
    }

    // Starts the MIDlet again, then runs aMethod of aTest in the new game
    static void restart(final Object aTest, final String aMethod) throws Throwable
    {
        // The class name is looked up again in the new MIDlet's loader.
        final Throwable failure = (Throwable) host("restart", new String[] {aTest.getClass().getName(), aMethod});
        if (failure != null)
        {
            throw failure;
        }
    }

    // Presses aKey and gives the game up to a few frames to take it from its queue
    static void press(final int aKey)
    {
        hold(aKey);
        release(aKey);
        final long end = System.currentTimeMillis() + 400;
        // Ends once queueSize drops below zero or after 400 ms; a key the game never takes does
        // not fail here.
        while (cGame.queueSize >= 0 && System.currentTimeMillis() < end)
        {
            pause(10);
        }
        // 120 ms more lets the game act on the key before the next step.
        pause(120);
    }

    static void hold(final int aKey)
    {
        host("press", Integer.valueOf(aKey));
    }

    static void release(final int aKey)
    {
        host("release", Integer.valueOf(aKey));
    }

    static void pause(final long aMs)
    {
        try
        {
            Thread.sleep(aMs);
        }
        catch (final InterruptedException e)
        {
            throw new RuntimeException(e);
        }
    }

    // Waits until the game is in aState with at least aStep setup steps done
    static void waitFor(final int aState, final int aStep)
    {
        // Each wait gives up after 20 seconds and reports where the game stands.
        final long end = System.currentTimeMillis() + 20000;
        while (cGame.state != aState || cGame.stateStep < aStep)
        {
            Assert.assertTrue("state " + aState + " step " + aStep + " not reached, at " + cGame.state + " step "
                + cGame.stateStep, System.currentTimeMillis() < end);
            pause(20);
        }
    }

    static void waitFor(final int aState)
    {
        // By default, two setup steps count as the screen being reached.
        waitFor(aState, 2);
    }

    // From the start to the main menu, answering the sound question with aSound
    static void toMainMenu(final boolean aSound)
    {
        // Step 8 of the first splash asks about sound; left answers yes and right answers no.
        waitFor(cGame.INIT_SPLASH1, 8);
        press(aSound ? LEFT : RIGHT);
        press(FIRE);
        waitFor(cGame.MENU_START);
    }

    // Loads mission aMission through the campaign's continue, as a saved campaign does, with sound off
    static void startMission(final int aMission)
    {
        toMainMenu(false);
        openMission(aMission);
    }

    // From the main menu to mission aMission through the campaign's continue
    static void openMission(final int aMission)
    {
        // The campaign's continue reads these, so they are set before the menu is entered.
        cGame.lastMission = 0;
        cGame.maxMission = (byte) aMission;
        press(FIRE);
        waitFor(cGame.MENU_CAMPAIGN);
        press(FIRE);
        waitFor(cGame.MENU_RESUME);
        press(FIRE);
        waitFor(cGame.INIT_MISSION_START, 10);
    }

    // Through a fight's or range's countdown, shortened to its last second, into play
    static void afterCountdown()
    {
        waitFor(cGame.INIT_MISSION_CONTINUE, 2);
        // Skips to the countdown's last second.
        cGame.countdown = 1;
        waitFor(cGame.STATE_PLAY, 1);
    }

    // The countdown shows its round or level banner while it counts 3 and 2
    static void countdownShowsItsBanner()
    {
        waitUntil("countdown banner", new Condition()
        {
            public boolean met()
            {
                return cGame.countdown == 3;
            }
        });
        // 200 ms gives the banner time to be drawn before its pixel is read.
        pause(200);
        Assert.assertEquals(BANNER, pixel(5, 96));
    }

    // Right goes through six items back to the first, left from the first to the last
    static void sixItemsWrapAround()
    {
        // Six presses right bring the selection back to 0 only if the menu has exactly six items.
        for (int i = 0; i < 6; i++)
        {
            press(RIGHT);
        }
        Assert.assertEquals(0, cGame.menuSel);
        press(LEFT);
        Assert.assertEquals(5, cGame.menuSel);
    }

    // From the main menu to the mission select of the campaign menu
    static void toMissionSelect()
    {
        press(FIRE);
        waitFor(cGame.MENU_CAMPAIGN);
        press(RIGHT);
        press(FIRE);
        waitFor(cGame.MENU_SELECTMISSION);
    }

    // Holds aKey until aDone says the game took it
    static void holdUntil(final int aKey, final Condition aDone)
    {
        hold(aKey);
        final long end = System.currentTimeMillis() + 20000;
        while (!aDone.met())
        {
            if (System.currentTimeMillis() > end)
            {
                // Released before failing, so the game is not left with the key down.
                release(aKey);
                Assert.fail("key " + aKey + " held without effect");
            }
            pause(10);
        }
        release(aKey);
        pause(120);
    }

    static void waitUntil(final String aWhat, final Condition aCondition)
    {
        final long end = System.currentTimeMillis() + 20000;
        while (!aCondition.met())
        {
            Assert.assertTrue(aWhat, System.currentTimeMillis() < end);
            pause(10);
        }
    }

    // Test bodies on the phone are old-style classes: the MIDlet class loader reads no lambdas
    interface Condition
    {
        boolean met();
    }
}
