/*
 * Hosts the app's settings screen. onCreate puts MainPreferenceFragment into the content area, and
 * the fragment builds the list from an XML resource. It then adjusts titles, summaries and enabled
 * states from API level, the ad-free flag and login state, and attaches click handlers that hand
 * off to AppController. Between onResume and onPause the activity listens for shared-preference
 * writes: it mirrors some values into SQLite_Settings, restarts or reconfigures ThePlugService, or
 * raises AppController.ApplySettingsRestart. A static listener keeps list and text summaries in
 * step with stored values, and a granted update permission starts the APK download.
 */
package com.dradelia.theplug.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.dradelia.theplug.R;
import com.dradelia.theplug.app.AppController;
import com.dradelia.theplug.app.ChangeLogDialog;
import com.dradelia.theplug.app.ThePlugService;
import com.dradelia.theplug.databases.SQLite_Settings;

import java.util.HashMap;

/**
 * Presents the application settings as a single list of preferences.
 */
public class SettingsPrefActivity extends AppCompatPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    private final static String TAG = SettingsPrefActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The up arrow enabled here is handled in onOptionsItemSelected as a back press.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // replace, rather than add, keeps a single settings fragment in the content area.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new MainPreferenceFragment())
                .commit();

    }

    /**
     * Only fires while the screen is between onResume and onPause, because that is when this
     * listener is registered. Each branch compares the changed key with a string resource, so one
     * write can match at most one key.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The remote-view notification setting is stored in SQLite_Settings as well as shared
        // preferences. If music is playing, the service is told to leave the foreground so the
        // notification can be rebuilt.
        if(getString(R.string.key_remote_view_notification).equals(key)){
            boolean myBool = sharedPreferences.getBoolean(key, false);
            SQLite_Settings.updateRemoteViewBool(myBool);
            AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null && audioManager.isMusicActive()) {Intent stopIntent = new Intent(getApplicationContext(), ThePlugService.class);
                stopIntent.setAction("com.dradelia.theplug.action.stopforeground");
                startService(stopIntent);
                // After a 1500 ms delay, which gives the service time to handle the stop action,
                // the last played track is reloaded from playingSQLiteDatabase and playback state
                // is rebuilt through getFileSize.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        HashMap<String, String> played = AppController.playingSQLiteDatabase.getPlayed();
                        // An empty map means nothing was saved, so no state is restored. Otherwise
                        // each numeric field goes through Integer.parseInt, and a missing or
                        // non-numeric entry throws NumberFormatException on the main thread.
                        if(!played.isEmpty()) {
                            AppController.BUFFERING_LEVEL = Integer.parseInt(played.get("buffering_level"));
                            AppController.COUNTER = Integer.parseInt(played.get("counter"));
                            AppController.MEDIAMAX = Integer.parseInt(played.get("mediamax"));
                            AppController.NAME = played.get("name");
                            AppController.SONG_LENGTH = Integer.parseInt(played.get("song_length"));
                            AppController.ARTIST_NAME = played.get("artist_name");
                            AppController.ALBUM_NAME = played.get("album_name");
                            AppController.SONG_ID = Integer.parseInt(played.get("song_id"));
                            AppController.PLAYLIST_ID = Integer.parseInt(played.get("playlist_id"));
                            AppController.ADAPTER = played.get("adapter");
                            AppController.ITEM_COUNT = Integer.parseInt(played.get("item_count"));
                            AppController.AUDIOLINK = played.get("audioLink");
                            AppController.ALBUM_IMAGE = played.get("image");
                            AppController.PPOSITION = Integer.parseInt(played.get("position"));
                            AppController.ALBUM_ID = Integer.parseInt(played.get("album_id"));

                            // Playback state is passed back in the paused state, along with the
                            // restored counters and the saved audio list.
                            AppController.getFileSize(SettingsPrefActivity.this, AppController.NAME, AppController.ARTIST_NAME, AppController.ALBUM_NAME, AppController.ALBUM_IMAGE, null, AppController.AUDIOLINK, AppController.PPOSITION, getString(R.string.paused_key), AppController.SONG_ID, AppController.PLAYLIST_ID, AppController.ITEM_COUNT, AppController.nowPlayingPrefs.loadAudio(), AppController.MEDIAMAX, AppController.COUNTER);
                        }
                    }
                }, 1500);
            }
        }
        // Album layout and order only take effect after a restart, so these changes just raise the
        // ApplySettingsRestart flag for other screens to act on.
        if(getString(R.string.key_display_album_as_list).equals(key)){
            AppController.ApplySettingsRestart = true;
        }
        if(getString(R.string.key_album_display_order).equals(key)){
            AppController.ApplySettingsRestart = true;
        }
        if(getString(R.string.key_cache_albums).equals(key)){
            boolean myBool = sharedPreferences.getBoolean(key,false);
            // Cached albums only need a restart when caching is switched on; switching it off
            // leaves the flag unchanged.
            if(myBool) {
                AppController.ApplySettingsRestart = true;
            }
        }

        if(getString(R.string.key_disable_adlib).equals(key)){
            boolean myBool = sharedPreferences.getBoolean(key, false);
            // The ad-lib flag is persisted first, and the service is then started again with the
            // shared service intent so it can act on the new value.
            SQLite_Settings.updateAdLibBool(myBool);
            startService(AppController.serviceIntent);
        }
    }


    @Override
    public void onResume(){
        super.onResume();
        // Registering in onResume and unregistering in onPause limits change callbacks to the time
        // the screen is in the foreground.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        // Unregistering before super.onPause keeps a pending preference write from reaching this
        // activity while it pauses.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    /**
     * Sets Menu Options
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Both items come from one menu resource, and exactly one of login or logout is visible,
        // depending on the session.
        getMenuInflater().inflate(R.menu.menu_login, menu);
        MenuItem login = menu.findItem(R.id.menu_login);
        MenuItem logout = menu.findItem(R.id.menu_logout);

        if (AppController.session.isLoggedIn()) {
            logout.setVisible(true);
            login.setVisible(false);
        } else {
            logout.setVisible(false);
            login.setVisible(true);
        }

        return true;
    }

    /**
     * Handles the home button and the login/logout menu items.
     *
     * @param item is the selected MenuItem
     * @return the result of the default handler
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The home case does not return, so it still falls through to the switch and to the
        // default handler below.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        switch (item.getItemId()){
            case R.id.menu_login:
                AppController.loginDialog(this);
                break;
            case R.id.menu_logout:
                AppController.LogoutUser(this, getString(R.string.title_activity_settings));
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
        // Returning true lets the new value be saved. The summary shown is derived from the
        // incoming value, not from the stored one.
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            String stringValue = value.toString();

            if (preference instanceof ListPreference) {
                // For list preferences, look up the correct display value in
                // the preference's 'entries' list.
                ListPreference listPreference = (ListPreference) preference;
                // findIndexOfValue gives -1 when the value is not among the entry values,
                // including the empty string used when nothing is stored, and the summary is then
                // cleared to null. For example, a value found at index 1 shows entries[1] as the
                // summary.
                int index = listPreference.findIndexOfValue(stringValue);

                // Set the summary to reflect the new value.
                preference.setSummary(
                        index >= 0
                                ? listPreference.getEntries()[index]
                                : null);

            } else if (preference instanceof RingtonePreference) {
                // For ringtone preferences, look up the correct display value
                // using RingtoneManager.
                if (!TextUtils.isEmpty(stringValue)) {
                    Ringtone ringtone = RingtoneManager.getRingtone(
                            preference.getContext(), Uri.parse(stringValue));

                    if (ringtone != null) {

                        // Set the summary to reflect the new ringtone display
                        // name.
                        String name = ringtone.getTitle(preference.getContext());
                        preference.setSummary(name);
                    }
                }

            } else if (preference instanceof EditTextPreference){

                // Among text preferences only key_gallery_name shows its value as the summary; any
                // other keeps the summary it already has.
                if (preference.getKey().equals("key_gallery_name")){
                    preference.setSummary(stringValue);
                }

            } else {
                // For all other preferences, set the summary to the value's simple string representation.
                preference.setSummary(stringValue);
            }
            return true;
        }

    };

    /**
     * Binds a preference's summary to its value. More specifically, when the preference's value is changed,
     * its summary (line of text below the preference title) is updated to reflect the value. The summary is also
     * immediately updated upon calling this method. The exact display format is dependent on the type of preference.
     *
     * @see #sBindPreferenceSummaryToValueListener
     */
    private static void bindPreferenceSummaryToValue(Preference preference) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

        // Trigger the listener immediately with the preference's current value.
        sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
                PreferenceManager
                        .getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), ""));
    }

    /**
     * Only the update permission request is handled; an empty grantResults array, as when the
     * request is interrupted, is treated as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case AppController.UPDATE_REQUEST_CODE: {
                // Download the update only once the permission is granted
                if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The download URL is the download base plus the APK file name. It is checked
                    // with fileExists before UpdateApp starts, and the user is told when the file
                    // is missing.
                    String updateURL = AppController.BaseURLForFileDownload + "ThePlug.apk".replaceAll("\\s", "%20");
                    if (AppController.fileExists(updateURL)) {
                        AppController.UpdateApp(this, updateURL);
                    } else {
                        AppController.showToastShort(this, getString(R.string.update_file_unavailable));
                    }
                }
                break;
            }
            default:
                break;
        }
    }


    /**
     * This fragment shows preferences found in the pref_main.xml.
     */
    public static class MainPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The XML must be loaded first; every findPreference call below depends on the
            // preferences it defines.
            addPreferencesFromResource(R.xml.pref_main);

            // The version summary is the app version, a line break, then the codename title,
            // separator and codename.
            String versionSummary = AppController.appVersion() + getString(R.string.line_break);
            String codenameSummary = getString(R.string.title_version_codename) + getString(R.string.title_separator) + "Canning Town";

            getPreferenceScreen().findPreference(getString(R.string.key_version))
                    .setSummary(versionSummary+codenameSummary);

            //disable Lollipop specific option if api level is lesser than 21
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // Below API 21 the remote-view option is defaulted off, disabled, and given a
                // summary saying Lollipop is required.
                getPreferenceScreen().findPreference(getString(R.string.key_remote_view_notification)).setDefaultValue(false);
                getPreferenceScreen().findPreference(getString(R.string.key_remote_view_notification)).setEnabled(false);
                getPreferenceScreen().findPreference(getString(R.string.key_remote_view_notification)).setSummary(getString(R.string.lollipop_required_option));
            }

            // Without the ad-free flag, four options get the ad-free suffix in their title and are
            // disabled, and the hashtag entry becomes a subscribe offer.
            boolean ad_free = AppController.defaultSharedPrefs.getBoolean(getString(R.string.key_adfree), false);
            if(!ad_free) {
                String hashtag = getString(R.string.title_separator) + getString(R.string.title_adfree);
                getPreferenceScreen().findPreference(getString(R.string.key_controller_visibility)).setTitle(getString(R.string.title_controller_visibility) + hashtag);
                getPreferenceScreen().findPreference(getString(R.string.key_display_album_as_list)).setTitle(getString(R.string.title_display_album_as_list) + hashtag);
                getPreferenceScreen().findPreference(getString(R.string.key_album_display_order)).setTitle(getString(R.string.title_album_display_order) + hashtag);
                getPreferenceScreen().findPreference(getString(R.string.key_disable_adlib)).setTitle(getString(R.string.title_disable_adlib) + hashtag);
                getPreferenceScreen().findPreference(getString(R.string.key_controller_visibility)).setEnabled(false);
                getPreferenceScreen().findPreference(getString(R.string.key_display_album_as_list)).setEnabled(false);
                getPreferenceScreen().findPreference(getString(R.string.key_album_display_order)).setEnabled(false);
                getPreferenceScreen().findPreference(getString(R.string.key_disable_adlib)).setEnabled(false);
                getPreferenceScreen().findPreference(getString(R.string.key_hashtag_edition)).setTitle(getString(R.string.title_subscribe_hashtag));
                getPreferenceScreen().findPreference(getString(R.string.key_hashtag_edition)).setSummary(getString(R.string.summary_hashtag_edition));

                if (!"#ThePlug".equalsIgnoreCase("#ThePlug")) {
                    getPreferenceScreen().findPreference(getString(R.string.key_hashtag_edition)).setEnabled(false);
                }

            } else {
                // For ad-free users the hashtag entry shows the stored days-since-purchase text,
                // with a fallback message when it is absent, and cannot be tapped.
                getPreferenceScreen().findPreference(getString(R.string.key_hashtag_edition)).setTitle(getString(R.string.title_hashtag_edition));
                getPreferenceScreen().findPreference(getString(R.string.key_hashtag_edition)).setSummary(AppController.defaultSharedPrefs.getString(AppController.daysSincePurchase, getString(R.string.unable_to_retrieve_subscription)));
                getPreferenceScreen().findPreference(getString(R.string.key_hashtag_edition)).setEnabled(false);

            }


            // Bind the summaries of EditText/List/Dialog/Ringtone preferences
            // to their values. When their values change, their summaries are
            // updated to reflect the new value, per the Android Design
            // guidelines.
            bindPreferenceSummaryToValue(findPreference(getString(R.string.key_controller_visibility)));
            // Binding also runs the listener once with the stored value, so both summaries are
            // correct as soon as the screen opens.
            bindPreferenceSummaryToValue(findPreference(getString(R.string.key_album_display_order)));


            //change_log.xml changelog button
            Preference changeLogPref = findPreference(getString(R.string.key_change_log));
            // The click handlers below return true to mark each click as handled.
            changeLogPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    ChangeLogDialog changelogDialog = new ChangeLogDialog(getActivity());
                    changelogDialog.show();
                    return true;
                }
            });

            //version button
            Preference versionPref = findPreference(getString(R.string.key_version));
            versionPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    AppController.appEULA(getActivity());
                    return true;
                }
            });

            //check for update button
            Preference updatePref = findPreference(getString(R.string.key_check_for_update));
            updatePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // An update check only runs with a data connection; otherwise the user is told
                    // a network is needed.
                    if(AppController.isDataConnectionAvailable(getActivity()))
                        AppController.checkUpdate(getActivity(), getString(R.string.manual_key));
                    else
                        AppController.showToastShort(getActivity(), getString(R.string.network_a_must));
                    return true;
                }
            });

            //send feedback button
            Preference feedbackPref = findPreference(getString(R.string.key_send_feedback));
            feedbackPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    AppController.sendFeedback(getActivity());
                    return true;
                }
            });

            //clear user data button
            Preference clearDataPref = findPreference(getString(R.string.key_clear_data));
            clearDataPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Clearing data asks for confirmation first; only the positive button calls
                    // clearApplicationData, and the negative button just dismisses the dialog.
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                            getActivity(), R.style.IntoxDarkPDialog);
                    alertDialogBuilder.setTitle(getString(R.string.app_name));

                    // set dialog message
                    alertDialogBuilder
                            .setMessage(getString(R.string.clear_settings_message))
                            .setCancelable(true)
                            .setPositiveButton(getString(R.string.alert_dialog_yes),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            AppController.clearApplicationData(getActivity());
                                        }
                                    })
                            .setNegativeButton(getString(R.string.alert_dialog_no),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });

                    // create alert dialog
                    AlertDialog alertDialog = alertDialogBuilder.create();

                    // show it
                    alertDialog.show();
                    return true;
                }
            });

            //login/logout button
            Preference logoutPref = findPreference(getString(R.string.key_logout));
            // The same preference opens account editing for a logged-in user and the login dialog
            // otherwise. The choice is fixed when the fragment is created, so it reflects the
            // session at that time.
            if (AppController.session.isLoggedIn()) {
                getPreferenceScreen().findPreference(getString(R.string.key_logout)).setTitle(R.string.edit_account);
                logoutPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        AppController.loginUserEditDialog(getActivity(),AppController.USEREMAIL);
                        return true;
                    }
                });
            } else {
                getPreferenceScreen().findPreference(getString(R.string.key_logout)).setTitle(R.string.login);
                logoutPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        AppController.loginDialog(getActivity());
                        return true;
                    }
                });
            }

            //subscribe to hashtag edition button
            Preference hashtagPref = findPreference(getString(R.string.key_hashtag_edition));

            // A user who is not logged in does not see the hashtag entry at all.
            if (!AppController.session.isLoggedIn()) {
                getPreferenceScreen().removePreference(findPreference(getString(R.string.key_hashtag_edition)));
            }

            hashtagPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Login state is checked again at click time, so the upgrade screen opens only
                    // for a logged-in session, and anyone else gets the login dialog.
                    if(AppController.session.isLoggedIn()){
                        AppController.launchHashtag(getActivity());

                    }else{
                        AppController.loginDialog(getActivity());
                    }
                    return true;
                }
            });
        }
    }
}
