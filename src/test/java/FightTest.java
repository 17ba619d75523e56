/*
 * Plays the boxing missions on the emulated phone, with real key presses and with direct writes to
 * cGame's statics, then checks the game's states, health values and screen pixels. toRound brings
 * a round into play, knockDown ends one as a player win, and state builds a polling condition on
 * both state machines for Phone's waiting helpers. The tests cover the briefing and countdown,
 * punches and dodges in live play, and how rounds decide the match. They also check the harder
 * settings of mission five and single steps of both machines called by hand.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Phone.class)
public class FightTest
{

    // Into the round's play, with the opponent holding back his attack
    static void toRound()
    {
        // afterCountdown cuts the countdown to its last second and waits for play. The attack
        // timer is then pushed far below zero, so he starts a wind-up only when a test sets
        // attackTimer to attackDelay itself.
        Phone.afterCountdown();
        cGame.attackTimer = -100000;
    }

    /**
     * Ends the round as a player win. The opponent's health goes to zero and his state to 7, the
     * state a landed punch puts him in, and the result must record lastWin 0.
     */
    static void knockDown()
    {
        // The timer is pushed back again so he starts no strike while the game moves to the result
        // screen.
        cGame.attackTimer = -100000;
        cGame.hp = 0;
        cGame.aiState = 7;
        Phone.waitFor(cGame.STATE_RESULT);
        assertEquals(0, cGame.lastWin);
    }

    /**
     * True when playerState equals aPlayer and aiState equals anOpponent, where -1 on either side
     * matches any state. For example, state(-1, 4) waits only for the opponent to reach 4, his
     * dodge.
     */
    static Phone.Condition state(final int aPlayer, final int anOpponent)
    {
        return new Phone.Condition()
        {
            public boolean met()
            {
                return (aPlayer == -1 || cGame.playerState == aPlayer) && (anOpponent == -1 || cGame.aiState == anOpponent);
            }
        };
    }

    /**
     * Mission 2 briefing: background image 9, opponent image 12, opponent health 50, and a HUD
     * height of 320 less image 9's height.
     */
    @Test
    public void missionTwoBriefsCountsTheRoundInThenFights() throws Exception
    {
        Phone.startMission(2);
        assertEquals(9, cGame.bgImageId);
        assertEquals(12, cGame.enemyImageId);
        assertEquals(320 - cGame.images[9].getHeight(), cGame.hudHeight);
        assertEquals(50, cGame.hp);
        assertEquals(new String(Texts.encodedTableC[2], "UTF-8"), cGame.menuItems.elementAt(0));
        assertEquals(Phone.BANNER, Phone.pixel(5, 100));

        Phone.press(Phone.FIRE);
        Phone.waitFor(cGame.INIT_MISSION_CONTINUE, 2);
        // After fire and countdown step 2, the screen at (5, 96) must show the backdrop image's
        // colour at (5, 30).
        assertEquals(Phone.rgb(cGame.images[9], 5, 30), Phone.pixel(5, 96));
        Phone.countdownShowsItsBanner();
        Phone.waitFor(cGame.STATE_PLAY, 1);
        Phone.pause(1200);
        assertTrue(cGame.timePlayed >= 1);
    }

    @Test
    public void punchesLandOnTheOpenOpponentAndALateDodgeAvoidsHisStrike()
    {
        Phone.startMission(2);
        Phone.press(Phone.FIRE);
        toRound();
        // Both health bars start red on row 20, the player's sampled at x 110 and the opponent's
        // at x 231; later checks wait for these pixels to turn black.
        assertEquals(0xFF0000, Phone.pixel(110, 20));
        assertEquals(0xFF0000, Phone.pixel(231, 20));

        // A punch he sees coming is dodged
        Phone.holdUntil(Phone.UP, state(2, -1));
        // Reaching state 2 costs stamina, so it falls below 50, and the dodge keeps his hp at 50.
        assertTrue(cGame.stamina < 50);
        Phone.waitUntil("opponent dodges", state(-1, 4));
        assertEquals(50, cGame.hp);

        // He winds up; dodging late in his wind-up keeps the player clear of the strike
        Phone.waitUntil("both idle", state(0, 0));
        // Setting the timer straight to attackDelay starts his wind-up now instead of after the
        // long wait from toRound.
        cGame.attackTimer = cGame.attackDelay;
        Phone.waitUntil("late wind-up", new Phone.Condition()
        {
            public boolean met()
            {
                // Waits until he has spent over 900 ms in state 2, so the dodge (state 5) begins
                // late in the wind-up.
                return cGame.aiState == 2 && cGame.aiStateTime > 900;
            }
        });
        Phone.holdUntil(Phone.LEFT, state(5, -1));
        Phone.waitUntil("strike over", state(-1, 0));
        assertEquals(50, cGame.life);

        // Right after his strike he stands open: the punch lands and staggers him
        Phone.waitUntil("dodge over", state(0, -1));
        // Once he is back in 0 after his strike, a punch reaching state 2 lands: he goes to 7 and
        // hp falls by 5, from 50 to 45.
        Phone.holdUntil(Phone.FIRE, state(2, -1));
        Phone.waitUntil("punch lands", state(-1, 7));
        assertEquals(45, cGame.hp);
        Phone.waitUntil("opponent bar drops", new Phone.Condition()
        {
            public boolean met()
            {
                return Phone.pixel(231, 20) == 0;
            }
        });

        // Undodged, his strike hits
        Phone.waitUntil("both idle", state(0, 0));
        // Started the same way with no dodge, his strike puts the player in 7 and takes 5 life,
        // from 50 to 45.
        cGame.attackTimer = cGame.attackDelay;
        Phone.waitUntil("strike hits", state(7, -1));
        assertEquals(45, cGame.life);
        Phone.waitUntil("player bar drops", new Phone.Condition()
        {
            public boolean met()
            {
                return Phone.pixel(110, 20) == 0;
            }
        });
    }

    @Test
    public void roundsEndOnKnockDownOrTimeAndDecideTheMatch()
    {
        Phone.startMission(2);
        Phone.press(Phone.FIRE);
        toRound();
        knockDown();
        assertEquals(1, cGame.kills);
        Phone.press(Phone.FIRE);
        toRound();
        assertEquals(1, cGame.levelIndex);
        // The second round raises the opponent's maxHp to 70.
        assertEquals(70, cGame.maxHp);

        // At 90 seconds the larger share of health wins; a tie goes to the opponent
        cGame.life = 25;
        cGame.hp = 35;
        // timePlayed past 90 ends the round on time. Player life 25 of 50 and opponent hp 35 of 70
        // are both one half, a tie, so lastWin 1 records his win and loses reaches 1.
        cGame.timePlayed = 91;
        Phone.waitFor(cGame.STATE_RESULT);
        assertEquals(1, cGame.lastWin);
        assertEquals(1, cGame.loses);
        Phone.press(Phone.FIRE);
        toRound();
        assertEquals(2, cGame.levelIndex);

        // A second lost round restarts the match from its briefing
        cGame.life = 0;
        // Life 0 with state 7 loses this round too. With two losses, fire goes back to the mission
        // start with levelIndex, kills and loses reset to 0.
        cGame.setPlayerState((byte) 7);
        Phone.waitFor(cGame.STATE_RESULT);
        assertEquals(2, cGame.loses);
        Phone.press(Phone.FIRE);
        Phone.waitFor(cGame.INIT_MISSION_START, 10);
        assertEquals(0, cGame.levelIndex);
        assertEquals(0, cGame.kills);
        assertEquals(0, cGame.loses);

        // Two won rounds win it
        Phone.press(Phone.FIRE);
        toRound();
        knockDown();
        Phone.press(Phone.FIRE);
        toRound();
        // The player's share is 30 of 50, or 0.6, against 35 of 70, or 0.5, so lastWin is 0. With
        // the knockdown that makes two wins, and mission index 1 gets its star.
        cGame.life = 30;
        cGame.hp = 35;
        cGame.timePlayed = 91;
        Phone.waitFor(cGame.STATE_RESULT);
        assertEquals(0, cGame.lastWin);
        Phone.press(Phone.FIRE);
        Phone.waitFor(cGame.STATE_NEXT_MISSION);
        assertEquals(1, cGame.missionStars[1]);
    }

    /**
     * Mission 5 uses opponent image 13 and loads image 10. Its first round has maxHp 90 and damage
     * 12, and the second raises them to 100 and 16.
     */
    @Test
    public void missionFiveBringsTheSecondOpponentAndHarderSettings()
    {
        Phone.startMission(5);
        assertEquals(13, cGame.enemyImageId);
        assertNotNull(cGame.images[10]);
        assertEquals(90, cGame.maxHp);
        assertEquals(12, cGame.damage);
        Phone.press(Phone.FIRE);
        toRound();
        knockDown();
        Phone.press(Phone.FIRE);
        toRound();
        assertEquals(100, cGame.maxHp);
        assertEquals(16, cGame.damage);
    }

    @Test
    public void bothSidesFollowTheirStateMachines()
    {
        // At the briefing the fight does not run, so the machines step only when called here
        Phone.startMission(2);
        cGame.setDifficulty(0);
        // With frameDelta 100, each updatePlayer or updateAi call advances a machine by 100 ms.
        // The key is set to -10000, which matches none of the key constants used here.
        cGame.frameDelta = 100;
        cGame.key = -10000;

        // A stateTimer of 600 with no key held moves the player to state 1 in one step.
        cGame.stateTimer = 600;
        cGame.updatePlayer();
        assertEquals(1, cGame.playerState);

        // A punch waits 200 ms in the state, winds up 200 ms, then lands only on an idle opponent
        cGame.setPlayerState((byte) 0);
        // Traced at 100 ms a step: the first step with UP stays in 0, and two more reach 2 with
        // stamina down to 30. Three steps without a key then reach 3.
        cGame.key = Canvas.UP;
        cGame.updatePlayer();
        assertEquals(0, cGame.playerState);
        cGame.updatePlayer();
        cGame.updatePlayer();
        assertEquals(2, cGame.playerState);
        assertEquals(30, cGame.stamina);
        cGame.key = -10000;
        cGame.updatePlayer();
        cGame.updatePlayer();
        cGame.updatePlayer();
        assertEquals(3, cGame.playerState);
        // Against his wind-up (state 2) the punch takes nothing and his next step is 4. Against
        // state 0 it takes 5 hp, from 50 to 45, and sets him to 7.
        cGame.setAiState((byte) 2);
        cGame.updatePlayer();
        assertEquals(50, cGame.hp);
        cGame.updateAi();
        assertEquals(4, cGame.aiState);
        cGame.setAiState((byte) 0);
        cGame.updatePlayer();
        assertEquals(45, cGame.hp);
        assertEquals(7, cGame.aiState);

        // His strike misses a dodging player and hits a standing one
        cGame.setAiState((byte) 3);
        cGame.setPlayerState((byte) 5);
        // His strike is stepped from aiState 3: a player in 5 keeps life at 50, while one in 0
        // loses 5 and goes to 7.
        cGame.updateAi();
        assertEquals(50, cGame.life);
        cGame.setPlayerState((byte) 0);
        cGame.updateAi();
        assertEquals(45, cGame.life);
        assertEquals(7, cGame.playerState);

        // Out of stamina the player is exhausted until it is back
        cGame.setPlayerState((byte) 0);
        // Negative stamina sends an idle player to 8, and at 49 one step brings him back to 0.
        cGame.stamina = -2;
        cGame.updatePlayer();
        assertEquals(8, cGame.playerState);
        cGame.stamina = 49;
        cGame.updatePlayer();
        assertEquals(0, cGame.playerState);
    }
}
