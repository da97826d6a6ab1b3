/*
 * Turns an integer device-state code into a human-readable message in either Chinese or English.
 * The public entry point logs the code, reads the JVM default locale on every call, and hands the
 * code to one of two lookup tables. Each table is a single switch that maps each known code to a
 * fixed string. Any other code yields a fallback message that embeds the number. The class holds
 * no state, so calls need no particular order and share nothing between them.
 */
package com.telvitia.state;

import java.util.Locale;

/**
 * Only static methods and no fields, so the class is used without creating an instance.
 */
public class BleStateMessages {

    /**
     * Picks the language at call time and returns the matching table's text. For example, code
     * 10102 under a zh_CN default locale gives "连接蓝牙设备成功", and under en_US gives "Connecting a
     * Bluetooth device successfully". Any language other than "zh", such as "fr" or "ja", falls to
     * the English table.
     */
    public static String describeState(int state) {
        // Logging runs on every call before the language check, with the raw code in the message,
        // so each lookup is recorded whichever table answers it.
        LogHelper.info("状态字符串", "TelviTiaClient.getState(" + state + ")");
        // The default locale is read fresh on each call rather than cached, so a change to
        // Locale.setDefault takes effect on the very next lookup.
        Locale locale = Locale.getDefault();
//      获得系统默认语言
        String language = locale.getLanguage();
        // Locale.getLanguage returns the lowercase language code without region, so zh_CN, zh_TW
        // and plain zh all match here. The comparison is exact, so "ZH" or "zh-CN" strings never
        // reach this test in that form.
        if (language.equals("zh")) {
            return describeStateZh(state);
        } else {
            return describeStateEn(state);
        }
    }

