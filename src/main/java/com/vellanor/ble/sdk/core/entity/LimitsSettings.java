/*
 * Keeps alert settings for three levels, high, low and severe low, and moves them to and from the
 * app's default SharedPreferences. load builds a new object from stored ints, and save writes the
 * same fields back under the same keys, so the two must change together. Each level holds a mute
 * flag stored as 1 or 0, a mute recovery number defaulting to 15, and three on/off flags packed
 * into the decimal digits of one int.
 */
package com.vellanor.ble.sdk.core.entity;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.Serializable;

public class LimitsSettings implements Serializable {
    private WarningLimits highLimits;
    private WarningLimits lowLimits;
    private WarningLimits severeLowLimits;
    private Context context;

    /**
     * Leaves all three limits null. Set them, or use load, before save, which reads each one.
     */
    public LimitsSettings(Context context){
        this.context = context;
    }

    public static LimitsSettings load(Context context){
        LimitsSettings settings = new LimitsSettings(context);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        WarningLimits high = new WarningLimits();
        WarningLimits low = new WarningLimits();
        WarningLimits severeLow = new WarningLimits();
        // The objects are attached before they are filled; this works because the settings hold
        // these same instances.
        settings.setHighLimits(high);
        settings.setLowLimits(low);
        settings.setSevereLowLimits(severeLow);

        // Only a stored 1 means muted. A missing key reads as 0, so the level is not muted.
        high.setPermanentlyMuted(sharedPreferences.getInt("permanently_muted_high", 0)==1);
        high.setMuteRecovery(sharedPreferences.getInt("mute_recovery_high", 15));
        // Three flags share one int as decimal digits, and a digit counts only when it is exactly
        // 1. The default 111 turns all three on. 101 gives ones true, tens false (101%100/10 = 0)
        // and hundreds true. 211 gives hundreds false because 211/100 is 2.
        int warningHigh = sharedPreferences.getInt("warning_form_high",111);
        high.setWarningOnes(warningHigh%10==1);
        high.setWarningTens(warningHigh%100/10==1);
        high.setWarningHundreds(warningHigh/100==1);

        low.setPermanentlyMuted(sharedPreferences.getInt("permanently_muted_low", 0)==1);
        low.setMuteRecovery(sharedPreferences.getInt("mute_recovery_low", 15));
        // Same digit layout and defaults as the high limits.
        int warningLow = sharedPreferences.getInt("warning_form_low", 111);
        low.setWarningOnes(warningLow%10==1);
        low.setWarningTens(warningLow%100/10==1);
        low.setWarningHundreds(warningLow/100==1);

        severeLow.setPermanentlyMuted(sharedPreferences.getInt("permanently_muted_severe_low", 0)==1);
        severeLow.setMuteRecovery(sharedPreferences.getInt("mute_recovery_severe_low", 15));
        int warningSevereLow = sharedPreferences.getInt("warning_form_severe_low", 111);
        severeLow.setWarningOnes(warningSevereLow%10==1);
        severeLow.setWarningTens(warningSevereLow%100/10==1);
        severeLow.setWarningHundreds(warningSevereLow/100==1);
        return settings;
    }

    public WarningLimits getHighLimits() {
        return highLimits;
    }

    public void setHighLimits(WarningLimits highLimits) {
        this.highLimits = highLimits;
    }

    public WarningLimits getLowLimits() {
        return lowLimits;
    }

    public void setLowLimits(WarningLimits lowLimits) {
        this.lowLimits = lowLimits;
    }

    public WarningLimits getSevereLowLimits() {
        return severeLowLimits;
    }

    public void setSevereLowLimits(WarningLimits severeLowLimits) {
        this.severeLowLimits = severeLowLimits;
    }

    /**
     * Writes every field of all three limits under the keys load reads, and returns this.
     */
    public LimitsSettings save(){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = sharedPreferences.edit();

        edit.putInt("permanently_muted_high", highLimits.isPermanentlyMuted() ? 1:0);
        edit.putInt("mute_recovery_high", highLimits.getMuteRecovery());
        // Packs the flags back into digits: ones on, tens off and hundreds on give 1 + 0 + 100 =
        // 101, which load decodes to the same flags.
        edit.putInt("warning_form_high", 0
                +(highLimits.isWarningOnes()?1:0)
                +(highLimits.isWarningTens()?10:0)
                +(highLimits.isWarningHundreds()?100:0));

        edit.putInt("permanently_muted_low", lowLimits.isPermanentlyMuted() ? 1:0);
        edit.putInt("mute_recovery_low", lowLimits.getMuteRecovery());
        edit.putInt("warning_form_low", 0
                +(lowLimits.isWarningOnes()?1:0)
                +(lowLimits.isWarningTens()?10:0)
                +(lowLimits.isWarningHundreds()?100:0));


        edit.putInt("permanently_muted_severe_low", severeLowLimits.isPermanentlyMuted() ? 1:0);
        edit.putInt("mute_recovery_severe_low", severeLowLimits.getMuteRecovery());
        edit.putInt("warning_form_severe_low", 0
                +(severeLowLimits.isWarningOnes()?1:0)
                +(severeLowLimits.isWarningTens()?10:0)
                +(severeLowLimits.isWarningHundreds()?100:0));

        // apply writes to disk in the background and reports no result. The in-memory preferences
        // update at once, so a load right after sees the new values.
        edit.apply();
        return this;
    }
    /**
     * Holds one level's settings. A new instance starts all false with muteRecovery 0 until load
     * or the caller sets its fields.
     */
    public static class WarningLimits{
        private boolean permanentlyMuted;
        private int muteRecovery;
        private boolean warningOnes;
        private boolean warningTens;
        private boolean warningHundreds;

        public int getMuteRecovery() {
            return muteRecovery;
        }

        public void setMuteRecovery(int muteRecovery) {
            this.muteRecovery = muteRecovery;
        }

        public void setPermanentlyMuted(boolean permanentlyMuted) {
            this.permanentlyMuted = permanentlyMuted;
        }

        public void setWarningOnes(boolean warningOnes) {
            this.warningOnes = warningOnes;
        }

        public boolean isPermanentlyMuted() {
            return permanentlyMuted;
        }

        public void setWarningTens(boolean warningTens) {
            this.warningTens = warningTens;
        }

        public boolean isWarningOnes() {
            return warningOnes;
        }

        public void setWarningHundreds(boolean warningHundreds) {
            this.warningHundreds = warningHundreds;
        }

        public boolean isWarningTens() {
            return warningTens;
        }

        public boolean isWarningHundreds() {
            return warningHundreds;
        }
    }
}
