/*
 * Records one connection event as a Date, a formatted time string, a state code and its
 * description. The first constructor stamps the current time, stores code -1 and uses the caller's
 * text. The second gets the text from the code through BleStateMessages.describeState, and fills
 * whichever of time or timeString is missing from the other.
 */
package com.vellanor.ble.sdk.core.entity;

import com.telrezo.ble.data.storage.DateFormats;
import com.telvitia.state.BleStateMessages;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Date;

public final class ConnectLog implements Serializable {
    private Date time;

    private int stateCode;

    private String stateString;

    private String timeString;

    public ConnectLog(String describe) {
        this.time = new Date(System.currentTimeMillis());
        this.timeString = DateFormats.dateTimeFormat.format(time);
        // No state code is supplied on this path, so -1 is stored and the caller's text is used as
        // is.
        this.stateCode = -1;
        this.stateString = describe;
    }

    public ConnectLog(Date time, int stateCode, String timeString){
        // When time is null the string is parsed instead. If parsing fails, time stays null while
        // timeString keeps the given text.
        if (time == null){
            this.time = parseTime(timeString);
            this.timeString = timeString;
        }else {
            this.time = time;
            this.timeString = formatTime(time.getTime());
        }
        this.stateCode = stateCode;
        this.stateString = BleStateMessages.describeState(stateCode);
    }
    private String formatTime(long date){
        return DateFormats.dateTimeFormat.format(new Date(date));
    }
    private Date parseTime(String time){
        try {
            return DateFormats.dateTimeFormat.parse(time);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    public Date getTime() {
        return time;
    }

    public String getStateString() {
        return stateString;
    }

    public String getTimeString() {
        return timeString;
    }

    @Override
    public String toString() {
        return "ConnectLogEntity{" +
                "time=" + time +
                ", stateCode=" + stateCode +
                ", stateString='" + stateString + '\'' +
                ", timeString='" + timeString + '\'' +
                '}';
    }
}
