/*
 * Sleep-timer screen. Two pickers choose a duration up to 23 h 59 min. Start hands the duration to
 * ConfigSingleton and runs a local CountDownTimer that only displays the remaining time, and Stop
 * cancels both. When the view is rebuilt while ConfigSingleton still holds a timer, the display
 * resumes from getCountDownRemains. The button's "Start"/"Stop" label is the state the click
 * handler branches on.
 */
package com.melnetor.h86b002f;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

public class SleepFragment extends Fragment {
    View v;
    TextView sleepTimer, hourText, minuteText;
    /**
     * A display-only timer, set to null in onFinish. The timer held by ConfigSingleton is separate
     * from it.
     */
    CountDownTimer countDownTimer;
    NumberPicker hours, minutes;
    Button timerBtn;

    ConfigSingleton config;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.sleep, container, false);

        hours = v.findViewById(R.id.hourPicker);
        minutes = v.findViewById(R.id.minutePicker);
        hourText = v.findViewById(R.id.hourText);
        minuteText = v.findViewById(R.id.minuteText);

        hours.setMinValue(0);
        hours.setMaxValue(23);
        hours.setWrapSelectorWheel(false);

        minutes.setMinValue(0);
        minutes.setMaxValue(59);
        minutes.setWrapSelectorWheel(false);

        sleepTimer = v.findViewById(R.id.sleepTimerView);
        timerBtn = v.findViewById(R.id.sleepTimerBtn);

        config = ConfigSingleton.getInstance();

        // Restores the running state after the fragment's view is recreated.
        if(config.getCountDownTimer() != null) {
            this.hidePickers();
            this.startTimer(config.getCountDownRemains());
        } else {
            this.showPickers();
        }

        timerBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The label doubles as the state flag, so these branches depend on hidePickers and
                // showPickers setting exactly these strings.
                if("Stop".equals(timerBtn.getText().toString())) {
                    showPickers();
                    config.cancelCountDownTimer();
                    countDownTimer.cancel();
                } else {
                    hidePickers();
                    showMsg();

                    // The duration in milliseconds: for example, 1 h 30 min gives 3,600,000 +
                    // 1,800,000 = 5,400,000.
                    config.setCountDownTimer(TimeUnit.HOURS.toMillis(hours.getValue()) + TimeUnit.MINUTES.toMillis(minutes.getValue()), getContext());
                    startTimer(TimeUnit.HOURS.toMillis(hours.getValue()) + TimeUnit.MINUTES.toMillis(minutes.getValue()));
                }
            }
        });

        return v;
    }

    private void startTimer(long time) {
        // Ticks once per second until the given time runs out.
        this.countDownTimer = new CountDownTimer(time, 1000) {
            public void onTick(long millisUntilFinished) {
                // Each unit is the total minus what the larger unit took. For example, 3,725,000
                // ms is 1 h, 62 − 60 = 2 min and 3,725 − 3,720 = 5 s, shown as "01:02:05".
                String hms = String.format("%02d:%02d:%02d",
                        TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));

                sleepTimer.setText(hms);
            }

            // Only the display ends here. Going back to the pickers also resets the button label
            // to Start.
            public void onFinish() {
                countDownTimer = null;

                showPickers();
            }
        }.start();
    }

    private void hidePickers() {
        timerBtn.setText("Stop");

        // INVISIBLE keeps the hidden views' space in the layout.
        hours.setVisibility(View.INVISIBLE);
        minutes.setVisibility(View.INVISIBLE);
        sleepTimer.setVisibility(View.VISIBLE);

        hourText.setVisibility(View.INVISIBLE);
        minuteText.setVisibility(View.INVISIBLE);
    }

    private void showPickers() {
        timerBtn.setText("Start");

        hours.setVisibility(View.VISIBLE);
        minutes.setVisibility(View.VISIBLE);
        sleepTimer.setVisibility(View.INVISIBLE);

        hourText.setVisibility(View.VISIBLE);
        minuteText.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroyView() {
        // The display timer belongs to this view; a rebuilt view starts its own.
        if (countDownTimer != null) countDownTimer.cancel();
        super.onDestroyView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Confirmation shown on Start. Its OK handler is empty because the dialog closes itself when a
     * button is pressed.
     */
    public void showMsg() {
        AlertDialog.Builder adb = new AlertDialog.Builder(getContext());
        adb.setTitle("Sleep Timer Set");
        adb.setMessage("Your sleep timer has been set.");
        adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {}
        });

        AlertDialog alert = adb.create();
        alert.show();
    }
}
