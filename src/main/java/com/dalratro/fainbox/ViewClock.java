/*
 * Inflates a clock layout into the given parent and refreshes its time and date text once a second
 * while ticking. startTick paints at once and starts a self-reposting loop; stopTick only clears
 * the flag, so a post already queued still runs once and then does not repost.
 */
package com.dalratro.fainbox;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class ViewClock {
    private TextView tvTime, tvDate;
    private boolean isTicking;

    ViewClock(LayoutInflater layoutInflater, ViewGroup viewGroup){
        View contentView = layoutInflater.inflate(R.layout.view_clock, viewGroup);
        tvTime = contentView.findViewById(R.id.clock_time);
        tvDate = contentView.findViewById(R.id.clock_date);
    }

    private Runnable rTick = new Runnable() {
        @Override
        public void run() {
            Date theDate = new Date();
            SimpleDateFormat sdfTime=new SimpleDateFormat("HH:mm", Locale.getDefault());
            // The date pattern gives year/month/day followed by the short weekday name, both in
            // the current default locale.
            SimpleDateFormat sdfDate=new SimpleDateFormat("yyyy/MM/dd, E", Locale.getDefault());
            tvTime.setText(sdfTime.format(theDate));
            tvDate.setText(sdfDate.format(theDate));
            if (isTicking)
                new Handler().postDelayed(this, 1000);
        }
    };

    void startTick(){
        isTicking = true;
        rTick.run();
    }

    void stopTick(){
        isTicking = false;
    }
}
