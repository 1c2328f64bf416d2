/*
 * Exercises the main menu, the options row and its saved sound flag, the seven high-score tables
 * with their defaults and saving, the wrapped text pages and the font, the two ways to exit, and
 * the game's sounds. Each test builds a new Phone, which stops the previous game loop so that only
 * one loop runs. Static fields such as the sound flag and the playing sound are read from the
 * classes loaded by the game's own class loader.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;

import org.junit.Test;

/** Main menu, options, high-score tables, text pages, exit and sounds. */
public class MenuTest {
    private static boolean playing(Object sound) {
        return (Boolean) Phone.field(sound, "playing");
    }

    /**
     * The class is loaded through the game's class loader, so the static read is the one the
     * running game sets.
     */
    private static boolean soundOn(Phone phone) throws Exception {
        return (Boolean) Phone.field(phone.gameClass("GameScreen"), "soundOn");
    }

    @Test
    public void menuMovesSelectsEachRowAndGoesBack() throws Exception {
        Phone phone = new Phone();
        phone.toMenu();
        // UP on the first row stays at 0 rather than wrapping.
        phone.press("UP");
        assertEquals(0, phone.get("selectedItem"));
        phone.press("DOWN");
        phone.press("DOWN");
        phone.press("UP");
        assertEquals(1, phone.get("selectedItem"));
        // From the menu the right soft key opens scene 10, the same scene the second row opens,
        // and the left soft key comes back to the menu.
        phone.pressTo("SOFT2", 10);
        phone.pressTo("SOFT1", 0);
        // Each menu row from 0 to 4 leads to the scene at the same index, and the left soft key
        // returns from each one to the menu (scene 0).
        int[] scenes = {4, 10, 1, 2, 3};
        for (int row = 0; row < scenes.length; row++) {
            phone.choose(row, scenes[row]);
            phone.pressTo("SOFT1", 0);
        }
        // The left soft key on the menu itself goes back to the title.
        phone.pressTo("SOFT1", 12);
    }

    @Test
    public void optionsToggleSoundAndTheFlagIsReadBackAtTheNextStart() throws Exception {
        Phone phone = new Phone();
        phone.toMenu();
        phone.choose(2, 1);
        String[] texts = (String[]) Phone.field(phone.game, "texts");
        Object theme = Phone.field(phone.game.getClass(), "sndTitleTheme");
        // The first option row shows texts[7] while sound is on and texts[8] while it is off.
        assertEquals(texts[7], ((String[]) Phone.field(phone.game, "itemLabels"))[0]);
        phone.press("SELECT");
        // The label is polled rather than read at once, because the change shows up within a wait
        // of up to five seconds.
        phone.waitFor("sound off", 5000, () -> ((String[]) Phone.field(phone.game, "itemLabels"))[0].equals(texts[8]));
        assertFalse(soundOn(phone));
        assertFalse(playing(theme));
        phone.press("SELECT");
        phone.waitFor("sound on", 5000, () -> ((String[]) Phone.field(phone.game, "itemLabels"))[0].equals(texts[7]));
        assertTrue(playing(theme));
        phone.press("SELECT");
        phone.waitFor("sound off", 5000, () -> ((String[]) Phone.field(phone.game, "itemLabels"))[0].equals(texts[8]));
        assertFalse(playing(theme));
        // The row below leaves the options. After that, record 1 of the options store holds a
        // single 0 byte for sound off.
        phone.press("DOWN");
        phone.pressTo("SELECT", 0);
        RecordStore store = phone.emulator.getRecordStoreManager().openRecordStore("BBTGOPTIONS", false);
        assertArrayEquals(new byte[] {0}, store.getRecord(1));
        // The # key ends the MIDlet, and start() runs it again with the record stores kept, so the
        // flag read back is still off.
        phone.press("POUND");
        phone.start();
        assertFalse(soundOn(phone));
    }