    /**
     * Unlike the English table, this method is public. Callers can use it directly to get Chinese
     * text regardless of locale, and that path skips the logging in describeState.
     */
    public static String describeStateZh(int state) {
        // The fallback is built before the switch and keeps the code visible. For example, 99999
        // yields "未知的状态[99999]" and -1 yields "未知的状态[-1]", so distinct unmapped codes stay
        // distinguishable in output.
        String unknownMessage = "未知的状态[" + state + "]";
        // Java rejects duplicate case labels, so each code maps to exactly one message, and the
        // order of the cases has no effect on the result.
        switch (state) {
            case 10101:
                return "正在连接蓝牙设备";
            case 10102:
                return "连接蓝牙设备成功";
            case 10103:
                return "连接蓝牙设备超时";

            // These are four-digit codes, separate from the five-digit 11101 family below, which
            // is about device running time. Dropping or adding a digit lands on an unrelated
            // message.
            case 1101:
                return "重连多次失败";
            case 1102:
                return "重连中";
            case 1103:
                return "重连扫描超时";

            case 10201:
                return "正在搜索服务";
            case 10202:
                return "发现服务通道";

            case 10301:
                return "正在同步时间";
            case 10302:
                return "同步时间成功";
            case 10303:
                return "同步时间没有响应";
            case 10304:
                return "同步时间超时";

            case 10401:
                return "正在绑定设备";
            case 10402:
                return "绑定设备成功";
            case 10403:
                return "绑定设备没有响应";
            case 10404:
                return "绑定设备超时";
            case 10406:
                return "绑定设备出错";


            // Two-digit codes for reading the device ID. They sit apart from the five-digit
            // families and from 0, so a code like 14 matches neither 10401 nor 11401.
            case 14:
                return "正在读取设备ID";
            case 15:
                return "读取设备ID成功";
            case 16:
                return "读取设备ID出错";

            case 17:
                return "读取设备ID没有响应";
            case 18:
                return "读取设备ID超时";


//   读取设备工作状态
            case 10501:
                return "读取设备工作状态";
            case 10502:
                return "读取设备工作状态成功";
            case 10503:
                return "读取设备工作状态没有响应";
            case 10504:
                return "读取设备工作状态超时";
            case 10505:
                return "读取设备工作状态完成";

//   读取设备工作日志
            case 10601:
                return "读取设备工作日志";
            case 10602:
                return "读取设备工作日志成功";
            case 10603:
                return "读取设备工作日志没有响应";
            case 10604:
                return "读取设备工作日志超时";
            case 10605:
                return "工作日志传输结束";


//   Request blood glucose data
            case 10701:
                return "正在请求血糖数据";
            case 10702:
                return "请求血糖数据成功";
            case 10703:
                return "请求血糖数据超时";
            // The request-glucose group jumps from 10703 to 10705. Code 10704 has no case here and
            // returns the unknown-state fallback.
            case 10705:
                return "获得电流值";

            // Numerically below the 10201 group but describing disconnection and closing. Their
            // position in the switch does not matter, only the exact value.
            case 10198:
                return "设备连接已断开";
            case 10199:
                return "连接已关闭";

            case 10801:
                return "正在获得固件版本";
            case 10802:
                return "获取固件版本成功";
            case 10803:
                return "获得固件版本超时";
            case 10804:
                return "获得固件版本超时多次";

            case 10901:
                return "正在获取参比";
            case 10902:
                return "获取参比响应";
            case 10903:
                return "获取参比超时";
            case 10904:
                return "获取参比失败";

            case 11001:
                return "正在获取设备电池电压";
            case 11002:
                return "获取设备电池电压响应";
            case 11003:
                return "获取设备电池电压超时";
            case 11004:
                return "获取设备电池电压失败";

            case 11101:
                return "正在获取设备运行时间";
            case 11102:
                return "获取设备运行时间响应";
            case 11103:
                return "获取设备运行时间超时";
            case 11104:
                return "获取设备运行时间失败";

            case 11201:
                return "正在发送参比";
            case 11202:
                return "发送参比响应";
            case 11203:
                return "发送参比超时";
            case 11204:
                return "发送参比失败";


            // Firmware upgrade request codes use five digits. The "start upgrade" codes that
            // follow use four digits (1201–1205), a different family from the 12201
            // warning-threshold codes further down.
            case 11301:
                return "正在请求固件升级";
            case 11302:
                return "请求固件升级已响应";
            case 11303:
                return "请求固件升级超时";
            case 11304:
                return "重请求固件升级失败";

            // Four-digit start-upgrade codes. Code 1201 here and 12201 below differ by one digit
            // but return unrelated texts.
            case 1201:
                return "正在请求固件开始升级";
            case 1202:
                return "请求固件开始升级已响应";
            case 1203:
                return "请求固件开始升级超时";
            case 1204:
                return "重请求开始固件升级";
            case 1205:
                return "重请求开始固件升级失败";


            case 11401:
                return "正在发送固件数据";
            case 11402:
                return "发送固件数据已响应";
            case 11403:
                return "发送固件数据超时";
            case 11404:
                return "重发送固件数据失败";
            case 11405:
                return "重发送固件数据";
            case 11406:
                return "发送固件数据已完成";


            case 12201:
                return "正在发送警告阈值";
            case 12202:
                return "发送警告阈值响应";
            case 12203:
                return "正在警告阈值超时";
            case 12204:
                return "发送警告阈值超时多次";

            case 13201:
                return "正在请求警告阈值";
            case 13202:
                return "请求警告阈值响应";
            case 13203:
                return "请求警告阈值超时";
            case 13204:
                return "请求警告阈值超时多次";


            // From here the texts describe monitoring progress (the 20xxx codes). The 30xxx cases
            // that follow are alerts shown to the user.
            case 20101:
                return "本次监测已结束";
            case 20102:
                return "监测中";


            case 20201:
                return "传感器初始中";
            case 20202:
                return "数据初始化中";


            case 20301:
                return "正在校验数据";
            case 20302:
                return "校验数据成功";
            case 20303:
                return "监测结束，正在校验数据";
            case 20304:
                return "监测结束，校验数据结束";


            case 30101:
                return "血糖电流过小警报";
            case 30102:
                return "血糖电流过大警报";

//      血糖过高-过低警报
            case 30501:
                return "您的血糖过高";
            case 30502:
                return "您已低血糖";
            case 30503:
                return "您已严重低血糖";

//      当前电流过高-过低警报
            case 30601:
                return "当前电流过高";
            case 30602:
                return "当前电流过低";

            // Placed after the 30601 group although numerically lower. The switch matches by
            // value, so this ordering changes nothing.
            case 30201:
                return "电量低警报";

//      本次佩戴结束时，电量过低：Low Reserve Alert
            case 30701:
                return "设备低电量，请在本次佩戴结束后联系客服！";


//     日志存储区已满报警：Logging Area Full Alert
            case 30301:
                return "日志存储区已满报警";


//     传感器已到期限警报：Sensor is to (Coming to End of Period) Alert
            case 30401:
                return "传感器已到期限警报";

//     提醒进行时间校正
            case 30801:
                return "提醒用户进行时间校验";

//     未连接
            case 0:
                // Zero has its own case, so the not-connected state is never reported through the
                // unknown-state fallback.
                return "未连接";


            default:
                // Reached for every code not listed above, including negatives and values outside
                // all the families.
                return unknownMessage;
        }
    }

