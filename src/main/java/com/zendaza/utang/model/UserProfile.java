/*
 * Holds a user's profile as strings plus an int diabetes type, and moves it to and from the app's
 * default shared preferences. loadFromPrefs() reads each key with a default and builds a profile
 * through the full constructor; saveToPrefs() writes the same keys back, storing diabetesType as a
 * string, and clearPrefs() wipes the whole preference file. The extra JSON field is never read
 * from or written to preferences, and toString() leaves it out.
 */
package com.zendaza.utang.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.Serializable;

/**
 * Serializable, so every field, extraJson included, goes into the serialized form.
 */
public class UserProfile implements Serializable {

    private String uid;

    private String name;

    private String username;

    private String type;

    private String sex;

    private String birth;

    private String height;

    private String weight;

    private String phone;

    private String headpic;

    /**
     * bleName and bleAddress, like longitude and latitude, have no getters or setters; they are
     * set only by the constructors and read only by saveToPrefs() and toString().
     */
    private String bleName;

    private String bleAddress;

    private String normalBg;

    private String longitude;

    private String latitude;

    //糖尿病类型
    private int diabetesType;

    //确诊时间
    private String confirmedData;

    //其他资料（JSON）
    private String extraJson = "";


    /**
     * Every string field starts empty and diabetesType at 0; extraJson gets its empty value from
     * its initializer instead.
     */
    public UserProfile() {
        this.uid = "";
        this.name = "";
        this.username = "";
        this.type = "";
        this.sex = "";
        this.birth = "";
        this.height = "";
        this.weight = "";
        this.phone = "";
        this.headpic = "";
        this.bleName = "";
        this.bleAddress = "";
        this.normalBg = "";
        this.longitude = "";
        this.latitude = "";
        this.diabetesType = 0;
        this.confirmedData = "";
    }

