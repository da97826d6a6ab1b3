/*
 * Writes every LogHelper message to a text file for as long as the service lives. onCreate opens a
 * file under LogText/<package name> in external storage, named after the start time. It then
 * installs a printer that stamps each message and queues its write on a single-thread executor, so
 * lines are written off the caller's thread in call order. onDestroy flushes and closes the
 * writer.
 */
package com.zendaza.utang.service;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;

import com.telvitia.state.LogHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 将log信息写入文本文件的服务。
 * 日志存放于外部存储根目录下的LogText文件夹下，日志文件以服务启动的时间命名
 */
public class LogTextService extends Service {
    private final ArrayList<String> contents = new ArrayList<>();
    private ExecutorService executor;
    private BufferedWriter writer;

    private void startLogging() throws IOException {
        // Gives file names made only of digits and underscores, so each start of the service opens
        // a new file.
        final SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.getDefault());
        final SimpleDateFormat recordFormat = new SimpleDateFormat("MM-dd HH_mm_ss", Locale.getDefault());
        final String path = Environment.getExternalStorageDirectory()
                .getAbsolutePath() + File.separator + "LogText" +
                File.separator + getPackageName() + File.separator
                + fileNameFormat.format(new Date(System.currentTimeMillis())) + ".txt";

        final File file = new File(path);
        // Creates LogText and the package folder if they are missing; the boolean result is not
        // checked.
        file.getParentFile().mkdirs();
        file.createNewFile();
        writer = new BufferedWriter(new FileWriter(file));

        LogHelper.setPrinter(new LogHelper.LogPrinter() {
            @Override
            public void print(String msg, String str) {
                // Each line has the form "<MM-dd HH_mm_ss>>>>><msg>>>>><str>".
                final String finallyString = recordFormat.format(new Date(System.currentTimeMillis())) +
                        ">>>>" + msg + ">>>>" + str;

                // The executor field is read when print runs, so it must be set before
                // startLogging, as onCreate does.
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            writer.write(finallyString + "\n");
                            // Flushing after each line puts it in the file at once, even if
                            // onDestroy never runs.
                            writer.flush();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // One worker thread keeps the lines in the order print was called.
        executor = Executors.newSingleThreadExecutor();
        try {
            // If the file cannot be created or opened, the exception leaves before setPrinter, so
            // no printer is installed and writer stays null.
            startLogging();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // writer is null when startLogging failed before opening the file.
        if (writer != null) {
            try {
                writer.flush();
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
