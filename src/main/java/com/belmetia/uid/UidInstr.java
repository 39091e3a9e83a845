/*
 * Runs as an instrumentation whose onCreate calls start, so onStart runs loop on the
 * instrumentation thread until a quit file appears, then finishes with a result bundle. loop
 * announces readiness, then polls every 15 ms and turns each new request id into an XML dump of
 * the active window's accessibility tree. dumpTree builds that XML through the recursive node
 * method and the escaping attr helper, and loop publishes it by renaming a temp file.
 * writeTextAtomic, readText and copy handle the small marker files shared with the client.
 */
package com.belmetia.uid;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Instrumentation;
import android.app.UiAutomation;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.accessibility.AccessibilityNodeInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * BelmeTia UID dispatcher instrumentation.
 *
 * Serves accessibility hierarchy dumps through a file-based request/response
 * queue in the app-private "uid" directory under the app's files directory.
 * A request id written to "req" produces "out_&lt;id&gt;.xml" (or "err_&lt;id&gt;.txt")
 * and is acknowledged in "done"; creating "quit" ends the loop.
 */
public class UidInstr extends Instrumentation {

    /**
     * After this, the directory is read, write and execute for its owner only, because every
     * permission is cleared for all users before being granted back to the owner. The result of
     * mkdirs is not checked.
     */
    private File queueDir() {
        File d = new File(getContext().getFilesDir(), "uid");
        if (!d.exists()) {
            d.mkdirs();
        }
        d.setReadable(false, false);
        d.setWritable(false, false);
        d.setExecutable(false, false);
        d.setReadable(true, true);
        d.setWritable(true, true);
        d.setExecutable(true, true);
        return d;
    }

    @Override
    public void onCreate(Bundle arguments) {
        super.onCreate(arguments);
        start();
    }

    @Override
    public void onStart() {
        // Result code 0 means the loop ended through the quit file. Code 1 carries the throwable's
        // text, which includes a read failure or an interrupted sleep propagated out of loop.
        Bundle result = new Bundle();
        try {
            loop();
            result.putString("belmetia", "done");
            finish(0, result);
        } catch (Throwable t) {
            result.putString("belmetia", "error: " + t);
            finish(1, result);
        }
    }

    private void loop() throws Exception {
        File dir = queueDir();
        File reqF = new File(dir, "req");
        File doneF = new File(dir, "done");
        File quitF = new File(dir, "quit");
        File readyF = new File(dir, "ready");

        final UiAutomation ui = getUiAutomation();
        // Any failure here is ignored, so dumps still run but may lack resource-id attributes.
        try {
            AccessibilityServiceInfo info = ui.getServiceInfo();
            if (info != null) {
                // Needed so getViewIdResourceName() returns resource ids.
                info.flags |= AccessibilityServiceInfo.FLAG_REPORT_VIEW_IDS;
                ui.setServiceInfo(info);
            }
        } catch (Throwable ignored) {
        }

        // Stale markers from an earlier run are removed before ready is written, since a leftover
        // quit would end the loop at once. The ready content is "1:" followed by this process's
        // pid.
        doneF.delete();
        quitF.delete();
        writeTextAtomic(readyF, "1:" + android.os.Process.myPid());

        // lastReq keeps an id that stays in req from being dumped again on every poll, so a client
        // must write a different id for each new dump. Empty ids are always skipped.
        String lastReq = "";
        while (!quitF.exists()) {
            if (reqF.exists()) {
                String req = "";
                try {
                    // If req disappears between the exists check and the read, req stays empty and
                    // this poll does nothing. Other read errors leave loop and end the run.
                    req = readText(reqF).trim();
                } catch (FileNotFoundException ignored) {
                }
                if (req.length() > 0 && !req.equals(lastReq)) {
                    final File out = new File(dir, "out_" + req + ".xml");
                    final File tmp = new File(dir, "out_" + req + ".tmp");
                    final File err = new File(dir, "err_" + req + ".txt");
                    // Canonical paths reject ids that resolve outside dir. For example,
                    // "a/../../b" gives dir/out_a/../../b.xml, which lands in dir's parent. A
                    // rejected id still becomes lastReq but gets neither an output nor an error
                    // file.
                    if (isInside(dir, out) && isInside(dir, tmp) && isInside(dir, err)) {
                        try {
                            // Writing to tmp first means out_<id>.xml appears only once complete.
                            // done is written last, so seeing the id in done implies the output
                            // already exists.
                            dumpTree(ui, tmp);
                            if (out.exists()) {
                                out.delete();
                            }
                            if (!tmp.renameTo(out)) {
                                copy(tmp, out);
                                tmp.delete();
                            }
                            writeTextAtomic(doneF, req);
                        } catch (Throwable t) {
                            // The id is still recorded in lastReq below, so a failed request is
                            // not retried unless a different id comes first.
                            tmp.delete();
                            writeTextAtomic(err, String.valueOf(t));
                        }
                    }
                    lastReq = req;
                }
            }
            Thread.sleep(15);
        }

        // quit itself is left in place here. The next run deletes it before writing ready.
        readyF.delete();
        doneF.delete();
        reqF.delete();
    }

    private void dumpTree(UiAutomation ui, File out) throws Exception {
        // Capacity starts at 64 KiB. rotation is always written as 0. With no active root, the
        // result is an empty hierarchy element.
        final StringBuilder buffer = new StringBuilder(1 << 16);
        buffer.append("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>");
        buffer.append("<hierarchy rotation=\"0\">");

        AccessibilityNodeInfo root = null;
        try {
            root = ui.getRootInActiveWindow();
        } catch (Throwable ignored) {
        }
        if (root != null) {
            node(buffer, root, 0, 0);
            try {
                root.recycle();
            } catch (Throwable ignored) {
            }
        }
        buffer.append("</hierarchy>");

        OutputStream os = new FileOutputStream(out);
        try {
            os.write(buffer.toString().getBytes("UTF-8"));
            os.flush();
        } finally {
            os.close();
        }
    }