    /**
     * Missing keys give empty strings, except sex, which defaults to "1", and diabetes_type, which
     * defaults to "0".
     */
    public static UserProfile loadFromPrefs(Context ctx) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        String mem_uid = pref.getString("uid", "");
        String mem_name = pref.getString("name", "");
        String mem_username = pref.getString("username", "");
        String mem_type = pref.getString("type", "");
        String mem_sex = pref.getString("sex", "1");
        String mem_birth = pref.getString("birth", "");
        String mem_height = pref.getString("height", "");
        String mem_weight = pref.getString("weight", "");
        String men_phone = pref.getString("phone", "");
        String mem_headpic = pref.getString("headpic", "");
        String es_ble_name = pref.getString("ble_name", "");
        String es_ble_address = pref.getString("ble_address", "");
        String normal_bg = pref.getString("normal_bg", "");
        String longitude = pref.getString("longitude", "");
        String latitude = pref.getString("latitude", "");
        String diabetes_type = pref.getString("diabetes_type", "0");
        // A stored "3" gives 3 and an empty string gives 0; text that is not an integer, such as
        // "abc", throws NumberFormatException out of loadFromPrefs().
        int diabetesTypeValue = Integer.parseInt(diabetes_type.isEmpty() ? "0" : diabetes_type);
        String confirmed_data = pref.getString("confirmed_data", "");
        // Arguments are positional and nearly all strings, so their order must match the
        // constructor's parameter list; a swap would still compile.
        UserProfile profile = new UserProfile(mem_uid,
                mem_name,
                mem_username,
                mem_type,
                mem_sex,
                mem_birth,
                mem_height,
                mem_weight,
                men_phone,
                mem_headpic,
                es_ble_name,
                es_ble_address,
                normal_bg,
                longitude,
                latitude,
                diabetesTypeValue,
                confirmed_data
        );
        return profile;
    }

    /**
     * Writes the same keys loadFromPrefs() reads, so a save followed by a load gives back these
     * fields; extraJson is not stored.
     */
    public static void saveToPrefs(Context ctx, UserProfile profile) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString("uid", profile.uid);
        edit.putString("name", profile.name);
        edit.putString("username", profile.username);
        edit.putString("type", profile.type);
        edit.putString("sex", profile.sex);
        edit.putString("birth", profile.birth);
        edit.putString("height", profile.height);
        edit.putString("weight", profile.weight);
        edit.putString("phone", profile.phone);
        edit.putString("headpic", profile.headpic);
        edit.putString("ble_name", profile.bleName);
        edit.putString("ble_address", profile.bleAddress);
        edit.putString("normal_bg", profile.normalBg);
        edit.putString("longitude", profile.longitude);
        edit.putString("latitude", profile.latitude);
        // Stored as a string, for example 2 becomes "2", because loadFromPrefs() reads it with
        // getString and parses it.
        edit.putString("diabetes_type", String.valueOf(profile.diabetesType));
        edit.putString("confirmed_data", profile.confirmedData);
        // commit() writes synchronously and blocks the calling thread until done, unlike apply().
        edit.commit();
    }

    public static void clearPrefs(Context ctx) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor edit = pref.edit();
        // clear() removes every key in the default preference file, including any that are not
        // profile keys.
        edit.clear();
        edit.commit();
    }


    /**
     * Takes values as given with no checks, so null arguments stay null; es_ble_name and
     * es_ble_address fill bleName and bleAddress.
     */
    public UserProfile(String uid, String name, String username, String type, String sex, String birth, String height, String weight, String phone, String headpic, String es_ble_name, String es_ble_address, String normal_bg, String longitude, String latitude,int diabetes_type, String confirmed_data) {
        this.uid = uid;
        this.name = name;
        this.username = username;
        this.type = type;
        this.sex = sex;
        this.birth = birth;
        this.height = height;
        this.weight = weight;
        this.phone = phone;
        this.headpic = headpic;
        this.bleName = es_ble_name;
        this.bleAddress = es_ble_address;
        this.normalBg = normal_bg;
        this.longitude = longitude;
        this.latitude = latitude;
        this.diabetesType = diabetes_type;
        this.confirmedData = confirmed_data;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * type has only a setter; saveToPrefs() and toString() are its only readers.
     */
    public void setType(String type) {
        this.type = type;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getBirth() {
        return birth;
    }

    public void setBirth(String birth) {
        this.birth = birth;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getWeight() {
        return weight;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getHeadpic() {
        return headpic;
    }

    public void setHeadpic(String headpic) {
        this.headpic = headpic;
    }

    public String getNormalBg() {
        return normalBg;
    }

    public void setNormalBg(String normalBg) {
        this.normalBg = normalBg;
    }

    /**
     * diabetesType has no getter either; saveToPrefs() and toString() read it.
     */
    public void setDiabetesType(int diabetesType){
        this.diabetesType = diabetesType;
    }

    /**
     * extraJson can be set but is read nowhere in this class, not even by toString().
     */
    public void setExtraJson(String extraJson) {
        this.extraJson = extraJson;
    }

    public String getConfirmedData() {
        return confirmedData;
    }

    public void setConfirmedData(String confirmedData) {
        this.confirmedData = confirmedData;
    }

    @Override
    public String toString() {
        // Labels keep the mem_ and men_ prefixes of loadFromPrefs() locals rather than the field
        // names, and the int diabetesType is quoted like the strings.
        return "User{" +
                "uid='" + uid + '\'' +
                ", mem_name='" + name + '\'' +
                ", mem_username='" + username + '\'' +
                ", mem_type='" + type + '\'' +
                ", mem_sex='" + sex + '\'' +
                ", mem_birth='" + birth + '\'' +
                ", mem_height='" + height + '\'' +
                ", mem_weight='" + weight + '\'' +
                ", men_phone='" + phone + '\'' +
                ", mem_headpic='" + headpic + '\'' +
                ", diabetes_type='" + diabetesType + '\'' +
                ", confirmed_data='" + confirmedData + '\'' +
                ", ble_name='" + bleName + '\'' +
                ", ble_address='" + bleAddress + '\'' +
                ", normal_bg='" + normalBg + '\'' +
                ", longitude='" + longitude + '\'' +
                ", latitude='" + latitude + '\'' +
                '}';
    }
}
