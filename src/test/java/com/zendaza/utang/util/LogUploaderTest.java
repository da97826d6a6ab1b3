/*
 * Robolectric tests of LogUploader against the fake server of a fresh AppProcess. uploadLogs sends
 * the log files kept under external storage, while uploadFile sends one file and reports true or
 * false to a callback. The server records each upload under its MD5 together with its name, so the
 * tests match files by hash. Two tests make the server answer upload_file.php with an empty path
 * and check that the upload counts as failed: through the callback as false, and for uploadLogs as
 * the failure toast with its dialog closed.
 */
package com.zendaza.utang.util;

import static com.zendaza.utang.AppProcess.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Environment;

import com.d.a.a.a.sensordb.DatabaseHelper;
import com.lorrorix.framework.util.Md5Helper;
import com.zendaza.utang.AppProcess;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class LogUploaderTest {
    private AppProcess process;
    private Activity activity;
    /**
     * Results of uploadFile's callback, kept in a thread-safe list because await polls it while
     * the upload reports.
     */
    private final List<Boolean> results = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        process = new AppProcess(0);
        shadowOf(process.app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        process.end();
    }

    @Test
    public void uploadsLogsAndDatabaseWithTheirMd5() throws Exception {
        // The folder uploadLogs reads from: LogText plus the package name, under external storage.
        File logDir = new File(Environment.getExternalStorageDirectory(), "LogText/" + activity.getPackageName());
        logDir.mkdirs();
        File log = new File(logDir, "2026_12_15.txt");
        Files.write(log.toPath(), "connect 10101\n".getBytes("UTF-8"));
        new LogUploader(activity).uploadLogs();
        // The server keys uploads by MD5, so waiting on the file's hash confirms this exact
        // content arrived; the name recorded with it must be the file's own.
        await(() -> process.server.uploadedFiles.containsKey(Md5Helper.hashFile(log)));
        assertEquals(log.getName(), process.server.uploadedNames.get(Md5Helper.hashFile(log)));

        // Opening and closing a writable database makes sure ucom.db exists on disk before it is
        // sent.
        new DatabaseHelper(activity).getWritableDatabase().close();
        File db = activity.getDatabasePath("ucom.db");
        new LogUploader(activity).uploadFile(db, 0, false, results::add);
        await(() -> !results.isEmpty());
        assertEquals(true, results.get(0));
        // The server must hold the database file byte for byte as it lies on disk.
        assertArrayEquals(Files.readAllBytes(db.toPath()), process.server.uploadedFiles.get(Md5Helper.hashFile(db)));
    }

    @Test
    public void uploadWithoutStoredPathFails() throws Exception {
        // A reply with an empty path is what makes the upload count as failed in these tests.
        process.server.on("upload_file.php", "", (params, reply) -> reply.put("path", ""));
        File log = new File(activity.getCacheDir(), "log.txt");
        Files.write(log.toPath(), "x".getBytes("UTF-8"));
        new LogUploader(activity).uploadFile(log, 1, true, results::add);
        await(() -> !results.isEmpty());
        assertEquals(false, results.get(0));
    }

    /** Slip: a log the server does not store was sent again and again, under a dialog that stayed. */
    @Test
    public void logUploadThatFailsEndsAndSaysSo() throws Exception {
        process.server.on("upload_file.php", "", (params, reply) -> reply.put("path", ""));
        File logDir = new File(Environment.getExternalStorageDirectory(), "LogText/" + activity.getPackageName());
        logDir.mkdirs();
        Files.write(new File(logDir, "2026_12_15.txt").toPath(), "connect 10101\n".getBytes("UTF-8"));
        new LogUploader(activity).uploadLogs();
        // uploadLogs has no callback, so the test waits on the failure toast; the dialog shown
        // during the upload must be closed by then.
        await(() -> "上传失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
