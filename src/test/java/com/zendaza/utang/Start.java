/*
 * Runs the app as a command-line host. start builds an AppProcess, creates the services the app
 * asked for, optionally signs in, opens one screen, applies the taps and prints where it ended.
 * open builds an activity and idles the looper, and follow keeps opening whatever the current
 * screen starts until nothing is left. printTexts walks the final view tree. All system properties
 * are read inside start, and the process is ended only if every step succeeds.
 */
package com.zendaza.utang;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.zendaza.utang.activity.LoginActivity;
import com.zendaza.xuetang.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

import standin.AccountActions;


/**
 * The app's start under Robolectric, its host here (see README): the real AppContext from the
 * manifest, the API server and sensor stand-ins, the launcher AppStart or the screen named by
 * -Dscreen (with -Dextras name=value,...), after a sign-in on an earlier start with -Dsignin
 * (account:password, an account the server holds), the taps named by -Dtap (view id names, or
 * list id:position, in order), then the class of the screen that is showing and its visible texts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class Start {

    @Test
    public void start() throws Exception {
        // a sensor in range that has been monitoring for a day
        AppProcess process = new AppProcess(24 * 60 * 60 * 1000L);
        AppContext app = process.app;
        startServices(app);

        // Only the part before the first colon is the account, so a password may contain colons; a
        // value with no colon fails on account[1].
        String signin = System.getProperty("signin", "");
        if (!signin.isEmpty()) {
            String[] account = signin.split(":", 2);
            AccountActions.of(process.server).addAccount(account[0], account[1]);
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            ((EditText) login.findViewById(R.id.et_index_user)).setText(account[0]);
            ((EditText) login.findViewById(R.id.et_index_password)).setText(account[1]);
            login.findViewById(R.id.btn_index_go).performClick();
            AppProcess.await(login::isFinishing);
            // Drains the screens the sign-in started, so that follow does not open them after the
            // screen chosen below.
            while (shadowOf(app).getNextStartedActivity() != null) {
                // that start's screens are gone
            }
        }

        // screen must be a full class name; without it the launcher AppStart opens.
        Intent intent = new Intent(app, Class.forName(System.getProperty("screen", "com.zendaza.utang.activity.AppStart")));
        String extras = System.getProperty("extras", "");
        for (String extra : extras.isEmpty() ? new String[0] : extras.split(",")) {
            String[] pair = extra.split("=", 2);
            // A value of digits with an optional minus goes in as an int, so id=3 gives 3 and
            // id=a3 gives "a3". A number beyond the int range throws, and an entry with no "="
            // fails on pair[1].
            if (pair[1].matches("-?\\d+")) {
                intent.putExtra(pair[0], Integer.parseInt(pair[1]));
            } else {
                intent.putExtra(pair[0], pair[1]);
            }
        }
        Activity activity = follow(app, open(intent));
        String taps = System.getProperty("tap", "");
        for (String tap : taps.isEmpty() ? new String[0] : taps.split(",")) {
            // A list tap is written id:position; for a plain view only the id part is used.
            String[] idAndRow = tap.split(":");
            View view = activity.findViewById(activity.getResources().getIdentifier(idAndRow[0], "id", activity.getPackageName()));
            if (view instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view;
                int row = Integer.parseInt(idAndRow[1]);
                // Position and id are both the row, and the clicked view is the row-th child
                // currently laid out, so row counts laid-out children.
                list.performItemClick(list.getChildAt(row), row, row);
            } else {
                view.performClick();
            }
            // Two seconds of looper time let the tap's work, and any screen it starts, run before
            // follow picks them up.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            activity = follow(app, activity);
        }
        System.out.println("Screen: " + activity.getClass().getName());
        printTexts(activity.getWindow().getDecorView());
        process.end();
    }

    /** A screen that routes on opens the next one, as the system would. */
    private static Activity follow(AppContext app, Activity activity) throws ClassNotFoundException {
        // Opening a screen idles the looper, which may start yet another one; the loop runs until
        // nothing is queued and returns the last screen opened.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (next.getComponent() == null) {
                // An implicit intent has no activity to build here, so it is printed and the
                // current screen stays.
                System.out.println("Sent to the system: " + next);
            } else {
                activity = open(next);
            }
        }
        return activity;
    }

    @SuppressWarnings("unchecked")
    private static Activity open(Intent intent) throws ClassNotFoundException {
        // The intent must name a component; follow sends component-less intents elsewhere.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup takes the activity through create, start, resume and becoming visible.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return activity;
    }

    /** Creates the services the app started, as the system would. */
    @SuppressWarnings("unchecked")
    private static void startServices(AppContext app) throws ClassNotFoundException {
        // A service that starts another one during create is picked up by the same loop.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
        }
    }

    private static void printTexts(View view) {
        // Only text views that are shown and non-empty are printed, and buttons and edit fields
        // count since they are TextViews; children follow their parent depth-first.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