    /**
     * Private, so it is reachable only through describeState, after logging. It covers exactly the
     * same set of codes as the Chinese table. Any new code must be added to both switches, or the
     * language missing it will report the code as unknown.
     */
    private static String describeStateEn(int state) {
        // Fallback text differs in layout from the Chinese one, with a space before the bracket.
        // For example, 99999 gives "unknown state [99999]".
        String unknownMessage = "unknown state [" + state + "]";
        // Same structure as the Chinese switch. Java requires each label to be unique, and
        // matching is by exact value, so case order is irrelevant.
        switch (state) {
            case 10101:
                return "Connecting a Bluetooth device";
            case 10102:
                return "Connecting a Bluetooth device successfully";
            case 10103:
                return "Connecting a Bluetooth device timed out";

            // Four-digit reconnect codes, kept distinct from 11101–11104 below.
            case 1101:
                return "reconnect repeatedly failed";
            case 1102:
                return "reconnection in";
            case 1103:
                return "Scan Timeout reconnection";

            case 10201:
                return "正在搜索服务";
            case 10202:
                return "discovery service channel";

            case 10301:
                return "Synchronizing Time";
            case 10302:
                return "synchronize time success";
            case 10303:
                return "synchronize time no response";
            case 10304:
                return "Synchronization Timeout";

            case 10401:
                return "are binding equipment";
            case 10402:
                return "Bind device successfully";
            case 10403:
                return "binding device does not respond";
            case 10404:
                return "Bind device timed out";
            case 10406:
                return "Bind device error";

            // Two-digit device-ID codes, matching the 14–18 range in the Chinese table.
            case 14:
                return "Reading Device ID";
            case 15:
                return "read the device ID success";
            case 16:
                return "Read Device ID Error";

            case 17:
                return "read the device ID is not responding";
            case 18:
                return "read the device ID timed out";

//   read the device working state
            case 10501:
                return "read the device working state";
            case 10502:
                return "read the device working state success";
            case 10503:
                return "read the state of equipment does not respond";
            case 10504:
                return "read the device working status timed out";
            case 10505:
                return "read complete state of equipment";

//   read the device logbook
            case 10601:
                return "read the device logbook";
            case 10602:
                return "read the device logbook success";
            case 10603:
                return "read the device logbook not responding";
            case 10604:
                return "read the device logbook timed out";
            case 10605:
                return "Logbook transferred";


//   Request blood glucose data
            case 10701:
                return "is requesting blood glucose data";
            case 10702:
                return "Request glucose data success";
            case 10703:
                return "blood glucose data request timed out";
            // As in the Chinese table, 10704 has no case and falls through to the fallback.
            case 10705:
                return "获得电流值";


            // These two codes lie below the 10201 group numerically but are matched by exact
            // value, like every other case.
            case 10198:
                return "device connection has been disconnected.";
            case 10199:
                return "Connection closed";

            case 10801:
                return "正在获得固件版本";
            case 10802:
                return "Get Firmware Version success";
            case 10803:
                return "get firmware timed out";
            case 10804:
                return "get firmware version Timeout times";

            case 10901:
                return "正在获取参比";
            case 10902:
                return "获取参比响应";
            case 10903:
                return "获取参比超时";
            case 10904:
                return "获取参比失败";

            case 11001:
                return "正在获取设备电池电压";
            case 11002:
                return "获取设备电池电压响应";
            case 11003:
                return "获取设备电池电压超时";
            case 11004:
                return "获取设备电池电压失败";

            case 11101:
                return "正在获取设备运行时间";
            case 11102:
                return "获取设备运行时间响应";
            case 11103:
                return "获取设备运行时间超时";
            case 11104:
                return "获取设备运行时间失败";

            case 11201:
                return "正在发送参比";
            case 11202:
                return "发送参比响应";
            case 11203:
                return "发送参比超时";
            case 11204:
                return "发送参比失败";

            case 11301:
                return "正在请求固件升级";
            case 11302:
                return "请求固件升级已响应";
            case 11303:
                return "请求固件升级超时";
            case 11304:
                return "重请求固件升级失败";

            // Four-digit start-upgrade codes, separate from the 12201 warning-threshold family.
            case 1201:
                return "正在请求固件开始升级";
            case 1202:
                return "请求固件开始升级已响应";
            case 1203:
                return "请求固件开始升级超时";
            case 1204:
                return "重请求开始固件升级";
            case 1205:
                return "重请求开始固件升级失败";


            case 11401:
                return "正在发送固件数据";
            case 11402:
                return "发送固件数据已响应";
            case 11403:
                return "发送固件数据超时";
            case 11404:
                return "重发送固件数据失败";
            case 11405:
                return "重发送固件数据";
            case 11406:
                return "发送固件数据已完成";


            case 12201:
                return "正在发送警告阈值";
            case 12202:
                return "发送警告阈值响应";
            case 12203:
                return "正在警告阈值超时";
            case 12204:
                return "发送警告阈值超时多次";

            case 13201:
                return "正在请求警告阈值";
            case 13202:
                return "请求警告阈值响应";
            case 13203:
                return "请求警告阈值超时";
            case 13204:
                return "请求警告阈值超时多次";


            // Monitoring-progress codes (20xxx), followed by alert codes (30xxx), mirroring the
            // Chinese table's grouping.
            case 20101:
                return "The monitoring has finished";
            case 20102:
                return "is in Monitoring";


            case 20201:
                return "Sensor initialization";
            case 20202:
                return "Data initialization";

            case 20301:
                return "is verifying the data";
            case 20302:
                return "check data success";
            case 20303:
                return "monitor end, it is verifying the data";
            case 20304:
                return "end monitoring, calibration data end";

            case 30101:
                return "glycemic current is too small Alerts";
            case 30102:
                return "Excessive current";

//      血糖过高-过低警报
            case 30501:
                return "Warning: Your glucose is high";
            case 30502:
                return "Warning: Your glucose is low";
            case 30503:
                return "Warning:Your glucose is severe low";

//      当前电流过高-过低警报
            case 30601:
                return "The present current is too high";
            case 30602:
                return "The present current is too low";

            // Out of numeric order relative to the 30601 group, which has no effect on matching.
            case 30201:
                return "low battery alarm";

//      本次佩戴结束时，电量过低：Low Reserve Alert
            case 30701:
                return "The device is in low power,please contact customer service after the wearing.";

//     日志存储区已满报警：Logging Area Full Alert
            case 30301:
                return "log storage area is full alarm";

//     传感器已到期限警报：Sensor is to (Coming to End of Period) Alert
            case 30401:
                return "sensor is to alert period";

//     提醒进行时间校正
            case 30801:
                return "remind the user to calibrate the time";

//     未连接
            case 0:
                // Zero is mapped explicitly so it never hits the fallback.
                return "not connected";

            default:
                // Any code absent from this switch, including negative values, ends here with the
                // number embedded in the message.
                return unknownMessage;
        }
    }
}
