/*
 * Holds one timer setting: a time, an enabled flag, the weekdays it repeats on, and a level stored
 * as mFrequency but exposed as volume. It is Parcelable through a single Bundle. The weekdays are
 * packed into a bitmask with one bit per Weekday and unpacked by setRepeat(int) when read back.
 * Callers can replace or edit the repeat list directly.
 */
package com.ralrolio.dp11r.module;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Timer implements Parcelable {
    private Date mTime;
    private boolean isEnable;
    private List<Weekday> mRepeat;
    private int mFrequency;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        Bundle data = new Bundle();
        // A null mTime throws NullPointerException here.
        data.putLong("time", mTime.getTime());
        data.putBoolean("enable", isEnable);
        data.putInt("frq", mFrequency);
        int repeat = 0;
        // Weekday bits are ORed, so MON and FRI give 2|32 = 34; a weekday added twice counts once,
        // and duplicates are lost on a round trip.
        for (Weekday weekday : mRepeat) {
            repeat |= weekday.getValue();
        }
        data.putInt("repeat", repeat);
        out.writeBundle(data);
    }

    public static final Parcelable.Creator<Timer> CREATOR
            = new Parcelable.Creator<Timer>() {
        public Timer createFromParcel(Parcel in) {
            return new Timer(in);
        }

        public Timer[] newArray(int size) {
            return new Timer[size];
        }
    };

    private Timer(Parcel in) {
        Bundle data = in.readBundle();
        mTime = new Date(data.getLong("time"));
        isEnable = data.getBoolean("enable");
        // The list must exist before setRepeat(int), which clears and refills it.
        mRepeat = new ArrayList<>();
        mFrequency = data.getInt("frq");
        setRepeat(data.getInt("repeat"));
    }

    public Timer(Date time, int frq, boolean enable) {
        mTime = time;
        isEnable = enable;
        mFrequency = frq;
        mRepeat = new ArrayList<>();
    }

    public void setTimer(Date time, int frq, boolean enable, int repeats) {
        mTime = time;
        isEnable = enable;
        mFrequency = frq;
        setRepeat(repeats);
    }

    public void setTimer(Date time, int frq, boolean enable) {
        // 0b11111111 sets all seven weekday bits; its top bit matches no Weekday.
        setTimer(time, frq, enable, 0b11111111);
        setRepeat(0b11111111);
    }

    public Date getTime() {
        return mTime;
    }

    public void setTime(Date time) {
        mTime = time;
    }

    public List<Weekday> getRepeat() {
        return mRepeat;
    }

    public void setRepeat(int weekdays) {
        // The list is rebuilt in enum order from SUN to SAT without duplicates: 34 gives MON, FRI,
        // and 0 gives an empty list.
        mRepeat.clear();
        for (Weekday weekday : Weekday.values()) {
            if ((weekday.value & weekdays) > 0) {
                mRepeat.add(weekday);
            }
        }
    }

    public void setRepeat(List<Weekday> repeats) {
        // Keeps the caller's list object itself, so later edits on either side are shared; a null
        // list makes writeToParcel and the other repeat methods throw NullPointerException.
        mRepeat = repeats;
    }

    public void addRepeat(Weekday weekday) {
        mRepeat.add(weekday);
    }

    public void removeRepeat(Weekday weekday) {
        // Removes only the first matching entry.
        mRepeat.remove(weekday);
    }

    public boolean isEnable() {
        return isEnable;
    }

    public void setEnable(boolean enable) {
        isEnable = enable;
    }

    public int getVolume() {
        return mFrequency;
    }

    public void setVolume(int volume) {
        mFrequency = volume;
    }

    public enum Weekday {
        SUN(0b0000001),
        MON(0b0000010),
        TUE(0b0000100),
        WED(0b0001000),
        THU(0b0010000),
        FRI(0b0100000),
        SAT(0b1000000);

        private int value;

        Weekday(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
