/*
 * Base for fragments that keep their resources in the chat language. The language is applied on
 * creation, on each show or hide, and again one second after resume, and each subclass must supply
 * back-press handling.
 */
package com.zoho.livechat.android.ui.fragments;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.LocaleList;
import android.view.MenuItem;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.zoho.livechat.android.ZohoLiveChat;
import com.zoho.livechat.android.utils.LiveChatUtil;

import java.util.Locale;

public abstract class BaseFragment extends Fragment {

    // Applies the configured chat language, or the system locale when none is set, to this fragment's resources.
    protected void applyChatLanguage() {
        try {
            String language = LiveChatUtil.getLanguage();
            Locale current;
            Configuration config = new Configuration();
            // A null or blank setting falls back to the first system locale, or to the legacy
            // locale field when that list is empty; only a configured language also replaces the
            // JVM default.
            if (language == null || language.trim().isEmpty()) {
                LocaleList localeList = Resources.getSystem().getConfiguration().getLocales();
                if (localeList.isEmpty()) {
                    current = Resources.getSystem().getConfiguration().locale;
                } else {
                    current = localeList.get(0);
                }
            } else {
                // Matches zh_TW in any letter case and builds language zh with region TW, which
                // passing the whole string to new Locale would not do.
                if (language.equalsIgnoreCase("zh_TW") || language.equalsIgnoreCase("zh_tw")) {
                    current = new Locale("zh", "TW");
                } else if (language.equalsIgnoreCase("id")) {
                    // The setting "id" is passed to Locale as "in".
                    current = new Locale("in");
                } else {
                    current = new Locale(language);
                }
                Locale.setDefault(current);
            }
            config.locale = current;
            config.setLocale(current);
            config.setLayoutDirection(current);
            // The fresh configuration carries only the locale and layout direction.
            getResources().updateConfiguration(config, getResources().getDisplayMetrics());

        } catch (Exception e) {
            // Any failure is logged and swallowed, leaving the resources unchanged.
            LiveChatUtil.log(e);
        }
    }

    public boolean P(final MenuItem item) {
        return false;
    }

    public boolean Q(final MenuItem item) {
        return false;
    }

    /**
     * Each subclass must implement this.
     */
    public abstract boolean onBackPressed();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Runs before super.onCreate so the resources already use the language while creation
        // proceeds.
        applyChatLanguage();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        applyChatLanguage();
    }

    @Override
    public void onResume() {
        super.onResume();
    if (ZohoLiveChat.getApplicationManager()!=null) {
          // Reapplied one second after resume, on the main thread; skipped when the application
          // manager is not set up.
          new Handler(Looper.getMainLooper()).postDelayed(this::applyChatLanguage, 1000);
      }
    }
}
