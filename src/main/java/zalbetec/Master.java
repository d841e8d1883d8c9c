/*
 * Runs the MIDlet lifecycle and switches between the title, campaign and battle screens. Each
 * switch releases the previous screen, shows a loading screen while the next one is built, then
 * makes the new screen current. Game progress lives in one record of a record store. saveGame
 * packs cash, level, counters, node flags, unit tiers, experience and the current units into a
 * fixed-size byte array, and loadGame reads it back when byte 8 holds the stored flag. The other
 * screens read the shared static state here: level, the screen references, and the frame and pulse
 * counters that tick advances.
 */
package zalbetec;

import com.nokia.mid.ui.DeviceControl;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Master extends MIDlet
{
    /**
     * Built by startGame and showMenu, and dropped by releaseScreens.
     */
    public static SpriteSheet effects = null;

    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * level -1 and -2 make showSplash skip the loading screen, and level also names the splash
     * file. savedLevel is restored from save byte 7 and copied into level by startGame.
     */
    public static int level = -1,
        savedLevel = 0;

    public static TitleScreen splashScreen = null;

    public static GameScreen gameScreen = null;

    public static CampaignScreen menuScreen = null;

    public static Master instance = null;

    /**
     * Toggles between 0 and 1 on every third tick call.
     */
    public static int frame = 0;

    public static Class clazz = null;

    private static int frameTicks = 0;

    /**
     * Ramps between 0 and 255 in steps of 40, reversing at each end; Menu uses it to pulse the
     * cursor colour.
     */
    public static int pulse = 0;

    private static boolean pulseRising = true;

    public static Random random = new Random();

    public static boolean needsReload = false,
        saveLoaded = false,
        saved = false,
        vibraOn = true;

    /**
     * Save record layout: 0-14 header, 15-18 pickup tiles, 20 onward owned-node flags, 30-43 unit
     * tiers, 48-49 start cash, 50-63 unit experience, 70-133 player units and 134 onward enemy
     * units, 8 bytes per unit. That gives 8 player slots and 21 full enemy slots (134 + 21*8 = 302).
     */
    static int saveSize = 306;

    /**
     * Reused by loadGame when non-null; showMenu sets it to null so the next load allocates a
     * fresh buffer.
     */
    static byte[] saveData = null;

    public Master()
    {
        CampaignScreen.initMapData();

        instance = this;
    }

    public final void startApp()
    {
        try
        {
            DeviceControl.setLights(0, 100);
        }
        catch (Exception e) {}

        menuScreen = new CampaignScreen();

        // The reference is dropped at once, so the releaseScreens call in showSplash finds no
        // campaign screen to stop.
        menuScreen = null;

        loadGame();

        // With level -2, showSplash skips the loading screen and opens /splash/-2.bin.
        level = -2;

        showSplash();
    }

    public static final void loadGame()
    {
        RecordStore r = null;

        if (saveData == null)
        {
            saveData = new byte[saveSize];
        }

        // Zeroing matters on first run: the record added for a new store then has byte 8 clear,
        // which later loads read as no save.
        for (int i = 0; i < saveSize; i++)
        {
            saveData[i] = 0;
        }

        try
        {
            r = RecordStore.openRecordStore("ZalbeTecSave", true);

            if (r.getNumRecords() == 0)
            {
                // A new store's first record gets id 1, which getRecord and saveGame's setRecord
                // rely on.
                r.addRecord(saveData, 0, saveSize);
            }
            else
            {
                // getRecord returns a new array sized to the stored record, replacing the zeroed
                // buffer.
                saveData = r.getRecord(1);

                if (saveData[8] == 1)
                {
                    // Cash is two big-endian bytes; toUnsigned keeps the low byte from going
                    // negative, so bytes 1 and 200 give 256 + 200 = 456.
                    CampaignScreen.cash = toUnsigned(saveData[3]) * 256 + toUnsigned(saveData[4]);

                    savedLevel = saveData[7];

                    saveLoaded = true;

                    vibraOn = (saveData[11] == 1);

                    CampaignScreen.loadProgress();
                }
            }
        }
        catch (Exception e) {}

        // Closed on both paths, so a failed read does not leave the store open.
        try
        {
            // If openRecordStore threw, r is still null and the resulting exception is swallowed
            // here.
            r.closeRecordStore();
        }
        catch (Exception e) {}
    }

    public static final void saveGame()
    {
        RecordStore r = null;

        // A fresh zeroed array, so pickup and unit slots that are not written stay zero.
        saveData = new byte[saveSize];

        saved = false;

        saveData[0] = (byte) ((gameScreen == null) ? 0 : 1);

        saveData[1] = (byte) ((gameScreen == null) ? 0 : gameScreen.dayNumber);

        saveData[2] = (byte) CampaignScreen.rank;

        // For example, cash 456 is stored as 1 and 200; only values up to 65535 fit in the two
        // bytes.
        saveData[3] = (byte) (CampaignScreen.cash / 256);

        saveData[4] = (byte) (CampaignScreen.cash % 256);

        saveData[5] = (byte) BattleUnit.playerCount;

        saveData[6] = (byte) BattleUnit.enemyCount;

        saveData[7] = (byte) level;

        saveData[8] = 1; // Flag to indicate save is stored.

        saveData[9] = 0;

        saveData[10] = 1;

        saveData[11] = (byte) (vibraOn ? 1 : 0);

        saveData[12] = 1;

        saveData[13] = (byte) ((gameScreen == null) ? 0 : gameScreen.unitsLost);

        saveData[14] = (byte) ((gameScreen == null) ? 0 : gameScreen.unitsKilled);

        saveData[48] = (byte) ((gameScreen == null) ? 0 : gameScreen.startCash / 256);
        saveData[49] = (byte) ((gameScreen == null) ? 0 : gameScreen.startCash % 256);

        // Without a cash bag, bytes 15 and 16 stay 0.
        if (GameScreen.cashBag != null)
        {
            saveData[15] = (byte) GameScreen.cashBag.tileX;
            saveData[16] = (byte) GameScreen.cashBag.tileY;
        }

        if (GameScreen.medKit != null)
        {
            saveData[17] = (byte) GameScreen.medKit.tileX;
            saveData[18] = (byte) GameScreen.medKit.tileY;
        }

        int idx = 20;

        // Node flags fill bytes from 20 upward; they stay clear of the tier bytes at 30 only while
        // nodeCount is at most 10.
        for (int i = 0; i < CampaignScreen.nodeCount; i++)
        {
            saveData[idx + i] = (byte) (CampaignScreen.owned[i] ? 1 : 0);
        }

        for (int i = 0; i < 14; i++)
        {
            saveData[30 + i] = (byte) CampaignScreen.unitTier[i];
        }

        for (int i = 0; i < 14; i++)
        {
            saveData[50 + i] = (byte) CampaignScreen.unitExp[i];
        }

        // Player units take 8 bytes each from 70, but only offsets 0 to 5 are written; enemy slots
        // also store approach radius and wake day.
        idx = 70;

        for (int i = 0; i < BattleUnit.playerCount; i++)
        {
            saveData[idx + 0] = (byte) BattleUnit.playerUnits[i].tileX;

            saveData[idx + 1] = (byte) BattleUnit.playerUnits[i].tileY;

            saveData[idx + 2] = (byte) BattleUnit.playerUnits[i].kind;

            saveData[idx + 3] = (byte) BattleUnit.playerUnits[i].rank;

            saveData[idx + 4] = (byte) BattleUnit.playerUnits[i].hp;

            saveData[idx + 5] = (byte) (BattleUnit.playerUnits[i].acted ? 1 : 0);

            idx += 8;
        }

        idx = 134;

        for (int i = 0; i < BattleUnit.enemyCount; i++)
        {
            saveData[idx + 0] = (byte) BattleUnit.enemyUnits[i].tileX;

            saveData[idx + 1] = (byte) BattleUnit.enemyUnits[i].tileY;

            saveData[idx + 2] = (byte) BattleUnit.enemyUnits[i].kind;

            saveData[idx + 3] = (byte) BattleUnit.enemyUnits[i].rank;

            saveData[idx + 4] = (byte) BattleUnit.enemyUnits[i].hp;

            saveData[idx + 5] = (byte) (BattleUnit.enemyUnits[i].acted ? 1 : 0);

            saveData[idx + 6] = (byte) BattleUnit.enemyUnits[i].approachRadius;

            saveData[idx + 7] = (byte) BattleUnit.enemyUnits[i].wakeDay;

            idx += 8;
        }

        try
        {
            r = RecordStore.openRecordStore("ZalbeTecSave", true);

            // setRecord needs record 1 to exist, which loadGame guarantees by adding it on first
            // run, so loadGame must run before any save.
            r.setRecord(1, saveData, 0, saveSize);

            // The flags are set only once the record is written.
            saveLoaded = true;

            saved = true;

            savedLevel = level;
        }
        catch (Exception e) {}

        // Closed on both paths, so a failed write does not leave the store open.
        try
        {
            r.closeRecordStore();
        }
        catch (Exception e) {}
    }

    public final void pauseApp() {}

    public final void destroyApp(boolean unconditional)
    {
        notifyDestroyed();
    }

    /**
     * frameTicks reads 0, 1, 2 before the test passes, so frame flips on every third call. pulse
     * climbs 0, 40 … 240, then 280 is clamped to 255 and it starts falling.
     */
    public static final void tick()
    {
        if (frameTicks++ > 1)
        {
            frameTicks = 0;

            if (frame == 0)
            {
                frame = 1;
            }
            else
            {
                frame = 0;
            }
        }

        if (pulseRising)
        {
            pulse += 40;

            if (pulse > 255)
            {
                pulse = 255;

                pulseRising = false;
            }
        }
        else
        {
            pulse -= 40;

            if (pulse < 0)
            {
                pulse = 0;

                pulseRising = true;
            }
        }
    }

    /**
     * Each active screen's loop is stopped before its reference is cleared, and gc runs before the
     * next screen loads its images.
     */
    private void releaseScreens()
    {
        if (gameScreen != null)
        {
            gameScreen.stopLoop();

            gameScreen = null;
        }

        if (splashScreen != null)
        {
            splashScreen.stopLoop();

            splashScreen = null;
        }

        if (menuScreen != null)
        {
            menuScreen.stopLoop();

            menuScreen = null;
        }

        effects = null;

        System.gc();
    }

    public final void showSplash()
    {
        releaseScreens();

        LoadingScreen l = null;

        // Only real levels get a loading screen while their splash data loads.
        if (level != -1 && level != -2)
        {
            l = new LoadingScreen();

            Display.getDisplay(this).setCurrent(l);

            l.startLoop();
        }

        // For example, level 3 loads /splash/3.bin.
        splashScreen = new TitleScreen("/splash/" + level + ".bin");

        splashScreen.startLoop();

        if (level != -1 && level != -2)
        {
            l.stopLoop();

            l = null;
        }

        Display.getDisplay(this).setCurrent(splashScreen);
    }

    public final void startGame()
    {
        // Battles always resume at the last saved or loaded level.
        level = savedLevel;

        releaseScreens();

        LoadingScreen l = new LoadingScreen();

        Display.getDisplay(this).setCurrent(l);

        l.startLoop();

        gameScreen = new GameScreen();

        gameScreen.startLoop();

        effects = new SpriteSheet("/effects.png", 16);

        l.stopLoop();

        l = null;

        Display.getDisplay(this).setCurrent(gameScreen);

        // Cleared once the new battle screen has been built.
        needsReload = false;
    }

    public final void showMenu()
    {
        releaseScreens();

        LoadingScreen l = new LoadingScreen();

        Display.getDisplay(this).setCurrent(l);

        l.startLoop();

        menuScreen = new CampaignScreen();

        menuScreen.startLoop();

        effects = new SpriteSheet("/effects.png", 16);

        l.stopLoop();

        l = null;

        Display.getDisplay(this).setCurrent(menuScreen);

        saveData = null;
    }

    /**
     * For example, byte -56 returns 200.
     */
    public static final int toUnsigned(byte b)
    {
        return b & 0xFF;
    }

    public static final void vibrate()
    {
        if (!vibraOn) return;

        try
        {
            DeviceControl.startVibra(50, 500L);
        }
        catch (Exception e) {}
    }
}