    private void node(StringBuilder out, AccessibilityNodeInfo n, int index, int depth) {
        // The root has depth 0, so 65 levels at most are written, and deeper subtrees are dropped
        // without any marker.
        if (n == null || depth > 64) {
            return;
        }

        String text = textOf(n.getText());
        String desc = textOf(n.getContentDescription());
        String resourceId = textOf(n.getViewIdResourceName());
        String klass = textOf(n.getClassName());
        String packageName = textOf(n.getPackageName());

        // If getBoundsInScreen throws, rect stays all zero and the bounds attribute reads
        // "[0,0][0,0]". A normal full-screen node might read "[0,0][1080,2400]".
        Rect rect = new Rect();
        try {
            n.getBoundsInScreen(rect);
        } catch (Throwable ignored) {
        }

        out.append("<node index=\"").append(index).append("\"");
        attr(out, "text", text);
        attr(out, "resource-id", resourceId);
        attr(out, "class", klass);
        attr(out, "package", packageName);
        attr(out, "content-desc", desc);
        // attr omits empty values, so hint never appears and neither does any empty text, id or
        // description. The boolean attributes always appear.
        attr(out, "hint", "");
        attr(out, "clickable", n.isClickable() ? "true" : "false");
        attr(out, "enabled", n.isEnabled() ? "true" : "false");
        attr(out, "scrollable", n.isScrollable() ? "true" : "false");
        attr(out, "checked", n.isChecked() ? "true" : "false");
        attr(out, "bounds", "[" + rect.left + "," + rect.top + "]["
                + rect.right + "," + rect.bottom + "]");

        int children = 0;
        try {
            children = n.getChildCount();
        } catch (Throwable ignored) {
        }
        // A failing getChildCount is treated as zero, so such a node is written as a self-closed
        // leaf.
        if (children <= 0) {
            out.append(" />");
            return;
        }
        out.append(">");

        for (int i = 0; i < children; i++) {
            AccessibilityNodeInfo child = null;
            try {
                child = n.getChild(i);
            } catch (Throwable ignored) {
            }
            if (child != null) {
                // index is the child's position i, so a child that getChild returns as null leaves
                // a gap in its siblings' indices. Each child is recycled only after its whole
                // subtree is written.
                node(out, child, i, depth + 1);
                try {
                    child.recycle();
                } catch (Throwable ignored) {
                }
            }
        }
        out.append("</node>");
    }

    private static boolean isInside(File dir, File f) {
        try {
            // The trailing separator stops a sibling such as ".../uid2/x" from matching ".../uid".
            // Any error counts as outside.
            String base = dir.getCanonicalPath() + File.separator;
            return f.getCanonicalPath().startsWith(base);
        } catch (Throwable t) {
            return false;
        }
    }

    private static String textOf(CharSequence value) {
        return value == null ? "" : value.toString();
    }

    private static void attr(StringBuilder out, String name, String value) {
        if (value == null || value.length() == 0) {
            return;
        }
        out.append(' ').append(name).append("=\"");
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&':
                    out.append("&amp;");
                    break;
                case '<':
                    out.append("&lt;");
                    break;
                case '>':
                    out.append("&gt;");
                    break;
                case '"':
                    out.append("&quot;");
                    break;
                case '\'':
                    out.append("&apos;");
                    break;
                case '\n':
                    out.append("&#10;");
                    break;
                default:
                    // Control characters other than newline are dropped, tab and carriage return
                    // included. For example, "a<b\tc" becomes "a&lt;bc".
                    if (c >= 32) {
                        out.append(c);
                    }
            }
        }
        out.append('"');
    }

    private static String readText(File f) throws Exception {
        final FileInputStream in = new FileInputStream(f);
        try {
            // Reads up to the length reported at open time and returns only the bytes actually
            // read if the stream ends early. Bytes added after that are not read.
            final int n = (int) f.length();
            final byte[] b = new byte[n];
            int off = 0;
            while (off < n) {
                int read = in.read(b, off, n - off);
                if (read <= 0) {
                    break;
                }
                off += read;
            }
            return new String(b, 0, off, "UTF-8");
        } finally {
            in.close();
        }
    }

    private static void writeTextAtomic(File f, String s) throws Exception {
        // The temp name is the target path plus ".t". When the rename fails, it falls back to
        // copying the content and deleting the temp file.
        File tmp = new File(f.getAbsolutePath() + ".t");
        OutputStream os = new FileOutputStream(tmp);
        try {
            os.write(s.getBytes("UTF-8"));
            os.flush();
        } finally {
            os.close();
        }
        if (f.exists()) {
            f.delete();
        }
        if (!tmp.renameTo(f)) {
            copy(tmp, f);
            tmp.delete();
        }
        f.setReadable(true, true);
        f.setWritable(true, true);
    }

    private static void copy(File src, File dst) throws Exception {
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);
        try {
            byte[] b = new byte[8192];
            int n;
            // Stops when read returns -1 at end of stream. The buffer is 8 KiB per chunk.
            while ((n = in.read(b)) > 0) {
                out.write(b, 0, n);
            }
            out.flush();
        } finally {
            in.close();
            out.close();
        }
    }
}
