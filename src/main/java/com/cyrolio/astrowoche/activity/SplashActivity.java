/*
 * Shows a splash screen and opens SingleContainerActivity only after two independent tasks have
 * both reported completion: an interstitial ad (slot 0 of tasksCompleted) and the day-horoscope
 * bootstrap (slot 1). onResume starts whichever tasks are still open. Each task's callback sets
 * its flag and calls startMainActivityWhenTasksCompleted, which proceeds once both flags are true.
 * The interstitial waits at least MIN_DELAY_MILLIS after the latest resume through a Handler that
 * onPause clears. Tracking and IRLSession calls are tied to create, start, resume, pause, stop and
 * destroy, and IRLSession failures are only printed.
 */
package com.cyrolio.astrowoche.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;

import com.cyrolio.android.util.AppruptAdUtils;
import com.cyrolio.android.util.TextUtils;
import com.cyrolio.android.util.TrackingUtils;
import com.cyrolio.astrowoche.R;
import com.cyrolio.astrowoche.model.DayHoroscope;
import com.cyrolio.astrowoche.util.AstrowocheAppruptAdHelper;
import com.cyrolio.astrowoche.util.AstrowocheUtils;
import com.cyrolio.astrowoche.util.HoroscopeContentUtils;

import de.interrogare.lib.IRLSession;

public class SplashActivity extends Activity {

    private static final String TAG = SplashActivity.class.getName();

    private static final int MIN_DELAY_MILLIS = 1000 * 2;

    /**
     * Slot 0 is set when the interstitial disappears, slot 1 when the horoscope arrives. Flags are
     * never reset, so each task is skipped on later resumes once it is done.
     */
    private boolean[] tasksCompleted = new boolean[] { false, false };
    /**
     * Set at the start of each onResume and read by startInterstitialAfterDelay to measure how
     * long the splash has been visible.
     */
    private long resumeTime;
    /**
     * Holds the delayed interstitial start, which a pause takes back and the next resume posts
     * again.
     */
    private final Handler handler = new Handler();


    @Override
    protected void onStart() {
        super.onStart();
        TrackingUtils.onActivityStart(this);
        AstrowocheUtils.sendDefaultAppboyAttributes(this);

        try {
            IRLSession.startSession();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        TrackingUtils.onActivityStop(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_splash);
        setVersionText();
        super.onCreate(savedInstanceState);
        AppruptAdUtils.onMainActivityCreate(this);

        try {
            IRLSession.initIRLSession(this, getResources().getString(R.string.ivw_offer_identifier), true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumeTime = System.currentTimeMillis();

        TrackingUtils.onActivityResume(this);
        // A task that is done before a pause is not run again on the next resume.
        if (!tasksCompleted[1]) {
            AstrowocheUtils.bootstrap(this, new HoroscopeContentUtils.DayHoroscopeCallback() {
                @Override
                public void onHavingHoroscope(DayHoroscope dayHoroscope) {
                    tasksCompleted[1] = true;
                    startMainActivityWhenTasksCompleted();
                }
            });
        }

        TrackingUtils.setIvwTrackingEnabled(AstrowocheUtils.isIvwTrackingEnabled(this));
        if (!tasksCompleted[0]) {
            startInterstitialAfterDelay();
        }
        AppruptAdUtils.onActivityResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacksAndMessages(null);
        TrackingUtils.onActivityPause(this);
        AppruptAdUtils.onActivityPause();
    }


    @Override
    protected void onDestroy() {

        try {
            IRLSession.terminateSession();
        } catch (Exception e) {
            e.printStackTrace();
        }


        super.onDestroy();
    }

    private void startMainActivity() {
        Intent intent = new Intent(this, SingleContainerActivity.class);
        startActivity(intent);
        // finish() takes the splash off the back stack, so Back from the main screen does not
        // return here.
        finish();
    }

    /**
     * Both completion callbacks call this. Whichever of them finishes second starts the main
     * activity, once.
     */
    private void startMainActivityWhenTasksCompleted() {

        // isFinishing() stops a second start if the callbacks fire again after the splash has
        // already been finished.
        if (tasksCompleted[0] && tasksCompleted[1] && !isFinishing()) {
            startMainActivity();
        } else {
            Log.v(TAG, String.format("don't start main activity, tasks complete: %s / %s", Boolean.toString(tasksCompleted[0]), Boolean.toString(tasksCompleted[1])));
        }
    }

    private void setVersionText() {
        final TextView versionTextView = (TextView) findViewById(R.id.version_text);
        versionTextView.setText(TextUtils.getVersionString(this));
    }

    private void startInterstitial() {
        AstrowocheAppruptAdHelper.maybeDoActionAfterInterstitialAd(this,
                AstrowocheAppruptAdHelper.AD_TYPE_AD_SPACE_ID_INTERSTITIAL,
                new AppruptAdUtils.InterstitialDisappearCallback() {
                    @Override
                    public void onInterstitialDisappear() {
                        tasksCompleted[0] = true;
                        startMainActivityWhenTasksCompleted();
                    }
                });
    }

    /**
     * Delays the interstitial so that at least MIN_DELAY_MILLIS have passed since resumeTime. For
     * example, with 300 ms elapsed it posts after 2000 - 300 = 1700 ms. Called straight from
     * onResume, the elapsed time is near 0, so it usually waits about 2 s.
     */
    private void startInterstitialAfterDelay() {
        final long now = System.currentTimeMillis();
        final int delay = (int) (now - resumeTime);
        if (delay < MIN_DELAY_MILLIS) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startInterstitial();
                }
            }, MIN_DELAY_MILLIS - delay);
        } else {
            // Enough time has already passed, so the interstitial starts without a post.
            startInterstitial();
        }
    }

}
