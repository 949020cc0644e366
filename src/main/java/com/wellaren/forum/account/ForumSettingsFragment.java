/*
 * Shows the forum settings preferences for one module and keeps the signature setting separate per
 * module. The module id is read from the arguments before the preferences load, and the signature
 * preference is re-keyed with that id so each module stores its own text. The app theme is applied
 * again on resume and on configuration changes.
 */
package com.wellaren.forum.account;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.wellaren.context.ApplicationContext;
import com.wellaren.helper.ThemeUtils;
import com.wellaren.util.ErrorLogger;
import com.github.machinarius.preferencefragment.PreferenceFragment;
import com.naa.songs.telugu.knr.group.R;

@SuppressWarnings("deprecation")
public final class ForumSettingsFragment extends PreferenceFragment {
    protected long moduleId;
    private ApplicationContext appContext;
    private EditTextPreference signaturePref;

    @Override
    public final void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        ThemeUtils.apply(getActivity());
    }

    @Override
    public final boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
                                                                Preference preference) {
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        appContext = (ApplicationContext) this.getActivity().getApplicationContext();
        try {
            //Get arguments
            Bundle args = getArguments();
            // If arguments exist but lack ARG_MODULE_ID, the activity is asked to finish; with no
            // arguments at all, moduleId stays 0 and the signature key uses 0.
            if (args != null) {
                if (args.containsKey("ARG_MODULE_ID")) {
                    moduleId = args.getLong("ARG_MODULE_ID");
                } else {
                    getActivity().finish();
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        super.onCreate(savedInstanceState);

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.forum_settings);

        signaturePref = (EditTextPreference) findPreference("FORUM_SETTINGS_SIGNATURE");
        // For module 7 the key becomes FORUM_SETTINGS_SIGNATURE_7; this has to follow
        // addPreferencesFromResource, since findPreference only finds the preference once the XML
        // is loaded.
        signaturePref.setKey("FORUM_SETTINGS_SIGNATURE_" + moduleId);
        // The text was read under the key from the XML, so the module's own signature is read now.
        signaturePref.setText(signaturePref.getSharedPreferences().getString(signaturePref.getKey(), null));
    }

    @Override
    public final void onResume() {
        ThemeUtils.apply(getActivity());
        super.onResume();
    }
}
