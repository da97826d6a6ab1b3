/*
 * Decides whether one glucose reading raises an alarm, returning 30501 for high, 30503 for severe
 * low, 30502 for low and -1 for none. Readings above zero are scaled by ten and compared with the
 * sensor's thresholds. The user's mute setting and the spacing since the last alarm of that kind
 * then decide the result. Spacing is counted in serial numbers between calls on the same instance,
 * using the last alarmed record kept in a field for each kind, and the setters turn minutes into
 * those steps.
 */
package com.jalmenex.monitor.app.core.calc;

import android.content.Context;

import com.vellanor.ble.sdk.core.entity.AppropriateLimits;
import com.vellanor.ble.sdk.core.entity.BgRecord;
import com.vellanor.ble.sdk.core.entity.LimitsSettings;
import com.telvitia.state.LogHelper;
import com.d.a.a.a.sensordb.SensorRecordHelper;

import java.util.ArrayList;

public class AlarmEvaluator {
    public int highAlarmInterval = 1; // 高血糖报警间隔（按序号计）
    public int lowAlarmInterval = 1; // 低血糖报警间隔（按序号计）
    public BgRecord lastHighAlarm; // 最后一次高血糖报警的记录
    public BgRecord lastLowAlarm; // 最后一次低血糖报警的记录
    public BgRecord lastSevereLowAlarm; // 最后一次严重低血糖报警的记录
    private Context context;
    public ArrayList<BgRecord> highAlarmHistory = new ArrayList<>();
    public ArrayList<BgRecord> lowAlarmHistory = new ArrayList<>();
    public int severeLowAlarmInterval = 1; // 严重低血糖报警间隔（按序号计）

    public AlarmEvaluator(Context context) {
        this.context = context;
    }

    // 评估是否报警，返回值-1表示不报警，返回值非-1表示报警类型
    public int evaluateAlarm(BgRecord record) {
        // 脏数据
        if (record.getGlucose() <= 0.0) {
            return -1;
        }

        // 读取报警设置
        LimitsSettings limitSettings = LimitsSettings.load(context);
        // 从报警阈值表中取出传感器所对应的报警阈值
        AppropriateLimits appropriateLimits = SensorRecordHelper.findBySensorId(context, record.getSensorId());
        // A sensor with no stored thresholds falls back to the defaults, so the comparisons below
        // never see null.
        if (appropriateLimits == null) {
            appropriateLimits = AppropriateLimits.createDefault();
        }

        // 如果数值比耐受高还高
        if (record.getGlucose()*10.0 >= appropriateLimits.getHyperglycemia()) {
            // Glucose is scaled by ten to match the integer thresholds: 13.5 becomes 135, which
            // meets a threshold of 135 because the test is inclusive.
            LimitsSettings.WarningLimits limitSetting = limitSettings.getHighLimits();
            LogHelper.info("报警","达到高血糖血糖报警阈值>>>"+record.getGlucose()*10.0+"阈值>>>>"+appropriateLimits.getHyperglycemia());
            // 如果被设置为永久静音
            if (limitSetting.isPermanentlyMuted()) {
                // Muting does not return here. A muted or too-early high reading goes on to the
                // low check below, which can only match if the low threshold is at or above the
                // high one.
                LogHelper.info("报警","高血糖报警>>>永久静音");
            } else {
                // 如果没有报过警，或者连续N次，则报警
                if (lastHighAlarm == null || record.getSerialNum() - lastHighAlarm.getSerialNum() >= highAlarmInterval) {
                    // With an interval of 10, an alarm at serial 10 blocks serials 11 to 19 and
                    // serial 20 fires again. With 1, every reading past the threshold alarms.
                    LogHelper.info("报警", "高血糖>>>报警>>>"+highAlarmInterval);
                    lastHighAlarm = record;
                    // The interval goes back to 1 after each alarm, so a value from the setter
                    // spaces only the next alarm of this kind.
                    highAlarmInterval = 1;
                    return 30501;
                }
            }
        }
        // 如果数值比耐受还低
        else if (record.getGlucose()*10.0 <= appropriateLimits.getSevereHypoglycemia()) {
            // Every path in this branch returns, so a reading at or below the severe threshold is
            // never also tested as a plain low. The branch is only reached when the high test
            // failed.
            LimitsSettings.WarningLimits limitSetting = limitSettings.getSevereLowLimits();
            LogHelper.info("报警","达到严重低血糖报警阈值>>>"+(record.getGlucose()*10.0)+"阈值>>>>"+appropriateLimits.getSevereHypoglycemia());
            if (limitSetting.isPermanentlyMuted()) {
                LogHelper.info("报警","严重低血糖>>>永久静音");
                return -1;
            }
            if (lastSevereLowAlarm != null && record.getSerialNum() - lastSevereLowAlarm.getSerialNum() < severeLowAlarmInterval) {
                return -1;
            }
            LogHelper.info("报警", "严重低血糖>>>报警>>>" + severeLowAlarmInterval);
            lastSevereLowAlarm = record;
            severeLowAlarmInterval = 1;
            return 30503;
        }
        // 如果数值比耐受还低
        if (record.getGlucose()*10.0 <= appropriateLimits.getHypoglycemia()) {
            LogHelper.info("报警","达到低血糖报警阈值>>>"+(record.getGlucose()*10.0)+"阈值>>>>"+appropriateLimits.getHypoglycemia());
            LimitsSettings.WarningLimits limitSetting = limitSettings.getLowLimits();
            // 如果被设置为永久静音
            if (limitSetting.isPermanentlyMuted()) {
                LogHelper.info("报警","低血糖>>>永久静音");
            } else {
                // 如果没有报过警，或者连续N次，则报警
                if (lastLowAlarm == null || record.getSerialNum() - lastLowAlarm.getSerialNum() >= lowAlarmInterval) {
                    LogHelper.info("报警","低血糖>>>报警>>>" +lowAlarmInterval);
                    lastLowAlarm = record;
                    lowAlarmInterval = 1;
                    return 30502;
                }
            }
        }
        return -1;
    }

    /**
     * Minutes become serial steps by integer division: 30 gives 10 and 5 gives 1. Values 0 to 2
     * give 0, which lets a reading alarm even at the same serial as the last alarm.
     */
    public void setHighAlarmInterval(int min) {
        this.highAlarmInterval = min / 3;
    }

    public void setLowAlarmInterval(int min) {
        this.lowAlarmInterval = min / 3;
    }

    public void setSevereLowAlarmInterval(int min) {
        this.severeLowAlarmInterval = min / 3;
    }
}
