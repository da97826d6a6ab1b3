/*
 * Converts glucose values between the stored form and the unit the user picked, read from
 * glucoseUnits in AppContext's data store. Mode 0 keeps the value and mode 1 scales it by 18. Any
 * other mode gives -1 from the numeric methods and "mmol/L" from getUnitLabel. toUnitInt takes
 * values stored in tenths, and fromUnitInt rounds down through integer division.
 */
package com.zendaza.utang.util;

import android.content.Context;

import com.zendaza.utang.AppContext;

/**
 * 操作血糖值单位转换的类
 * 单位模式：0 为 mmol/L，1 为 mg/dL
 */
public class UnitConverter {

    /**
     * 把本地存储的血糖值转换为用户选择的单位
     */
    public static double toUnitDouble(Context context,double toConvertFrom) {
        int unitMode = getUnitMode(context);
        switch (unitMode) {
            case 0:
                return toConvertFrom;

            case 1:
                return toConvertFrom * 18d;
        }
        // -1 marks a unit mode other than 0 or 1.
        return -1d;
    }


    /**
     * 把本地存储的血糖值转换为用户选择的单位
     */
    public static float toUnitFloat(Context context,float toConvertFrom) {
        int unitMode = getUnitMode(context);
        switch (unitMode) {
            case 0:
                return toConvertFrom;

            case 1:
                return toConvertFrom * 18f;
        }
        return -1f;
    }

    /**
     * 把本地存储的血糖值转换为用户选择的单位
     */
    public static double toUnitInt(Context context,int toConvertFrom) {
        int unitMode = getUnitMode(context);
        switch (unitMode) {
            case 0:
                // The int form is stored in tenths: 56 becomes 5.6.
                return toConvertFrom / 10d;

            case 1:
                // Tenths times 18 in one step: 56 × 1.8 = 100.8, the same as 5.6 × 18.
                return toConvertFrom * 1.8d;
        }
        return -1d;
    }

    public static double fromUnitDouble(Context context,double toConvertTo) {
        int unitMode = getUnitMode(context);
        switch (unitMode) {
            case 0:
                return toConvertTo;

            case 1:
                return toConvertTo / 18d;
        }
        return -1d;
    }

    public static int fromUnitInt(Context context,int toConvertTo) {
        int unitMode = getUnitMode(context);
        switch (unitMode) {
            case 0:
                return toConvertTo;

            case 1:
                // Integer division drops the fraction: 100 / 18 gives 5, not 5.56.
                return toConvertTo / 18;
        }
        return -1;
    }

    public static String getUnitLabel(Context context) {
        switch (getUnitMode(context)) {
            case 0:
                return "mmol/L";

            case 1:
                return "mg/dL";
        }
        // An unknown mode falls back to the mmol/L label, while the numeric methods return -1 for
        // it.
        return "mmol/L";
    }

    public static int getUnitMode(Context context) {
        // Throws ClassCastException if the application object is not an AppContext.
        AppContext appContext = (AppContext) context.getApplicationContext();
        return appContext.getDataStore().glucoseUnits;
    }
}