    @Test
    public void highScoreTablesPageLeftAndRightWithinTheSevenTables() throws Exception {
        Phone phone = new Phone();
        phone.toMenu();
        phone.choose(1, 10);
        // LEFT on table 0 stays at 0, and seven RIGHTs stop at 6, the last of the seven tables.
        phone.press("LEFT");
        assertEquals(0, phone.get("selectedIndex"));
        for (int i = 0; i < 7; i++) {
            phone.press("RIGHT");
        }
        assertEquals(6, phone.get("selectedIndex"));
        phone.press("LEFT");
        assertEquals(5, phone.get("selectedIndex"));
        phone.pressTo("SOFT1", 0);
    }

    @Test
    public void highScoresAreSavedOnEveryEntryAndReadBackWithDefaultsWithoutARecord() throws Exception {
        Phone phone = new Phone();
        Object table = Phone.field(phone.game, "levelTable");
        String[][] names = (String[][]) Phone.field(table, "names");
        int[][] scores = (int[][]) Phone.field(table, "scores");
        // With no record saved, the tables hold defaults, and the seventh table's name carries a
        // trailing digit.
        assertEquals("rhino", names[0][0]);
        assertEquals("rhino1", names[6][0]);
        assertEquals(500, scores[2][0]);
        // A score of 60 does not qualify for table 3 and 61 does.
        assertFalse((Boolean) Phone.call(table, "qualifies", 3, 60));
        assertTrue((Boolean) Phone.call(table, "qualifies", 3, 61));
        // addScore returns the rank taken: 95 goes in at rank 1 and pushes the entry of 90 down to
        // rank 2, and 75 takes the last rank, 4.
        assertEquals(1, Phone.call(table, "addScore", 3, "ann", 95));
        assertEquals(4, Phone.call(table, "addScore", 3, "bo", 75));
        // A fresh HighScores reads the store again, so both additions were saved as they were
        // made.
        Object reread = ((Class<?>) phone.gameClass("HighScores")).getConstructor().newInstance();
        assertArrayEquals(names, (String[][]) Phone.field(reread, "names"));
        assertArrayEquals(scores, (int[][]) Phone.field(reread, "scores"));
        assertEquals("ann  ", names[3][1]);
        assertEquals(90, scores[3][2]);
        assertEquals(75, scores[3][4]);
    }

    @Test
    public void textPagesAreWrappedToTheScreenPagedFourLinesAndLeftByAnyKey() throws Exception {
        Phone phone = new Phone();
        Object font = Phone.field(phone.game, "titleFont");
        String[] texts = (String[]) Phone.field(phone.game, "texts");
        phone.toMenu();
        String[] keys = {"SELECT", "SOFT1", "SOFT2"};
        for (int i = 0; i < keys.length; i++) {
            // The loop opens row 3 (scene 2), then row 4 (scene 3), then row 3 again, comparing
            // texts[21] and texts[20] in turn.
            phone.choose(3 + i % 2, 2 + i % 2);
            String[] lines = (String[]) Phone.field(phone.game, "itemLabels");
            // Joining the lines with spaces gives back the text with its newlines as spaces, so no
            // word is lost or reordered by the wrap.
            assertEquals(String.join(" ", lines).replace("\n", ""), texts[21 - i % 2].replace("\n", " "));
            for (String line : lines) {
                // Each line measures under 192 pixels, and more than seven lines mean there is
                // more than one page.
                assertTrue(line, (Integer) Phone.call(font, "measure", line) < 192);
            }
            assertTrue(lines.length > 7);
            // The selection starts at 3, and DOWN moves it four lines to 7; two UPs stop at 0, not
            // below.
            assertEquals(3, phone.get("selectedItem"));
            phone.press("DOWN");
            assertEquals(7, phone.get("selectedItem"));
            phone.press("UP");
            phone.press("UP");
            assertEquals(0, phone.get("selectedItem"));
            // Each key in turn leaves the page back to the menu.
            phone.pressTo(keys[i], 0);
        }
    }

