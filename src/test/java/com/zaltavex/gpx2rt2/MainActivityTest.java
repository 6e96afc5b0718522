/*
 * Drives MainActivity under Robolectric the way a user would. Each test writes settings to the
 * app's preferences before the activity is built, clicks buttons and menu items, and reads results
 * back from views, dialogs, started intents and route files in a temporary folder. Conversion runs
 * on a background thread, so startConversion pumps the main looper until the log shows an end
 * message. Small builders make GPX, NMEA, MPS and PLT inputs, and lines() splits output on CRLF.
 * ToRt2ConverterTest reuses gpx, nmea, lines and ZIGZAG.
 */
package com.zaltavex.gpx2rt2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The main screen, used as a user would use it, through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Each test gets a fresh folder, deleted afterwards, so output names such as walk_F.rt2 never
     * carry over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Settings left by an earlier run, read when MainActivity resumes. */
    private void saved(int typeNum, String file, String dir) {
        // commit() writes synchronously, so the values are in place when the next activity is
        // built and resumed; it must run before buildActivity for them to be read.
        RuntimeEnvironment.getApplication()
                .getSharedPreferences(MainActivity.APP_PREFERENCES, Context.MODE_PRIVATE).edit()
                .putInt(MainActivity.APP_PREFERENCES_TYPE_NUM, typeNum)
                .putString(MainActivity.APP_PREFERENCES_FILE, file)
                .putString(MainActivity.APP_PREFERENCES_DIR, dir).commit();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Clicks "Start conversion" and waits for the background thread's last log line. */
    private static String startConversion(MainActivity activity) throws InterruptedException {
        activity.findViewById(R.id.buttonStartConversion).performClick();
        String ok = activity.getString(R.string.done_ok);
        String error = activity.getString(R.string.done_error);
        // At most 200 rounds of 50 ms, about ten seconds in all. Each round runs the tasks posted
        // to the main looper, which is where the log view gets updated.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String log = text(activity, R.id.tvLog);
            // Either end message, or any exception text, ends the wait; the caller decides whether
            // the run succeeded.
            if (log.contains(ok) || log.contains(error) || log.contains("exception")) return log;
            Thread.sleep(50);
        }
        fail("the conversion did not end: " + text(activity, R.id.tvLog));
        // Not reached, since fail throws; it is there only because the method must return a value.
        return null;
    }

    /** Writes walk.EXT, converts it through the main screen and returns the forward route's lines. */
    private List<String> convert(int typeNum, String ext, byte[] data) throws Exception {
        // The base name walk fixes the output names: walk_F.rt2 for the forward route and
        // walk_B.rt2 for the backward one, both in the output folder.
        File input = tmp.newFile("walk." + ext);
        Files.write(input.toPath(), data);
        saved(typeNum, input.getPath(), tmp.getRoot().getPath());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String log = startConversion(activity);
        // Only a log ending in done_ok counts as success; an error end fails here, with the log as
        // the message.
        assertTrue(log, log.trim().endsWith(activity.getString(R.string.done_ok)));
        return lines(new File(tmp.getRoot(), "walk_F.rt2"));
    }

    static List<String> lines(File file) throws IOException {
        String all = new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII);
        List<String> lines = new ArrayList<>();
        // The lookbehind splits after each CRLF and keeps it on the line, so expected lines end in
        // \r\n. split drops a trailing empty piece, but an empty file still yields one empty
        // string.
        for (String line : all.split("(?<=\r\n)")) lines.add(line);
        return lines;
    }

    /**
     * Takes lat, lon pairs; an odd count throws ArrayIndexOutOfBoundsException when it reaches the
     * missing lon.
     */
    static String gpx(double... latLon) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?>\n<gpx><trk><trkseg>\n");
        for (int i = 0; i < latLon.length; i += 2) {
            // Doubles go through Double.toString, which writes values under 0.001 in exponent
            // form, e.g. 0.00001 as 1.0E-5; the converter tests that use such values rely on the
            // reader accepting it.
            sb.append("<trkpt lat=\"").append(latLon[i]).append("\" lon=\"").append(latLon[i + 1])
                    .append("\"><ele>100</ele></trkpt>\n");
        }
        return sb.append("</trkseg></trk></gpx>\n").toString();
    }

    /** A zigzag of four points about 130 m apart: every one is kept by the default limits. */
    static final double[] ZIGZAG = {48.000, 11.000, 48.001, 11.001, 48.002, 11.000, 48.003, 11.001};

    private static ListView list(Dialog dialog) {
        // Breadth-first search over the dialog's view tree: children are appended to the same list
        // while the index walks it, and the first ListView met is returned.
        List<View> views = new ArrayList<>(Collections.singletonList(dialog.getWindow().getDecorView()));
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            if (view instanceof ListView) return (ListView) view;
            if (view instanceof ViewGroup) {
                for (int j = 0; j < ((ViewGroup) view).getChildCount(); j++) views.add(((ViewGroup) view).getChildAt(j));
            }
        }
        throw new AssertionError("no list in the dialog");
    }

    private static List<String> entries(ListView list) {
        List<String> entries = new ArrayList<>();
        // Items are cast to String, so the dialog's adapter must hold strings, or this throws
        // ClassCastException.
        for (int i = 0; i < list.getCount(); i++) entries.add((String) list.getItemAtPosition(i));
        return entries;
    }

    private static void click(ListView list, String entry) {
        // Clicks by the entry's position and passes no view. An absent entry gives position -1.
        list.performItemClick(null, entries(list).indexOf(entry), 0);
    }

    @Test
    public void startShowsNameAndTypesAndBringsBackTheSavedType() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertTrue(text(activity, R.id.tvLog).startsWith(activity.getString(R.string.program_name_ver)));
        Spinner spinner = activity.findViewById(R.id.spinnerFileType);
        List<Object> types = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) types.add(spinner.getItemAtPosition(i));
        // The spinner's order fixes the numbers that saved() takes: 0 gpx, 1 mps, 2 plt, 3 nmea.
        assertEquals(List.of("gpx", "mps", "plt", "nmea"), types);

        spinner.setSelection(3);
        // recreate destroys and rebuilds the activity, so the selection seen afterwards is one the
        // activity stored and restored, not the old view.
        activity = controller.recreate().get();
        assertEquals("nmea", ((Spinner) activity.findViewById(R.id.spinnerFileType)).getSelectedItem());
    }

    @Test
    public void selectFileListsFoldersThenFilesOfTheTypeAndFillsTheName() throws Exception {
        File tracks = tmp.newFolder("tracks");
        new File(tracks, "sub").mkdir();
        for (String name : new String[]{"b.gpx", "A.GPX", "c.plt", "gpx"}) new File(tracks, name).createNewFile();
        File picked = new File(tracks, "b.gpx");
        // The file dialog opens in the folder of the saved input file.
        saved(0, picked.getPath(), "");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        activity.findViewById(R.id.buttonSelectFile).performClick();
        ListView list = list(ShadowDialog.getLatestDialog());
        // Folders come first. Then come only files ending in .gpx in any case, sorted without
        // regard to case, so A.GPX precedes b.gpx. The files c.plt and the dotless gpx are left
        // out.
        assertEquals(List.of("..", "sub", "A.GPX", "b.gpx"), entries(list));
        click(list, "..");
        assertTrue(entries(list).contains("tracks"));
        // The list is refilled in place after each click, so one ListView serves the whole walk:
        // up to the temporary root, back into tracks, then onto the file.
        click(list, "tracks");
        click(list, "A.GPX");
        String chosen = new File(tracks, "A.GPX").getAbsolutePath();
        assertEquals(chosen, text(activity, R.id.tvInputFileName));

        activity = controller.recreate().get();
        assertEquals(chosen, text(activity, R.id.tvInputFileName));

        // With NmeaAnyExt on and the nmea type selected, every file is listed whatever its name,
        // still after the folders.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("NmeaAnyExt", true).commit();
        ((Spinner) activity.findViewById(R.id.spinnerFileType)).setSelection(3);
        activity.findViewById(R.id.buttonSelectFile).performClick();
        assertEquals(List.of("..", "sub", "A.GPX", "b.gpx", "c.plt", "gpx"), entries(list(ShadowDialog.getLatestDialog())));

        // a folder that exists but cannot be listed, even by root, opens with ".." alone
        saved(0, "/proc/1/fdinfo/x", "/proc/1/fdinfo");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.buttonSelectFile).performClick();
        assertEquals(List.of(".."), entries(list(ShadowDialog.getLatestDialog())));
    }

    @Test
    public void selectFolderEntersASubfolderAndSelectsIt() throws Exception {
        File out = tmp.newFolder("out");
        saved(0, "", tmp.getRoot().getPath());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        activity.findViewById(R.id.buttonSelectFolder).performClick();
        ListView list = list(ShadowDialog.getLatestDialog());
        // The folder dialog lists only folders, ends with the select entry and opens in the saved
        // output folder.
        assertEquals(List.of("..", "out", "<Select this folder>"), entries(list));
        click(list, "out");
        assertEquals(List.of("..", "<Select this folder>"), entries(list));
        click(list, "<Select this folder>");
        // Selecting stores the absolute path of the folder being shown.
        assertEquals(out.getAbsolutePath(), text(activity, R.id.tvOutputFolder));

        activity = controller.recreate().get();
        assertEquals(out.getAbsolutePath(), text(activity, R.id.tvOutputFolder));

        // a folder that exists but cannot be listed, even by root, opens empty
        saved(0, "", "/proc/1/fdinfo");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.buttonSelectFolder).performClick();
        assertEquals(List.of("..", "<Select this folder>"), entries(list(ShadowDialog.getLatestDialog())));
    }

    @Test
    public void convertsGpxIntoForwardAndBackwardRoutes() throws Exception {
        List<String> forward = convert(0, "gpx", gpx(ZIGZAG).getBytes(StandardCharsets.US_ASCII));
        // Three header lines come first, then one W record per kept point, numbered from RW000001.
        // Latitude is right-aligned in 10 characters and longitude in 11, both with six decimals,
        // e.g. 11.0 becomes two spaces then 11.000000.
        assertEquals(List.of("H1,OziExplorer CE Route2 File Version 1.0\r\n", "H2,WGS 84\r\n",
                "H3,ForwardRoute,,0\r\n",
                "W,RW000001, 48.000000,  11.000000,0\r\n", "W,RW000002, 48.001000,  11.001000,0\r\n",
                "W,RW000003, 48.002000,  11.000000,0\r\n", "W,RW000004, 48.003000,  11.001000,0\r\n"), forward);
        List<String> backward = lines(new File(tmp.getRoot(), "walk_B.rt2"));
        assertEquals("H3,BackwardRoute,,0\r\n", backward.get(2));
        // The four point records must appear reversed in the backward route with their numbers
        // unchanged, so its first record is RW000004.
        List<String> records = new ArrayList<>(forward.subList(3, 7));
        Collections.reverse(records);
        assertEquals(records, backward.subList(3, backward.size()));
    }

    @Test
    public void convertsMps() throws Exception {
        // a waypoint record that is skipped, then a track of the zigzag's points
        byte[] skipped = {3, 0, 0, 0, 'W', 1, 2, 3};
        int points = ZIGZAG.length / 2;
        // The size is a 4-byte length and 1-byte type, 2 name bytes, 5 zero bytes and a 4-byte
        // point count. Each point then takes 31 bytes: two 4-byte coordinates and 23 zero bytes.
        // Four points make 140 bytes.
        ByteBuffer track = ByteBuffer.allocate(5 + 2 + 5 + 4 + 31 * points)
                .order(ByteOrder.LITTLE_ENDIAN);
        // The length field counts the bytes after the type byte, 135 here, just as the skipped
        // record's length 3 covers its three bytes after W.
        track.putInt(2 + 5 + 4 + 31 * points).put((byte) 'T').put(new byte[]{'t', 0}).put(new byte[5]).putInt(points);
        for (int i = 0; i < ZIGZAG.length; i += 2) {
            // Coordinates are ints scaled so that 180 degrees maps to 2^31, e.g. 48.0 becomes
            // round(48 / 180 * 2147483648) = 572662306.
            track.putInt((int) Math.round(ZIGZAG[i] / 180 * (1L << 31)))
                    .putInt((int) Math.round(ZIGZAG[i + 1] / 180 * (1L << 31))).put(new byte[23]);
        }
        ByteArrayOutputStream mps = new ByteArrayOutputStream();
        // The reader checks this signature first; a different one ends with incorrect_file_format,
        // as ToRt2ConverterTest shows.
        mps.write("MsRcd\0".getBytes(StandardCharsets.US_ASCII));
        mps.write(skipped);
        mps.write(track.array());
        mps.write(new byte[]{0, 0, 0, 0, 'V'});

        List<String> forward = convert(1, "mps", mps.toByteArray());
        // Seven lines are three headers and four points: the skipped record adds no point.
        assertEquals(7, forward.size());
        assertEquals("W,RW000002, 48.001000,  11.001000,0\r\n", forward.get(4));
    }

    @Test
    public void convertsPlt() throws Exception {
        // Six header lines, the last giving the point count of four, then one line per point
        // starting with latitude and longitude.
        StringBuilder plt = new StringBuilder("OziExplorer Track Point File Version 2.1\r\nWGS 84\r\n"
                + "Altitude is in Feet\r\nReserved 3\r\n0,2,255,walk,0,0,2,8421376\r\n4\r\n");
        for (int i = 0; i < ZIGZAG.length; i += 2) {
            plt.append("  ").append(ZIGZAG[i]).append(",  ").append(ZIGZAG[i + 1]).append(",0,-777,0,,\r\n");
        }
        List<String> forward = convert(2, "plt", plt.toString().getBytes(StandardCharsets.US_ASCII));
        assertEquals(7, forward.size());
        assertEquals("W,RW000002, 48.001000,  11.001000,0\r\n", forward.get(4));
    }

    static String nmea(String body) {
        int sum = 0;
        // The checksum is the XOR of every character between $ and *, written as two uppercase hex
        // digits. For example, body A gives $A*41 followed by CRLF.
        for (char c : body.toCharArray()) sum ^= c;
        return String.format("$%s*%02X\r\n", body, sum);
    }

    @Test
    public void convertsNmea() throws Exception {
        // Positions are ddmm.mmm, so 4800.060 is 48 degrees and 0.060 minutes, and 0.060 / 60 =
        // 0.001 gives 48.001.
        List<String> forward = convert(3, "nmea", (nmea("GPRMC,120000,A,4800.000,N,01100.000,E,1.0,45.0,010120,,")
                + nmea("GPRMC,120010,A,4800.060,N,01100.060,E,1.0,45.0,010120,,")
                + nmea("GNRMC,120020,A,4800.120,S,01100.000,W,1.0,45.0,010120,,")
                + nmea("GPRMC,120030,A,4800.180,N,01100.060,E,1.0,45.0,010120,,")).getBytes(StandardCharsets.US_ASCII));
        // S and W make the values negative, so the third record reads -48.002 and -11.000. The GN
        // sentence is read like the GP ones.
        assertEquals(List.of("W,RW000001, 48.000000,  11.000000,0\r\n", "W,RW000002, 48.001000,  11.001000,0\r\n",
                "W,RW000003,-48.002000, -11.000000,0\r\n", "W,RW000004, 48.003000,  11.001000,0\r\n"),
                forward.subList(3, 7));
    }

    @Test
    public void startWithoutFileThenWithoutFolderSaysWhatIsMissing() throws Exception {
        saved(0, "", "");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Without an input file the click writes only select_file1, replacing the log, so the
        // startup name line is gone.
        activity.findViewById(R.id.buttonStartConversion).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("\n" + activity.getString(R.string.select_file1) + "\n", text(activity, R.id.tvLog));

        saved(0, tmp.newFile("walk.gpx").getPath(), "");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.buttonStartConversion).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The file is checked before the folder: with a file but no folder the message is
        // select_dir1.
        assertEquals("\n" + activity.getString(R.string.select_dir1) + "\n", text(activity, R.id.tvLog));
    }

    /** Opens the main screen, picks a menu item and returns the intent that it starts. */
    private static Intent menu(int itemId) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Robolectric records the started intent instead of launching it, so the test can inspect
        // it.
        shadowOf(activity).clickMenuItem(itemId);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void settingsMenuOpensThePreferencesAndBadValuesAreReplaced() throws Exception {
        Intent intent = menu(R.id.action_settings);
        assertEquals(PrefActivity.class.getName(), intent.getComponent().getClassName());
        PreferenceActivity prefs = Robolectric.buildActivity(PrefActivity.class, intent).setup().get();
        for (String key : new String[]{"NmeaAnyExt", "MinMeters", "MaxMeters", "MaxOrtMeters", "MaxDegrees"}) {
            assertTrue(key, prefs.findPreference(key) != null);
        }

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // These are a number with a leading zero and a non-number. Setting up MainActivity
        // rewrites both, as the asserts below show.
        settings.edit().putString("MinMeters", "010").putString("MaxMeters", "abc").commit();
        File input = tmp.newFile("walk.gpx");
        Files.write(input.toPath(), gpx(ZIGZAG).getBytes(StandardCharsets.US_ASCII));
        saved(0, input.getPath(), tmp.getRoot().getPath());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("8", settings.getString("MinMeters", null));
        assertEquals("1000", settings.getString("MaxMeters", null));

        // a limit changed in the settings is used when the main screen comes back
        settings.edit().putString("MinMeters", "1000").commit();
        // Pausing and resuming makes MainActivity read the settings again, so a MinMeters of 1000
        // applies without rebuilding the activity.
        controller.pause().resume();
        startConversion(controller.get());
        // Five lines are three headers and two records: every leg, about 130 m, is under 1000, so
        // only the first and last points remain.
        assertEquals(5, lines(new File(tmp.getRoot(), "walk_F.rt2")).size());
    }

    @Test
    public void helpMenuOpensTheHelpPageInAViewer() throws Exception {
        Intent intent = menu(R.id.action_help);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("text/html", intent.getType());
        // The help intent's data is a file path, read here as UTF-8 HTML.
        String page = new String(Files.readAllBytes(new File(intent.getData().getPath()).toPath()), StandardCharsets.UTF_8);
        assertTrue(page.contains("Start conversion"));
    }

    @Test
    public void aboutMenuOpensTheAboutScreen() {
        Intent intent = menu(R.id.action_about);
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        // scrollViewAbout holds one container, and its first child is the text view with the
        // program name and version.
        ViewGroup content = (ViewGroup) ((ViewGroup) about.findViewById(R.id.scrollViewAbout)).getChildAt(0);
        assertEquals(about.getString(R.string.program_name_ver), ((TextView) content.getChildAt(0)).getText().toString());
    }
}
