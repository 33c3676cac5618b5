/*
 * Builds five preferences in code: background notification, vibrate, check interval, start hour
 * and end hour. Initial values for the interval and the hours come from the named preferences
 * file. The two checkboxes start from the PreferenceManager's own shared preferences. Each change
 * listener updates the visible summary and, for all but the background checkbox, writes the value
 * into the named file. Changing the interval or toggling background notification also stops and/or
 * starts CheckNewService. Items are added to the root screen in a fixed order.
 */
package cn.ralrotra.client55216;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

/**
 * Builds the notification settings screen in code. Values are mirrored into the
 * "cn.ralrotra.client55216_preferences" file that the check service reads.
 */
public class LocalSettingsActivity extends PreferenceActivity {

    /**
     * entries and entrieValues are parallel: label i names value i in milliseconds, e.g. 300000 ms
     * = 5 minutes and 3600000 ms = 1 hour.
     */
    final String[] entries = {"每5分钟", "每30分钟", "每小时"};
    final String[] entrieValues = {"300000", "1800000", "3600000"};
    /**
     * Start hours run 0–12 and end hours 13–24, so any chosen end hour is later than any chosen
     * start hour.
     */
    final String[] starttime = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12"};
    final String[] endtime = {"13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "24"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setPreferenceScreen(createPreferenceHierarchy());
        getListView().setBackgroundColor(Color.TRANSPARENT);
        getListView().setCacheColorHint(Color.TRANSPARENT);
        getListView().setBackgroundColor(getResources().getColor(R.color.contentbg));

    }

    private PreferenceScreen createPreferenceHierarchy() {
        // Root
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);


        SharedPreferences customSharedPreference = getSharedPreferences(
                "cn.ralrotra.client55216_preferences", Activity.MODE_PRIVATE);

        Boolean vibrate = customSharedPreference.getBoolean("vibrate", false);
        String lastID = customSharedPreference.getString("lastID", "0");
        String interval = customSharedPreference.getString("interval", "300000");
        String starttimestr = customSharedPreference.getString("starttime","7");
        String endtimestr = customSharedPreference.getString("endtime","20");
        // The background notification default comes from a string resource; only the text "1"
        // means on.
        Boolean defaultBackgroundNotification = getString(R.string.BackgroundNotification).equals("1");



        CheckBoxPreference bgNotificationCK = new CheckBoxPreference(this);
        bgNotificationCK.setTitle("启用后台通知");
        bgNotificationCK.setKey("bgnotification");
        bgNotificationCK.setDefaultValue(defaultBackgroundNotification);
        // This reads the PreferenceManager's shared preferences, not the named file opened above.
        boolean bchecked = getPreferenceManager().getSharedPreferences().getBoolean("bgnotification", defaultBackgroundNotification);
        bgNotificationCK.setSummary(bchecked ? "已开启" : "已关闭");
        bgNotificationCK.setChecked(bchecked);

        CheckBoxPreference VibrateCK = new CheckBoxPreference(this);
        VibrateCK.setTitle("通知时振动");
        VibrateCK.setKey("vibrate");
        VibrateCK.setDefaultValue(true);
        boolean vchecked = getPreferenceManager().getSharedPreferences().getBoolean("vibrate", true);
        VibrateCK.setSummary(vchecked ? "已开启" : "已关闭");
        VibrateCK.setChecked(vchecked);



        final ListPreference checkIntervalPref = new ListPreference(this);
        checkIntervalPref.setTitle("检查新内容");
        checkIntervalPref.setKey("checknewcontent");
        checkIntervalPref.setEntries(entries);
        checkIntervalPref.setEntryValues(entrieValues);
        checkIntervalPref.setValue(String.valueOf(interval));
        // The summary shows the label matching the stored millisecond value.
        checkIntervalPref.setSummary(checkIntervalPref.getEntry());


        checkIntervalPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                int i;
                // Finds the index of the chosen value to show its label. For example, "1800000"
                // stops at i = 1, giving "每30分钟".
                for (i = 0; i < entrieValues.length; i++) {
                    if (entrieValues[i].equals(newValue))
                        break;
                }
                checkIntervalPref.setSummary(entries[i]);
                // 记录查询间隔
                SharedPreferences mySharedPreferences = getSharedPreferences("cn.ralrotra.client55216_preferences",
                        Activity.MODE_PRIVATE);
                SharedPreferences.Editor editor = mySharedPreferences.edit();
                // The interval is stored as a millisecond string under "interval", separate from
                // this preference's own key "checknewcontent".
                editor.putString("interval", (String) newValue);
                editor.commit();
                // 重启新内容检查的服务
                stopService(new Intent(LocalSettingsActivity.this, CheckNewService.class));
                startService(new Intent(LocalSettingsActivity.this, CheckNewService.class));
                // Returning true also lets the ListPreference save the new value under its own
                // key.
                return true;
            }
        });


        final ListPreference startTimePref = new ListPreference(this);
        startTimePref.setTitle("检测开始时间");
        startTimePref.setKey("starttime");
        startTimePref.setEntries(starttime);
        startTimePref.setEntryValues(starttime);
        startTimePref.setValue(String.valueOf(starttimestr));
        // The hour is shown with the 点 suffix, e.g. "7" shows as "7点".
        startTimePref.setSummary(starttimestr + "点");


        startTimePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                startTimePref.setSummary((String) newValue + "点");
                // 记录开始时间
                SharedPreferences mySharedPreferences = getSharedPreferences("cn.ralrotra.client55216_preferences",
                        Activity.MODE_PRIVATE);
                SharedPreferences.Editor editor = mySharedPreferences.edit();
                // The start hour is kept as a string such as "7", not as an integer.
                editor.putString("starttime", (String) newValue);
                editor.commit();
                return true;
            }
        });


        final ListPreference endTimePref = new ListPreference(this);
        endTimePref.setTitle("检测结束时间");
        endTimePref.setKey("endtime");
        endTimePref.setEntries(endtime);
        endTimePref.setEntryValues(endtime);
        endTimePref.setValue(String.valueOf(endtimestr));
        endTimePref.setSummary(endtimestr + "点");


        endTimePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                endTimePref.setSummary((String) newValue + "点");
                // 记录结束时间
                SharedPreferences mySharedPreferences = getSharedPreferences("cn.ralrotra.client55216_preferences",
                        Activity.MODE_PRIVATE);
                SharedPreferences.Editor editor = mySharedPreferences.edit();
                editor.putString("endtime", (String) newValue);
                editor.commit();
                return true;
            }
        });

        bgNotificationCK.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference,
                                              Object newValue) {
                // Background notification is not written to the named file here. Only the service
                // is started or stopped, and the preference's own key keeps the checked state.
                if ((Boolean) newValue) {
                    startService(new Intent(LocalSettingsActivity.this, CheckNewService.class));

                    bgNotificationCK.setSummary("已启用");
                } else {
                    stopService(new Intent(LocalSettingsActivity.this, CheckNewService.class));
                    bgNotificationCK.setSummary("已关闭");

                }
                return true;
            }
        });


        VibrateCK.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference,
                                              Object newValue) {
                VibrateCK.setSummary((Boolean) newValue ? "已开启" : "已关闭");
                SharedPreferences shared = getSharedPreferences(
                        "cn.ralrotra.client55216_preferences", Activity.MODE_PRIVATE);
                // Mirrors the vibrate setting into the named file in addition to the preference's
                // own storage.
                shared.edit().putBoolean("vibrate", (Boolean) newValue).commit();
                return true;
            }
        });

        // Insertion order sets the on-screen order of the items.
        root.addPreference(bgNotificationCK);
        root.addPreference(VibrateCK);
        root.addPreference(checkIntervalPref);
        root.addPreference(startTimePref);
        root.addPreference(endTimePref);
        return root;
    }
}