    /** The pixels of the given bytes drawn by the font. */
    private static int[] drawn(Object font, byte[] text) throws Exception {
        // The default colour is black, so the image is filled black before the bytes are drawn at
        // (20, 40).
        Image image = Image.createImage(96, 64);
        Graphics g = image.getGraphics();
        g.fillRect(0, 0, 96, 64);
        Phone.call(font, "drawBytes", g, text, 20, 40);
        int[] rgb = new int[96 * 64];
        image.getRGB(rgb, 0, 96, 0, 0, 96, 64);
        return rgb;
    }

    @Test
    public void wrapKeepsTheLastCharacterAndANonAsciiByteWithoutAGlyphIsDrawnAsASpace() throws Exception {
        Phone phone = new Phone();
        Object font = Phone.field(phone.game, "titleFont");
        // One pixel over the width of "aaaa." fits those five characters and no more.
        int width = (Integer) Phone.call(font, "measure", "aaaa.") + 1;
        // With no space to break at, the line breaks after the last character that fits. "." and
        // "@" stay on the first line, and only "b" moves down.
        assertArrayEquals(new String[] {"aaaa.", "b"}, (String[]) Phone.call(font, "wrap", "aaaa.b", width));
        assertArrayEquals(new String[] {"aaaa@", "b"}, (String[]) Phone.call(font, "wrap", "aaaa@b", width));
        // With a space in reach, the break comes at the space, which is dropped.
        assertArrayEquals(new String[] {"aaaa", "bb"}, (String[]) Phone.call(font, "wrap", "aaaa bb", width));
        // The byte 0xe9 has no glyph and paints the same pixels as a space.
        assertArrayEquals(drawn(font, new byte[] {'a', ' ', 'b'}), drawn(font, new byte[] {'a', (byte) 0xe9, 'b'}));
    }

    @Test
    public void exitRowAndTheHashKeyEndTheMidlet() throws Exception {
        Phone phone = new Phone();
        phone.toMenu();
        // Row 5 ends the MIDlet, and its game thread field is cleared.
        phone.choose(5, 0);
        phone.waitFor("the MIDlet to end", 5000, () -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
        assertNull(Phone.field(phone.game, "thread"));
        // After a restart the # key ends the MIDlet in the same way.
        phone.start();
        phone.press("POUND");
        phone.waitFor("the MIDlet to end", 5000, () -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
        assertNull(Phone.field(phone.game, "thread"));
    }

    @Test
    public void soundsPlayThroughTheSoundDeviceOnlyWhileSoundIsOn() throws Exception {
        Phone phone = new Phone();
        Class<?> sound = (Class<?>) phone.gameClass("com.nokia.mid.sound.Sound");
        // Each of these fourteen statics is a Sound, of the class as the game's loader sees it,
        // with its data loaded.
        for (String name : new String[] {"sndCancel", "sndChicken", "sndClothesLines", "sndConfirm", "sndFailed",
                "sndFruitSquash", "sndPlaneHit", "sndConfirmAlt", "sndRhythmBad", "sndRhythmGood", "sndSplash",
                "sndSucceeded", "sndTitleTheme", "sndTrampoline"}) {
            Object s = Phone.field(phone.game.getClass(), name);
            assertTrue(name, sound.isInstance(s));
            assertNotNull(name, Phone.field(s, "data"));
        }
        Object cancel = Phone.field(phone.game.getClass(), "sndCancel");
        Class<?> screen = (Class<?>) phone.gameClass("GameScreen");
        phone.toMenu();
        phone.choose(1, 10);
        phone.pressTo("SOFT1", 0);
        // Leaving the tables plays the cancel sound, and GameScreen keeps it as the sound now
        // playing.
        assertTrue(playing(cancel));
        assertSame(cancel, Phone.field(screen, "playingSound"));
        phone.choose(2, 1);
        phone.press("SELECT");
        // Sound is turned off, and the wait lets the options transition finish before leaving.
        phone.waitFor("sound off", 5000, () -> phone.get("transitionTick") == 0);
        phone.pressTo("SOFT1", 0);
        phone.choose(1, 10);
        phone.pressTo("SOFT1", 0);
        // With sound off, the same way back plays nothing, and no sound is recorded as playing.
        assertFalse(playing(cancel));
        assertNull(Phone.field(screen, "playingSound"));
    }
}
