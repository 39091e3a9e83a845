/*
 * Drives UidInstr through its file protocol inside Robolectric, playing both the host and the
 * client. start() builds a visible activity window and calls the hidden Instrumentation.init the
 * way the host does. It then calls onCreate and blocks until the "ready" file appears. Each
 * request writes an id to "req", waits until "done" holds that id, then reads out_<id>.xml. A
 * "quit" file ends the loop, and finish() records the outcome in HostedUidInstr. The @After hook
 * writes "quit" itself if a test left the instrumentation running.
 */
package com.belmetia.uid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.IInstrumentationWatcher;
import android.app.IUiAutomationConnection;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Plays both sides of a device: the host that starts UidInstr the way ActivityThread
 * does for `am instrument`, and the client that talks to it through the uid folder.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class UidInstrTest {

    /** UidInstr as the host runs it; finish() is where the host takes the result. */
    static class HostedUidInstr extends UidInstr {
        final CountDownLatch finished = new CountDownLatch(1);
        /**
         * Stays -1 until finish() runs, so reading 0 later proves finish() was called with 0.
         */
        int resultCode = -1;
        Bundle results;

        @Override
        public void finish(int resultCode, Bundle results) {
            this.resultCode = resultCode;
            this.results = results;
            finished.countDown();
        }
    }

    /**
     * In INSTRUMENTATION_TEST looper mode the main looper runs on its own thread, so runOnMainSync
     * can block the test thread until each lambda has run there.
     */
    private final Instrumentation main =
            ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The folder both sides share; every protocol file (ready, req, done, quit, out_*, err_*)
     * lives in it.
     */
    private final File dir = new File(app.getFilesDir(), "uid");
    private HostedUidInstr instr;
    private TextView label;
    private View decor;

    /** Shows a window, then starts the instrumentation on it. */
    private void start() throws InterruptedException {
        main.runOnMainSync(() -> {
            ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
            Activity activity = controller.get();
            LinearLayout layout = new LinearLayout(activity);
            label = new TextView(activity);
            label.setId(android.R.id.text1);
            // The ampersand, quotes and angle bracket check that the dump escapes the text
            // attribute.
            label.setText("Tom & \"Jerry\" <3");
            label.setContentDescription("greeting");
            layout.addView(label);
            layout.addView(new Button(activity));
            activity.setContentView(layout);
            controller.start().resume().visible();
            decor = activity.getWindow().getDecorView();
        });
        // Lets the resume and visible messages drain before the view root is used.
        main.waitForIdleSync();
        main.runOnMainSync(() -> {
            decor.getViewRootImpl().dispatchAppVisibility(true);

            instr = new HostedUidInstr();
            // init is hidden, so it is called by reflection with the arguments ActivityThread
            // passes, except that the watcher and UI automation connection are null.
            ReflectionHelpers.callInstanceMethod(Instrumentation.class, instr, "init",
                    ClassParameter.from(ActivityThread.class, RuntimeEnvironment.getActivityThread()),
                    ClassParameter.from(Context.class, app),
                    ClassParameter.from(Context.class, app),
                    ClassParameter.from(ComponentName.class, new ComponentName(app, UidInstr.class)),
                    ClassParameter.from(IInstrumentationWatcher.class, null),
                    ClassParameter.from(IUiAutomationConnection.class, null));
            instr.onCreate(new Bundle());
        });
        // A null content accepts any content; the test only needs the file to exist.
        await(new File(dir, "ready"), null);
    }

    @After
    public void quit() throws Exception {
        // Quits only if finish() has not run yet, so the serving loop does not outlive the test
        // and touch the next test's folder.
        if (instr != null && instr.finished.getCount() > 0) {
            new File(dir, "quit").createNewFile();
            instr.finished.await(10, TimeUnit.SECONDS);
        }
    }

    /**
     * Polls every 10 ms for up to 10 seconds and fails with the file name and the expected
     * content. If content is given, it must match the whole file exactly.
     */
    private static void await(File f, String content) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!(f.exists() && (content == null || content.equals(read(f))))) {
            assertTrue("waited for " + f.getName() + " " + content, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /**
     * Returns null on any failure, such as a missing file, so a caller keeps polling instead of
     * throwing.
     */
    private static String read(File f) {
        try {
            return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /** Writes an id to "req" as a client does, and waits until it is served. */
    private String request(String id) throws Exception {
        write(new File(dir, "req"), id);
        // "done" names the last id served, so waiting for this exact id skips any earlier "done".
        await(new File(dir, "done"), id);
        return read(new File(dir, "out_" + id + ".xml"));
    }

    private static void write(File f, String s) throws Exception {
        Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void startClearsStaleFilesAndSignalsReady() throws Exception {
        dir.mkdirs();
        write(new File(dir, "done"), "old");
        write(new File(dir, "quit"), "");
        start();
        // "ready" is expected to hold "1:" followed by this process's pid.
        assertEquals("1:" + android.os.Process.myPid(), read(new File(dir, "ready")));
        assertFalse(new File(dir, "done").exists());
        assertFalse(new File(dir, "quit").exists());
        assertEquals(PosixFilePermissions.fromString("rwx------"), Files.getPosixFilePermissions(dir.toPath()));
    }

    @Test
    public void dumpsActiveWindowOnEachNewRequest() throws Exception {
        start();
        String xml = request("1");
        assertTrue(xml, xml.startsWith("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><hierarchy rotation=\"0\"><node index=\"0\""));
        assertTrue(xml, xml.contains(" text=\"Tom &amp; &quot;Jerry&quot; &lt;3\" resource-id=\"android:id/text1\""
                + " class=\"android.widget.TextView\" package=\"" + app.getPackageName() + "\" content-desc=\"greeting\""
                + " clickable=\"false\" enabled=\"true\" scrollable=\"false\" checked=\"false\" bounds=\"["));
        assertTrue(xml, xml.contains(" class=\"android.widget.Button\" package=\"" + app.getPackageName() + "\" clickable=\"true\""));
        assertTrue(xml, xml.endsWith("</node></hierarchy>"));

        // Changing the text between requests shows that each new id triggers a fresh dump.
        main.runOnMainSync(() -> label.setText("changed"));
        assertTrue(request("2").contains(" text=\"changed\""));
    }

    @Test
    public void ignoresRepeatedBlankAndOutsideRequests() throws Exception {
        start();
        request("1");
        // out_1.xml is deleted and then id "1" is sent again; it must stay absent, because a
        // repeated id is expected to be ignored.
        new File(dir, "out_1.xml").delete();
        write(new File(dir, "req"), "1");
        Thread.sleep(100);
        write(new File(dir, "req"), " \n");
        Thread.sleep(100);
        // With out_a present, "a/../../x" would resolve dir/out_a/../../x.xml to x.xml in the
        // parent folder; the asserts below check nothing is written there.
        new File(dir, "out_a").mkdir();
        write(new File(dir, "req"), "a/../../x");
        Thread.sleep(100);
        // Serving id 3 proves that none of the ignored requests stopped the loop.
        assertTrue(request("3").contains("<node"));
        assertFalse(new File(dir, "out_1.xml").exists());
        assertFalse(new File(dir, "out_.xml").exists());
        assertFalse(new File(dir.getParentFile(), "x.xml").exists());
        assertFalse(new File(dir.getParentFile(), "x.txt").exists());
    }

    @Test
    public void reportsFailedDumpAndServesTheNext() throws Exception {
        start();
        // A directory at the temp path blocks the dump's output. The "keep" file makes it
        // non-empty, so deleting it fails and err_7.txt must report a FileNotFoundException.
        File tmp = new File(dir, "out_7.tmp");
        tmp.mkdir();
        new File(tmp, "keep").createNewFile();
        write(new File(dir, "req"), "7");
        await(new File(dir, "err_7.txt"), null);
        assertTrue(read(new File(dir, "err_7.txt")).contains("FileNotFoundException"));
        assertFalse(new File(dir, "out_7.xml").exists());
        assertTrue(request("8").contains("<node"));
    }

    @Test
    public void quitEndsLoopAndFinishes() throws Exception {
        start();
        request("1");
        new File(dir, "quit").createNewFile();
        assertTrue(instr.finished.await(10, TimeUnit.SECONDS));
        // Expects finish(0, …) with "belmetia" set to "done", and expects ready, done and req to
        // be removed.
        assertEquals(0, instr.resultCode);
        assertEquals("done", instr.results.getString("belmetia"));
        assertFalse(new File(dir, "ready").exists());
        assertFalse(new File(dir, "done").exists());
        assertFalse(new File(dir, "req").exists());
    }
}
