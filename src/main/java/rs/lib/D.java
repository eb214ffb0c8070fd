/*
 * Holds process-wide debug flags and screen values as public static fields, and writes log output
 * to the Android log under one tag. Every severe overload funnels into severe(String). That method
 * logs, may append to the in-memory log string, may throw, and otherwise dispatches a "severe"
 * event on a shared Signal that is created on first use.
 */
package rs.lib;

import android.util.Log;

import java.util.Date;
import java.util.Map;
import java.util.Set;

import rs.lib.event.Event;
import rs.lib.event.Signal;
import rs.lib.time.TimeUtil;
import rs.lib.util.RsUtil;

/**
 * Logging, debug constants, global application settings
 */
public class D {
    public static boolean debug;
    public static boolean beta;
    public static boolean expert;
    /**
     * When true, severe throws a RuntimeException carrying the message instead of notifying
     * listeners; the error is still logged first.
     */
    public static boolean throwOnSevere = false;
    public static boolean throwOnSevereStackTrace = false;

    public static final boolean BENCH_STARTUP_FINE = false;

    public static int SCREEN_WIDTH = -1;
    public static int SCREEN_HEIGHT = -1;
    public static int DPI = -1;
    public static boolean SCREEN_SHOOTING = false;
    public static boolean VIDEO_CAPTURE = false;
    public static float slowFactor = 1;
    public static float dragHoursPerInch = 2.5f;
    public static final int OFFSTAGE_GAP = 0;
    public static long threadRunningCount = 0;
    public static long threadTotalCount = 0;

    public static boolean BENCH_STARTUP = false;
    public static boolean LOG_TO_STRING = false;
    /**
     * Grows without bound while LOG_TO_STRING is true; p adds timestamped lines and severe adds
     * bare messages.
     */
    public static String log = "";


    //DEBUG BENCHMARKS

    public static boolean BENCH_ALL_TASKS_TIME = false;
    public static boolean BENCH_XML_PARSING = false;
    public static boolean BENCH_JSON_PARSING = false;


    //DEBUG TRACE

    public static boolean TRACE_DOWNLOAD_URLS = false;
    public static boolean TRACE_TEXTURE_MANAGEMENT = false;
    public static boolean TRACE_WEATHER_AUTO_UPDATE = false;
    public static boolean TRACE_WIDGET = false;


    //DEBUG HACKS

    public static boolean KEEP_BITMAPS_IN_MEMORY = false;
    public static boolean NO_WEATHER_AUTO_UPDATE = false;
    public static boolean AVOID_GL_CONTEXT_LOSS_WHEN_POSSIBLE = true;
    public static boolean HACK_BLOCK_GL_SURFACE_PAUSE_AND_RESUME_TO_AVOID_CONEXT_LOSS = true;

    private static Signal ourOnSevere;
    private static final String TAG = "YoPrint";

    public static void p(String s) {
        // Messages are cut into 4000-character pieces through recursion, each logged separately; a
        // 9000-character message becomes calls with 4000, 4000 and 1000 characters.
        if (s.length() > 4000) {
            Log.d(TAG, s.substring(0, 4000));
            p(s.substring(4000));
        } else {
            Log.d(TAG, s);
            if (LOG_TO_STRING) {
                Date d = new Date();
                // The time is the ISO-formatted date followed by the milliseconds within the
                // second, taken from getTime() % 1000.
                log += TimeUtil.formatIsoTime(d) + "." + (d.getTime() % 1000) + " " + s + "\n";
            }
        }
    }

    public static void severe(String s) {
        Log.e(TAG, " [SEVERE] " + s);
        if (LOG_TO_STRING) {
            log += s + "\n";
        }

        if (throwOnSevere) {
            throw new RuntimeException(s);
        }

        // Listeners receive the message text as the event target.
        Event e = new Event("severe");
        e.setTarget(s);
        getOnSevereSignal().dispatch(e);
    }

    public static void severe(Exception e) {
        severe(RsUtil.formatStackTrace(e));
    }

    public static void severe(String s, Exception e) {
        severe(s + "\n" + RsUtil.formatStackTrace(e));
    }

    public static void severeStackTrace() {
        severeStackTrace(null);
    }

    public static void severeStackTrace(String header) {
        if (throwOnSevereStackTrace) {
            throw new RuntimeException(header);
        }
        if (header != null) {
            severe(header);
        }
        // A fresh Exception captures the current call stack, so the trace shows where
        // severeStackTrace was called from.
        severe(RsUtil.formatStackTrace(new Exception()));
    }

    public static void crash(String s) {
        severe(s);
    }

    /**
     * Listeners added before the first severe call share this one Signal with the dispatch in
     * severe, because it is created on first use.
     */
    public static Signal getOnSevereSignal() {
        if (ourOnSevere == null) {
            ourOnSevere = new Signal();
        }
        return ourOnSevere;
    }

    public static String formatObject(Map<String, String> obj) {
        StringBuilder stringBuilder = new StringBuilder();
        Set<Map.Entry<String, String>> set = obj.entrySet();
        for (Map.Entry<String, String> e : set) {
            stringBuilder.append(e.getKey()).append(": ").append(e.getValue()).append("\n");
        }
        return stringBuilder.toString();
    }

    /**
     * @return Megabytes of memory currently allocated by the Java runtime, rounded down.
     */
    public static int getConsumedRamMb() {
        long t = Runtime.getRuntime().totalMemory();
        // 100 * t / 1048576 is long integer division, so the floor and the later division by 100
        // yield whole megabytes; t = 157286400 bytes gives 15000, then 150.
        return (int) (Math.floor(100 * t / (1024 * 1024)) / 100);
    }

}
