/*
 * Drives MainActivity the way the launcher starts it, feeding synthetic touch gestures to its
 * window and advancing the main looper's clock to reach timer ticks, control hiding and the
 * timer's end. Each test gets fresh fields from JUnit, and launch must run first because pause and
 * resume go through the controller it stores. The timer's end calls System.exit, which
 * idleUntilExit turns into a returned string so the test JVM keeps running. LockScreenPermission
 * is built from the intent MainActivity actually starts, so both screens are checked through their
 * real hand-off.
 */
package com.dorderia.apps.nightlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.admin.DeviceAdminInfo;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.security.Permission;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The jobs of ../shared/JOBS.md, each run from the launcher's start. */
@RunWith(RobolectricTestRunner.class)
public class NightLightTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
    private final ComponentName admin = new ComponentName(app, MyAdmin.class);
    /**
     * Null until launch runs; the pause and resume steps in later tests use it to drive the same
     * MainActivity through its lifecycle.
     */
    private ActivityController<MainActivity> controller;

    private MainActivity launch() {
        // Resolving the launch intent from the package, rather than naming the class, makes every
        // test fail if MainActivity stops being the launcher entry.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(MainActivity.class, intent);
        // setup() runs create, start, post-create, resume and makes the window visible, so the
        // views are laid out before any touch is sent.
        return controller.setup().get();
    }

    private void setAdminActive() {
        // After this the shadow DevicePolicyManager reports MyAdmin as active; call it before
        // launch where the state at start matters.
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(admin);
    }

    private static void touch(Activity activity, int action, int x, int y) {
        // All events share down and event time 0, so any elapsed time comes only from idle; obtain
        // draws from a pool, hence the recycle after dispatch.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
    }

    /** One gesture from the top edge, above the controls: moves of (dx, dy), then the lift. */
    private static void swipe(Activity activity, int moves, int dx, int dy) {
        // Starting at (160, 5) keeps the touch above the controls, so it reaches the gesture
        // handling rather than a clickable view.
        int x = 160, y = 5;
        touch(activity, MotionEvent.ACTION_DOWN, x, y);
        // This move at the down point reports zero displacement before the real moves begin.
        touch(activity, MotionEvent.ACTION_MOVE, x, y);
        for (int i = 0; i < moves; i++) {
            // x and y are updated before being passed, so each move reports the running position.
            // For swipe(activity, 2, 0, -15): down (160,5), move (160,5), moves (160,-10) and
            // (160,-25), then lift at (160,-25), 30 px upward.
            touch(activity, MotionEvent.ACTION_MOVE, x += dx, y += dy);
        }
        touch(activity, MotionEvent.ACTION_UP, x, y);
    }

    private static void tap(Activity activity) {
        // With zero moves the gesture is down, one move at the same point and up: a touch with no
        // displacement.
        swipe(activity, 0, 0, 0);
    }

    private static void idle(long millis) {
        // idleFor advances the paused main looper's clock and runs every task due by then,
        // including delayed posts such as timer ticks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the clock for millis; returns how System.exit was called, or null if it was not. */
    @SuppressWarnings("removal")
    private static String idleUntilExit(long millis) {
        // checkPermission allows everything, including restoring the old manager in finally;
        // checkExit throws, so System.exit(0) inside a looper task unwinds out of idle as "exit
        // 0".
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission permission) {}
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            idle(millis);
            return null;
        } catch (SecurityException e) {
            return e.getMessage();
        } finally {
            // Restoring the previous manager lets later tests and the runner exit normally.
            System.setSecurityManager(previous);
        }
    }

    private static TextView text(Activity activity, int id) {
        return activity.findViewById(id);
    }

    private static String shown(Activity activity, int id) {
        return text(activity, id).getText().toString();
    }

    /** The countdown's hh:mm:ss in seconds. */
    private static int seconds(Activity activity) {
        // Needs exactly hh:mm:ss; "01:02:05" gives 3600 + 120 + 5 = 3725. The continuous-run text
        // fails to parse.
        String[] parts = shown(activity, R.id.Sayac).split(":");
        return Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60 + Integer.parseInt(parts[2]);
    }

    private static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    private void assertMode(MainActivity activity, float brightness, int enabledStatus) {
        // Delta 0 demands an exact float match, which holds for literal values such as 0.5f.
        assertEquals(brightness, activity.getWindow().getAttributes().screenBrightness, 0f);
        for (int status : new int[] {R.id.tvEcoS, R.id.tvNorS, R.id.tvShiS}) {
            // Exactly one of the three status views shows the enabled text; the other two show the
            // disabled one.
            int expected = status == enabledStatus ? R.string.mode_enable : R.string.mode_disable;
            assertEquals(app.getString(expected), shown(activity, status));
        }
    }

    /** Background, status bar, progress and text colours for the level and the text colour index. */
    private static void assertColours(MainActivity activity, int level, int textIndex) {
        // Indexed 0 to 32 by level: background, status bar and progress follow the level, while
        // the four texts use colours[textIndex], so level 15 is checked with text index 32.
        int[] colours = activity.getResources().getIntArray(R.array.renkler);
        assertEquals(colours[level], ((ColorDrawable) activity.findViewById(R.id.ekran).getBackground()).getColor());
        assertEquals(colours[level], activity.getWindow().getStatusBarColor());
        assertEquals(level, ((ProgressBar) activity.findViewById(R.id.colorProgressBar)).getProgress());
        for (int id : new int[] {R.id.Sayac, R.id.tvEco, R.id.tvShiS, R.id.tvScreenLockOnOff2}) {
            assertEquals(colours[textIndex], text(activity, id).getCurrentTextColor());
        }
    }

    private LockScreenPermission openPermissionScreen(MainActivity main) {
        // Clicking the first lock text must start LockScreenPermission; getNextStartedActivity
        // takes the recorded intent, which then builds that screen.
        text(main, R.id.tvScreenLockOnOff1).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(LockScreenPermission.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(LockScreenPermission.class, started).setup().get();
    }

    @Test
    public void startShowsLightestColourContinuousInNormalWithControlsHidden() {
        // At start: level 32, text colour 0, controls hidden, continuous text and normal mode at
        // brightness 0.5.
        MainActivity activity = launch();
        assertTrue(activity.getApplication() instanceof MyApplication);
        assertEquals(33, activity.getResources().getIntArray(R.array.renkler).length);
        assertColours(activity, 32, 0);
        assertEquals(View.INVISIBLE, visibility(activity, R.id.llAllObjects));
        assertEquals(app.getString(R.string.surekli_calis), shown(activity, R.id.Sayac));
        assertMode(activity, 0.5f, R.id.tvNorS);
    }

    @Test
    public void colourSwipeStepsTheLevel() {
        MainActivity activity = launch();
        // One leftward move of 15 px lowers the level by one; a rightward one raises it back.
        swipe(activity, 1, -15, 0);
        assertColours(activity, 31, 0);
        swipe(activity, 1, 15, 0);
        assertColours(activity, 32, 0);
    }

    @Test
    public void textTurnsLightBelowLevel16AndLevelStaysWithin0To32() {
        MainActivity activity = launch();
        // Sixteen steps from 32 reach 16 with dark text; one more reaches 15, where the text
        // switches to colours[32] and the progress tint to white.
        swipe(activity, 16, -15, 0);
        assertColours(activity, 16, 0);
        swipe(activity, 1, -15, 0);
        assertColours(activity, 15, 32);
        ProgressBar progress = activity.findViewById(R.id.colorProgressBar);
        assertEquals(Color.WHITE, progress.getProgressTintList().getDefaultColor());
        // Forty steps either way overshoot, so the level clamps at 0 and then 32, where the tint
        // returns to black.
        swipe(activity, 40, -15, 0);
        assertColours(activity, 0, 32);
        swipe(activity, 40, 15, 0);
        assertColours(activity, 32, 0);
        assertEquals(Color.BLACK, progress.getProgressTintList().getDefaultColor());
    }

    @Test
    public void timerSwipeSetsTheTimeAndTheLiftStartsTheCountdown() {
        MainActivity activity = launch();
        // Two upward moves set 20 seconds; counting starts on the lift, so after 500 ms the first
        // tick may or may not have run, hence 19 or 20.
        swipe(activity, 2, 0, -15);
        assertEquals("00:00:20", shown(activity, R.id.Sayac));
        idle(500);
        int first = seconds(activity);
        assertTrue(first == 19 || first == 20);
        idle(1000);
        assertEquals(first - 1, seconds(activity));
        idle(1000);
        assertEquals(first - 2, seconds(activity));
    }

    @Test
    public void timerStepsFollowTheTableUpToTheCapAndFormatAsHhMmSs() {
        MainActivity activity = launch();
        // Each step is {moves, expected}, positive meaning upward. Trace: 1 gives 10 s, 1 down
        // returns to continuous, 29 give 290 s = 00:04:50, then 5:00; from there a step is a
        // minute up to 10:00, then five minutes; 200 steps stop at 08:00:00, and one down gives
        // 07:55:00.
        String[][] steps = {
            {"1", "00:00:10"}, {"-1", app.getString(R.string.surekli_calis)}, {"29", "00:04:50"},
            {"1", "00:05:00"}, {"1", "00:06:00"}, {"4", "00:10:00"}, {"1", "00:15:00"},
            {"200", "08:00:00"}, {"-1", "07:55:00"},
        };
        for (String[] step : steps) {
            int moves = Integer.parseInt(step[0]);
            swipe(activity, Math.abs(moves), 0, moves > 0 ? -15 : 15);
            // step[0] is the assertion message, naming the step that failed.
            assertEquals(step[0], step[1], shown(activity, R.id.Sayac));
        }
        // Called directly to check formatting alone: 3725 seconds shows as 01:02:05.
        activity.updateTimeText(3725);
        assertEquals("01:02:05", shown(activity, R.id.Sayac));
    }

    @Test
    public void timerEndClearsTheSavedTimeLocksTheScreenAndExits() {
        setAdminActive();
        MainActivity activity = launch();
        swipe(activity, 1, 0, -15);
        idle(1000);
        controller.pause();
        // Pausing mid-count stores a positive remaining time under "kalanSure".
        assertTrue(preferences.getLong("kalanSure", 0) > 0);
        controller.resume();
        assertEquals("exit 0", idleUntilExit(15000));
        // Default -1 tells a stored zero apart from a missing key.
        assertEquals(0, preferences.getLong("kalanSure", -1));
        assertTrue(app.getSystemService(KeyguardManager.class).isKeyguardLocked());
    }

    @Test
    public void timerEndWithoutActiveAdminExitsWithoutLocking() {
        // The stored 2000 is picked up at launch, and the timer ends within 3000 ms without any
        // swipe.
        preferences.edit().putLong("kalanSure", 2000).commit();
        launch();
        assertEquals("exit 0", idleUntilExit(3000));
        assertFalse(app.getSystemService(KeyguardManager.class).isKeyguardLocked());
    }

    @Test
    public void modeTapsSetWindowBrightnessAndStatus() {
        MainActivity activity = launch();
        // The tap shows the controls before their rows are clicked; Eco gives 0.1, Shi 1.0 and Nor
        // 0.5.
        tap(activity);
        activity.findViewById(R.id.llEco).performClick();
        assertMode(activity, 0.1f, R.id.tvEcoS);
        activity.findViewById(R.id.llShi).performClick();
        assertMode(activity, 1.0f, R.id.tvShiS);
        activity.findViewById(R.id.llNor).performClick();
        assertMode(activity, 0.5f, R.id.tvNorS);
    }

    @Test
    public void controlsShowOnTouchAndHideThreeSecondsAfterTheLastOne() {
        MainActivity activity = launch();
        tap(activity);
        assertEquals(View.VISIBLE, visibility(activity, R.id.llAllObjects));
        // Each touch restarts the hide delay: 2900 ms after the second tap they still show, 200 ms
        // later they are hidden.
        idle(2900);
        tap(activity);
        idle(2900);
        assertEquals(View.VISIBLE, visibility(activity, R.id.llAllObjects));
        idle(200);
        assertEquals(View.INVISIBLE, visibility(activity, R.id.llAllObjects));
    }

    @Test
    public void controlsWaitTenSecondsMoreFromHiddenAndStayThroughTheLastTenSeconds() {
        MainActivity activity = launch();
        // A press held without lifting keeps the controls until 13 seconds: visible at 12.9 s,
        // hidden by 13.1 s.
        touch(activity, MotionEvent.ACTION_DOWN, 160, 5);
        idle(12900);
        assertEquals(View.VISIBLE, visibility(activity, R.id.llAllObjects));
        idle(200);
        assertEquals(View.INVISIBLE, visibility(activity, R.id.llAllObjects));
        touch(activity, MotionEvent.ACTION_UP, 160, 5);
        idle(3100);
        // A 20 s countdown leaves the controls hidden at about 17 s; ten seconds later 1 to 9 s
        // remain and they show again.
        swipe(activity, 2, 0, -15);
        idle(3100);
        assertEquals(View.INVISIBLE, visibility(activity, R.id.llAllObjects));
        idle(10000);
        assertTrue(shown(activity, R.id.Sayac).matches("00:00:0[1-9]"));
        assertEquals(View.VISIBLE, visibility(activity, R.id.llAllObjects));
    }

    @Test
    public void pauseAndResumeKeepTheTimerAndModeOrReturnToContinuousNormal() {
        MainActivity activity = launch();
        tap(activity);
        activity.findViewById(R.id.llEco).performClick();
        // Without a running timer, pause and resume drop the Eco choice and return to continuous
        // Normal.
        controller.pause().resume();
        assertEquals(app.getString(R.string.surekli_calis), shown(activity, R.id.Sayac));
        assertMode(activity, 0.5f, R.id.tvNorS);

        swipe(activity, 6, 0, -15);
        idle(5000);
        activity.findViewById(R.id.llEco).performClick();
        controller.pause();
        // Sixty seconds were set with about 55 left, yet 70 seconds paused bring no exit: the
        // countdown does not run out while paused.
        assertEquals(null, idleUntilExit(70000));
        controller.resume();
        // idle(0) runs the tasks posted by resume, after which 50 to 59 seconds remain and Eco is
        // kept.
        idle(0);
        assertTrue(shown(activity, R.id.Sayac).matches("00:00:5\\d"));
        assertMode(activity, 0.1f, R.id.tvEcoS);
    }

    @Test
    public void lockTextsShowTheAdminStateAndOpenThePermissionScreen() {
        MainActivity activity = launch();
        assertEquals(app.getString(R.string.screen_on_passive_1), shown(activity, R.id.tvScreenLockOnOff1));
        assertEquals(app.getString(R.string.screen_on_passive_2), shown(activity, R.id.tvScreenLockOnOff2));
        openPermissionScreen(activity);
        setAdminActive();
        // The lock texts are refreshed on resume, so the pause and resume pick up the newly active
        // admin.
        controller.pause().resume();
        assertEquals(app.getString(R.string.screen_on_active), shown(activity, R.id.tvScreenLockOnOff1));
        assertEquals("", shown(activity, R.id.tvScreenLockOnOff2));
    }

    @Test
    public void enableAsksForDeviceAdminWithTheExplanationAndCloses() throws Exception {
        Intent enabled = new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setPackage(app.getPackageName());
        // get(0) takes the first receiver in the package for the admin-enabled broadcast; its
        // metadata must declare the force-lock policy.
        ResolveInfo receiver = app.getPackageManager().queryBroadcastReceivers(enabled, PackageManager.GET_META_DATA).get(0);
        assertTrue(new DeviceAdminInfo(app, receiver).usesPolicy(DeviceAdminInfo.USES_POLICY_FORCE_LOCK));
        LockScreenPermission screen = openPermissionScreen(launch());
        screen.findViewById(R.id.btnEnable).performClick();
        Intent request = shadowOf(screen).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
        assertEquals(admin, request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        // The explanation is the two messages joined by a blank line.
        assertEquals(app.getString(R.string.permision_msg1) + "\n\n" + app.getString(R.string.permision_msg2),
                request.getStringExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION));
        assertTrue(screen.isFinishing());

        setAdminActive();
        screen = Robolectric.buildActivity(LockScreenPermission.class).setup().get();
        // With the admin already active, a newly built screen shows the enable button disabled.
        assertFalse(screen.findViewById(R.id.btnEnable).isEnabled());
    }

    @Test
    public void hideStoresTheChoiceAndMainHidesBothLockTexts() {
        MainActivity activity = launch();
        LockScreenPermission screen = openPermissionScreen(activity);
        screen.findViewById(R.id.btnInvisible).performClick();
        // Default true makes a missing key fail; only a stored false passes.
        assertFalse(preferences.getBoolean("lockScreenMsg", true));
        assertTrue(screen.isFinishing());
        controller.pause().resume();
        // The stored choice is read on resume, which hides both lock texts.
        assertEquals(View.INVISIBLE, visibility(activity, R.id.tvScreenLockOnOff1));
        assertEquals(View.INVISIBLE, visibility(activity, R.id.tvScreenLockOnOff2));
    }
}
