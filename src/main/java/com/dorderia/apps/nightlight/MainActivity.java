/*
 * Shows a full-screen night light. The background and status bar take their color from the
 * resource array at index brightnessLevel (0–32). Horizontal swipes change that index, and
 * vertical swipes set a countdown in seconds. Three mode rows set the window's screen brightness,
 * and a layout of controls appears on touch until fadeTimer fades it out. When the countdown ends,
 * the screen is locked through DevicePolicyManager if the admin from LockScreenPermission is
 * active, and the process exits. onPause saves the remaining time and mode to shared preferences,
 * and onResume restarts the countdown from them and reapplies mode and theme.
 */
package com.dorderia.apps.nightlight;

import androidx.appcompat.app.AppCompatActivity;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class MainActivity extends AppCompatActivity {
    public CountDownTimer countDownTimer, fadeTimer;


    /**
     * Index into colors for the background, status bar and progress bar. onTouchEvent keeps it
     * within 0..32, and it starts at the top of that range.
     */
    public int brightnessLevel = 32;
    public int step = 1;
    public TextView countdownView;
    public LinearLayout screenLayout;


    /**
     * Countdown length chosen by dragging, in seconds. -1 means no countdown (continuous mode),
     * and the value is capped at 28800 (8 hours).
     */
    public int timeSeconds = -1;

    public long minutesPart;

   public  long secondsPart;
    public  long hoursPart;
    public  int touchX, touchY;
    /**
     * A move must exceed this many pixels on its axis to count as one step.
     */
    public int thresholdX = 10, thresholdY = 10;
    public int[] colors;

    public String statusText, statusSubText;
    /**
     * Milliseconds left at the last countdown tick. onPause stores it under "kalanSure", and
     * showOverlay uses it to lengthen the fade delay near the end.
     */
    public Long remainingMillis;
    public TextView lockOnOffView1, lockOnOffView2;
    /**
     * isFollowingMove is false after ACTION_UP, so the first MOVE of the next gesture only records
     * lastX/lastY. It does not measure a jump from where the previous gesture ended.
     */
    public Boolean lockMessageEnabled, isFollowingMove = true;
    public ComponentName adminComponent;
    public DevicePolicyManager policyManager;
    public SharedPreferences preferences;
    public static String lockMessage;
    public Boolean isTimerDragged;
    /**
     * Milliseconds the controls stay visible before the fade starts.
     */
    public int hideDelay = 3000;

    public LinearLayout ecoLayout, normalLayout, shiftLayout, overlayLayout;


    public TextView ecoStatus, normalStatus, shiftStatus;
    /**
     * Either 0 or 32, chosen by applySystemUi so the text contrasts with the current background.
     */
    public int textColorIndex = 30;
    public TextView ecoLabel, normalLabel, shiftLabel;
    public int runningMode,lastX = 0,lastY = 0,deltaX,deltaY;
    public String enableText, disableText, continuousText, hoursText, minutesText, secondsText;
    public float brightness;

    public ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        /*set background and view references*/
        countdownView = findViewById(R.id.Sayac);
        screenLayout = findViewById(R.id.ekran);
        lockOnOffView1 = findViewById(R.id.tvScreenLockOnOff1);
        lockOnOffView2 = findViewById(R.id.tvScreenLockOnOff2);
        progressBar = findViewById(R.id.colorProgressBar);
        ecoLabel = findViewById(R.id.tvEco);
        normalLabel = findViewById(R.id.tvNor);
        shiftLabel = findViewById(R.id.tvShi);
        ecoStatus = findViewById(R.id.tvEcoS);
        normalStatus = findViewById(R.id.tvNorS);
        shiftStatus = findViewById(R.id.tvShiS);
        ecoLayout = findViewById(R.id.llEco);
        normalLayout = findViewById(R.id.llNor);
        shiftLayout = findViewById(R.id.llShi);
        overlayLayout = findViewById(R.id.llAllObjects);




        /*get color array resources*/
        colors = getResources().getIntArray(R.array.renkler);
        enableText = getResources().getString(R.string.mode_enable);
        disableText = getResources().getString(R.string.mode_disable);

        progressBar.setScaleY(1.5f);


        policyManager = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
        // This is the same MyAdmin component that LockScreenPermission registers, so isAdminActive
        // here reflects a grant made there.
        adminComponent = new ComponentName(MyApplication.appContext, MyAdmin.class);
        continuousText = getString(R.string.surekli_calis);
        countdownView.setText(continuousText);
        isTimerDragged = false;


        lockMessage =
                getResources().getString(R.string.permision_cancel)
                        +
                        " "
                        +
                        getResources().getString(R.string.permision_msg2);



        // Both lock status labels open the permission screen.
        lockOnOffView1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), LockScreenPermission.class));
            }
        });
        lockOnOffView2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), LockScreenPermission.class));
            }
        });

        // Each mode row sets runningMode, applies it at once and restarts the overlay timeout. The
        // mode is saved to preferences only in onPause.
        ecoLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                runningMode = 0;
                applyMode();
                showOverlay(hideDelay);
            }
        });
        normalLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                runningMode = 1;
                applyMode();
                showOverlay(hideDelay);
            }
        });
        shiftLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                runningMode = 2;
                applyMode();
                showOverlay(hideDelay);
            }
        });

    }


    @Override
    public void onResume() {
        super.onResume();


        applySystemUi();

       preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The default is true, so the notice shows until the user hides it in
        // LockScreenPermission.
        lockMessageEnabled = preferences.getBoolean("lockScreenMsg", true);// get and check lock widgit is visible
        if (lockMessageEnabled) {//if is true, see on screen
            if (policyManager.isAdminActive(adminComponent)) {//if admin is active then show active text
                statusText = getString(R.string.screen_on_active);
                statusSubText = "";
            } else {
                statusText = getString(R.string.screen_on_passive_1);//passive
                statusSubText = getString(R.string.screen_on_passive_2);//passive sub text
            }
            lockOnOffView1.setText(statusText);
            lockOnOffView2.setText(statusSubText);
        } else {//if it is false, it does not appear on the screen.
            lockOnOffView1.setVisibility(View.INVISIBLE);
            lockOnOffView2.setVisibility(View.INVISIBLE);
        }
        remainingMillis = preferences.getLong("kalanSure", 0);
        // The timer resumes from the exact saved milliseconds, while timeSeconds keeps whole
        // seconds for the drag logic. For example, a saved 30500 ms runs a 30.5 s timer with
        // timeSeconds 30.
        if (remainingMillis != 0) {

            startCountdown(remainingMillis);
            timeSeconds = (int) (remainingMillis / 1000);

            if (timeSeconds > 28800) {
                timeSeconds = 28800;
            }


        } else {
            // No saved time means continuous mode.
            timeSeconds = -1;
        }
        // applyMode runs before applyTheme, and 1 (normal) is used when no mode was saved.
        runningMode = preferences.getInt("runningMode", 1);
        applyMode();
        applyTheme();
    }



    /**
     * Handles gestures on the screen. Horizontal moves change brightnessLevel and vertical moves
     * change timeSeconds, and the new timer starts only when the finger lifts.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {


        touchX = (int) event.getX();
        touchY = (int) event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                showOverlay(hideDelay);
                break;

            case MotionEvent.ACTION_UP:
                // The countdown is restarted only if this gesture changed the time.
                if (isTimerDragged) {
                    startCountdown(timeSeconds * 1000);

                }
                isTimerDragged = false;
                isFollowingMove = false;
                showOverlay(hideDelay);
                break;//stop
            case MotionEvent.ACTION_MOVE:
                if (isFollowingMove) {
                    // Distances are measured from the previous MOVE event, not from the touch-down
                    // point.
                    deltaX = Math.abs(lastX - touchX);
                    deltaY = Math.abs(lastY - touchY);


                    // The dominant axis decides whether a move changes brightness or the timer.
                    if (deltaX > deltaY) {//x axis swipe

                        // Moving right raises the level by step up to 32, and moving left lowers
                        // it down to 0.
                        if (lastX < touchX && deltaX > thresholdX) {//bright
                            if (brightnessLevel < 32) {
                                brightnessLevel = brightnessLevel + step;
                            }
                        } else if (touchX < lastX && deltaX > thresholdX) {//dark
                            if (brightnessLevel > 0) {
                                brightnessLevel = brightnessLevel - step;
                            }
                        }
                    } else {
                        if (deltaY > thresholdY) {
                            isTimerDragged = true;
                            // The step size depends on the current value: 10 s below 300, 60 s
                            // from 300 to 599, and 300 s from 600 up. An upward drag (smaller y)
                            // adds time. For example, going up from -1 gives 10, 20, …, 300, 360,
                            // …, 600, 900. Going down from 10 gives -1 (continuous).
                            if (timeSeconds <300) { /*under 300 seconds step 10 seconds*/
                                if (touchY < lastY) {
                                    if (timeSeconds >= 10) {
                                        timeSeconds = timeSeconds + 10;
                                    } else {
                                        timeSeconds = 10;
                                    }
                                } else if (touchY > lastY) {
                                    if (timeSeconds >10) {
                                        timeSeconds = timeSeconds - 10;

                                    } else {
                                        timeSeconds = -1;
                                    }
                                }
                            } else if (timeSeconds >= 600) {
                                if (timeSeconds < 28800) {
                                    if (touchY < lastY) {
                                        timeSeconds = timeSeconds + 300;

                                    } else if (touchY > lastY) {
                                        if (timeSeconds > 300) {
                                            timeSeconds = timeSeconds - 300;

                                        }
                                    }
                                } else if (timeSeconds == 28800) {
                                    // At the cap, only a downward drag changes the value.
                                    if (touchY > lastY) {
                                        timeSeconds = timeSeconds - 300;

                                    }
                                }

                            } else {
                                // This is the middle tier, 300 to 599 seconds, moving in 60 s
                                // steps.
                                if (touchY < lastY) {
                                    if (timeSeconds >= 60) {
                                        timeSeconds = timeSeconds + 60;

                                    }
                                } else if (touchY > lastY) {
                                    if (timeSeconds > 60) {
                                        timeSeconds = timeSeconds - 60;

                                    }
                                }
                            }
                            if (timeSeconds > 28800) {
                                timeSeconds = 28800;
                            }

                            // Only the text changes here, and the timer itself restarts on
                            // ACTION_UP.
                            updateTimeText(timeSeconds);
                        }
                    }
                    // This runs on every followed move, so the colors follow brightnessLevel live.
                    applyTheme();


                }
                isFollowingMove = true;

                lastX = touchX;
                lastY = touchY;//get last event for distance measurement as it will come when ACTION_MOVE is triggered thereafter.



        }


        return false;
    }
    /**
     * Any running timer is cancelled before a new one is made, so only one ticks at a time. Each
     * 1000 ms tick shows the seconds left and stores remainingMillis. An argument of -1 starts no
     * timer.
     */
    public void startCountdown(long milliseconds) {

        if (milliseconds != -1) {
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
            countDownTimer = new CountDownTimer(milliseconds, 1000) {
                public void onTick(long millisUntilFinished) {
                    updateTimeText(millisUntilFinished / 1000);
                    remainingMillis = millisUntilFinished;
                    // In the last 10 s, each tick asks for a 10 s overlay, which keeps the
                    // controls and time visible until the end.
                    if (remainingMillis < 10000) {
                        showOverlay(10000);
                    }
                }

                public void onFinish() {
                    // The saved time is cleared with commit, which writes synchronously, so it is
                    // stored before System.exit ends the process, and the next launch starts in
                    // continuous mode.
                    if(timeSeconds!=-1) {
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putLong("kalanSure", 0);
                        editor.commit();
                        // The screen is locked only if the admin was granted, and the app exits
                        // either way.
                        if (policyManager.isAdminActive(adminComponent)) {//if admin is active lock screen.
                            policyManager.lockNow();
                        }
                        System.exit(0);
                    }
                }
            }.start();
        } else if (countDownTimer != null) {
            countDownTimer = null;
        }
    }
    /**
     * If the controls are hidden, this shows them and starts fadeTimer. If they are visible, it
     * cancels the pending fade and starts a new one, so every touch extends the visible time.
     */
    public void showOverlay(int delay) {


        if(overlayLayout.getVisibility()==View.INVISIBLE){
            overlayLayout.setVisibility(View.VISIBLE);

            // When at most hideDelay + 10000 = 13000 ms remain, 10 s are added. For example, with
            // 12000 ms left, a delay of 3000 becomes 13000.
            if(remainingMillis<=(hideDelay+10000)) {
                delay = delay + 10000;
            }
            fadeTimer = new CountDownTimer(delay, 1000) {
                public void onTick(long millisUntilFinished) {

                }
                public void onFinish() {
                    // The view fades over 2 s and is then marked INVISIBLE, so the next
                    // showOverlay takes the first branch again.
                    Animation animation = new AlphaAnimation(1.0f, 0.0f);
                    animation.setRepeatCount(0);
                    animation.setRepeatMode(Animation.REVERSE);
                    animation.setDuration(2000);
                    overlayLayout.startAnimation(animation);
                    overlayLayout.setVisibility(View.INVISIBLE);
                }
            }.start();
        }else {
            overlayLayout.setVisibility(View.VISIBLE);
            fadeTimer.cancel();
            fadeTimer = new CountDownTimer(delay, 1000) {
                public void onTick(long millisUntilFinished) {}
                public void onFinish() {
                    Animation animation = new AlphaAnimation(1.0f, 0.0f);
                    animation.setRepeatCount(0);
                    animation.setRepeatMode(Animation.REVERSE);
                    animation.setDuration(2000);
                    overlayLayout.startAnimation(animation);
                    overlayLayout.setVisibility(View.INVISIBLE);
                }
            }.start();
        }
    }

    /**
     * Negative input shows the continuous text. Otherwise the value is split into hours, minutes
     * and seconds, each padded to two digits. For example, 3725 gives totalMinutes 62, hours 1,
     * minutes 2, seconds 5, shown as "01:02:05".
     */
    public void updateTimeText(long secondsUntilFinished) {
        if (secondsUntilFinished < 0) {
            applySystemUi();
            countdownView.setText(continuousText);
        } else {
            long totalMinutes=secondsUntilFinished/60;
            hoursPart=totalMinutes/60;
            minutesPart=(totalMinutes-(hoursPart*60));
            secondsPart=secondsUntilFinished-(hoursPart*60*60+minutesPart*60);
            hoursText = hoursPart < 10 ? "0" + Long.toString(hoursPart) : Long.toString(hoursPart);
            minutesText = minutesPart < 10 ? "0" + Long.toString(minutesPart) : Long.toString(minutesPart);
            secondsText = secondsPart < 10 ? "0" + Long.toString(secondsPart) : Long.toString(secondsPart);
            countdownView.setText(hoursText
                            + ":"
                            + minutesText
                            + ":"
                            + secondsText);

        }
    }

    /**
     * applySystemUi must run before the text colors are set, because it chooses textColorIndex for
     * the current brightnessLevel. Status bar coloring needs API 21 and the system-bar-background
     * flag.
     */
    public final void applyTheme() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(colors[brightnessLevel]);
        }
        applySystemUi();
        countdownView.setTextColor(colors[textColorIndex]);
        ecoLabel.setTextColor(colors[textColorIndex]);
        normalLabel.setTextColor(colors[textColorIndex]);
        shiftLabel.setTextColor(colors[textColorIndex]);
        ecoStatus.setTextColor(colors[textColorIndex]);
        normalStatus.setTextColor(colors[textColorIndex]);
        shiftStatus.setTextColor(colors[textColorIndex]);
        lockOnOffView1.setTextColor(colors[textColorIndex]);
        lockOnOffView2.setTextColor(colors[textColorIndex]);
        progressBar.setProgress(brightnessLevel);
        screenLayout.setBackgroundColor(colors[brightnessLevel]);


    }
    /**
     * Maps the mode to the window's screenBrightness: 0 gives 0.1, 1 gives 0.5, and any other
     * value gives 1.0. It also marks which of the three rows is enabled. The attributes must be
     * set back on the window to take effect.
     */
    public void applyMode() {
        switch (runningMode) {
            case 0:
                brightness = 0.1f;
                ecoStatus.setText(enableText);
                normalStatus.setText(disableText);
                shiftStatus.setText(disableText);
                break;
            case 1:
                brightness = 0.5f;
                ecoStatus.setText(disableText);
                normalStatus.setText(enableText);
                shiftStatus.setText(disableText);
                break;
            default:
                brightness = 1.0f;
                ecoStatus.setText(disableText);
                normalStatus.setText(disableText);
                shiftStatus.setText(enableText);
                break;
        }
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.screenBrightness = brightness;
        getWindow().setAttributes(layoutParams);
    }

    /**
     * Levels below 16 get light text (index 32) and clear the light-status-bar flag. Higher levels
     * get dark text (index 0) and set that flag. Progress tinting needs API 21, hence the early
     * returns.
     */
    public final void applySystemUi() {
        if (brightnessLevel < 16) {
            textColorIndex = 32;
            // light text
            getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            progressBar.setBackgroundColor(colors[textColorIndex]);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                return;
            }
            progressBar.setProgressTintList(ColorStateList.valueOf(Color.WHITE));
        } else {
            textColorIndex = 0;
            // dark text
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                return;
            }
            progressBar.setProgressTintList(ColorStateList.valueOf(Color.BLACK));
        }
    }




    @Override
    public void onPause() {
        super.onPause();
        // onResume restarts the countdown from the time saved below.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        SharedPreferences.Editor editor = preferences.edit();
        // Time and mode are saved only while a countdown is set. Otherwise both are reset, so a
        // continuous session resumes with no timer and in mode 1.
        if (timeSeconds != -1) {
            editor.putLong("kalanSure", remainingMillis);
            editor.putInt("runningMode", runningMode);
        } else {
            editor.putLong("kalanSure", 0);
            editor.putInt("runningMode", 1);
        }
        editor.apply();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The countdown timer is already cancelled in onPause, and here the fade timer is stopped
        // too.
        if (fadeTimer != null) {
            fadeTimer.cancel();
        }
    }
}
