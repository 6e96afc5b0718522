/*
 * Calls ToRt2Converter.Exec directly on files in a temporary folder, with an activity supplying
 * the message strings. The tests check exit codes, the message log, the finished flag and counter,
 * and the records written. Every exec writes t.TYPE and reuses the same converter, so t_F.rt2 is
 * overwritten and records() reads the latest run. The tests cover thinning by the four limits, the
 * lines each reader skips, and the code and message each failure ends with.
 */
package com.zaltavex.gpx2rt2;

import static com.zaltavex.gpx2rt2.MainActivityTest.gpx;
import static com.zaltavex.gpx2rt2.MainActivityTest.nmea;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The converter run without a screen, and the rules the conversion rests on. */
@RunWith(RobolectricTestRunner.class)
public class ToRt2ConverterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private MainActivity activity;
    private ToRt2Converter conv;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        conv = new ToRt2Converter(activity, null, true);
    }

    private int exec(String type, String content, int min, int max, int ort, int degrees) throws IOException {
        File input = new File(tmp.getRoot(), "t." + type);
        Files.write(input.toPath(), content.getBytes(StandardCharsets.US_ASCII));
        // After the type come the limits in the order the settings name them: MinMeters,
        // MaxMeters, MaxOrtMeters and MaxDegrees. The exit code is returned.
        return conv.Exec(input.getPath(), tmp.getRoot().getPath(), type, min, max, ort, degrees);
    }

    /** The records of the forward route, headers left out. */
    private List<String> records() throws IOException {
        List<String> lines = MainActivityTest.lines(new File(tmp.getRoot(), "t_F.rt2"));
        return lines.subList(3, lines.size());
    }

    private void assertLogged(int code, int message) {
        assertEquals(code, conv.GetExitVal());
        // The message is looked up through the activity, so the log must contain the resource
        // string itself.
        assertTrue(conv.sbMsgOutput.toString(), conv.sbMsgOutput.toString().contains(activity.getString(message)));
    }

    @Test
    public void convertsWithoutAScreen() throws IOException {
        assertEquals(0, exec("gpx", gpx(MainActivityTest.ZIGZAG), 5, 1000, 50, 5));
        // A run sets the finished flag and a positive counter, and ClearFinished resets both.
        assertTrue(conv.IsFinished());
        assertLogged(0, R.string.backward_route_file_ok);
        assertEquals(4, records().size());
        // The backward file holds three headers and the same four records.
        assertEquals(7, MainActivityTest.lines(new File(tmp.getRoot(), "t_B.rt2")).size());
        assertTrue(conv.GetStringCounter() > 0);

        conv.ClearFinished();
        assertFalse(conv.IsFinished());
        assertEquals(0, conv.GetStringCounter());
    }

    @Test
    public void thinsByTheLimitsAndKeepsFirstAndLast() throws IOException {
        // a zigzag of legs about 1.6 m long on the equator, with turns of 90 degrees
        String zigzag = gpx(0, 0, 0.00001, 0.00001, 0, 0.00002, 0.00001, 0.00003, 0, 0.00004);
        exec("gpx", zigzag, 0, 1000, 50, 5);
        // With no minimum length all five points stay, the last being RW000005 at 0.00004
        // longitude.
        assertEquals(5, records().size());
        assertEquals("W,RW000005,  0.000000,   0.000040,0\r\n", records().get(4));
        // 0.00001 degrees is about 1.1 m on each axis, so each leg is about 1.6 m, under a 5 m
        // minimum. Only the ends remain, renumbered 1 and 2.
        exec("gpx", zigzag, 5, 1000, 50, 5);
        assertEquals(List.of("W,RW000001,  0.000000,   0.000000,0\r\n", "W,RW000002,  0.000000,   0.000040,0\r\n"),
                records());
        // A turn limit of 180 keeps only the ends too, even with no minimum length.
        exec("gpx", zigzag, 0, 1000, 50, 180);
        assertEquals(2, records().size());

        // a straight line with legs of about 1112 m
        String straight = gpx(0, 0, 0, 0.01, 0, 0.02, 0, 0.03);
        // 0.01 degrees of longitude on the equator is about 1112 m. Each leg exceeds a 1000 m
        // maximum, so every point stays; with a 3000 m maximum the middle points go.
        exec("gpx", straight, 5, 1000, 50, 5);
        assertEquals(4, records().size());
        exec("gpx", straight, 5, 3000, 50, 5);
        assertEquals(2, records().size());

        // a gentle bend: the third point lies about 11 m off the first leg's heading
        String bend = gpx(0, 0, 0, 0.005, 0.0001, 0.01, 0.0002, 0.015);
        // A 10 m off-line limit keeps the point about 11 m off the heading. A 50 m limit drops
        // every middle point.
        exec("gpx", bend, 5, 2000, 10, 5);
        assertEquals("W,RW000002,  0.000100,   0.010000,0\r\n", records().get(1));
        exec("gpx", bend, 5, 2000, 50, 5);
        assertEquals(2, records().size());
    }

    @Test
    public void readersSkipWhatIsNotAPoint() throws IOException {
        // Limits of 0 keep every point read, so only the reader decides. The sentence with
        // checksum *00, the status V sentence and the GGA sentence are skipped, leaving 1, 5 and
        // 6.
        exec("nmea", nmea("GPRMC,1,A,0100.000,N,00100.000,E,,,,,")
                + nmea("GPRMC,3,A,0200.000,N,00200.000,E,,,,,").replaceFirst("\\*..", "*00")
                + nmea("GPRMC,4,V,0300.000,N,00300.000,E,,,,,")
                + nmea("GPGGA,5,0400.000,N,00400.000,E,1,08,0.9,545.4,M,46.9,M,,")
                + nmea("GPRMC,6,A,0500.000,N,00500.000,E,,,,,")
                + nmea("GPRMC,7,A,0600.000,N,00600.000,E,,,,,"), 0, 0, 0, 0);
        assertEquals(List.of("W,RW000001,  1.000000,   1.000000,0\r\n", "W,RW000002,  5.000000,   5.000000,0\r\n",
                "W,RW000003,  6.000000,   6.000000,0\r\n"), records());

        // Waypoints and route points are not read, so only the track points 1, 2 and 3 become
        // records. The XML declaration is removed so the track document can nest inside the outer
        // gpx element.
        exec("gpx", "<gpx><wpt lat=\"9\" lon=\"9\"></wpt><rte><rtept lat=\"8\" lon=\"8\"></rtept></rte>"
                + gpx(1, 1, 2, 2, 3, 3).replace("<?xml version=\"1.0\"?>", "") + "</gpx>", 0, 0, 0, 0);
        assertEquals(List.of("W,RW000001,  1.000000,   1.000000,0\r\n", "W,RW000002,  2.000000,   2.000000,0\r\n",
                "W,RW000003,  3.000000,   3.000000,0\r\n"), records());
    }

    @Test
    public void errorsEndWithTheirCodeAndMessage() throws IOException {
        // The output folder does not exist. Code 2 comes even though the input is missing too, so
        // the folder is checked first.
        conv.Exec(new File(tmp.getRoot(), "t.gpx").getPath(), new File(tmp.getRoot(), "none").getPath(), "gpx", 5, 1000, 50, 5);
        assertLogged(2, R.string.output_dir_open_error);
        conv.Exec(new File(tmp.getRoot(), "none.gpx").getPath(), tmp.getRoot().getPath(), "gpx", 5, 1000, 50, 5);
        assertLogged(1, R.string.input_file_open_error);

        // A waypoint header in a plt file is rejected with code 1.
        exec("plt", "OziExplorer Waypoint File Version 1.1\r\nWGS 84\r\n", 5, 1000, 50, 5);
        assertLogged(1, R.string.incorrect_file_format);
        // A wrong mps signature gives the same message, but with code 2.
        exec("mps", "MsRcX\0\3\0\0\0T", 5, 1000, 50, 5);
        assertLogged(2, R.string.incorrect_file_format);
        // Two points end with code 5 and leave no forward route file.
        exec("gpx", gpx(0, 0, 1, 1), 5, 1000, 50, 5);
        assertLogged(5, R.string.too_short_input_file);
        assertFalse(new File(tmp.getRoot(), "t_F.rt2").exists());
    }
}
