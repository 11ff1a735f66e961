/*
 * Keeps a numeric ad status and a failure counter in a shared preference store, and lets
 * background tasks update them. onCreate stores the application context in a static field, and
 * every static getter and setter reads it, so they only work after onCreate has run.
 * StoreCheckTask loads this app's Play Store page, reads the developer URL meta tag and turns the
 * result into a status of 1, 2 or 3 through applyAdStatus. AdStatusTask only sends a request keyed
 * by the package name and ignores the reply.
 */
package com.Video.instagram.extendable;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;

import com.Video.instagram.b.PreferenceStore;
import com.onesignal.OneSignal;

import java.io.IOException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Application that starts push notifications and keeps the ad status preferences.
 */
public class UILApplication extends Application {

    AppSettings config;
    static Context appContext;
    /**
     * Last status chosen by StoreCheckTask; it is shared across all task instances because it is
     * static.
     */
    static int adState = 0;

    /**
     * Parses the stored string, so a non-numeric value would throw NumberFormatException; an
     * absent key gives 0.
     */
    public static int getAdStatus() {
        PreferenceStore settings = new PreferenceStore(appContext, "preferences", appContext.getPackageName(), true);
        String ad_status = settings.getString("pref_ad_status");

        if (ad_status != null) {
            return Integer.valueOf(ad_status);
        }

        return 0;
    }

    public static void setAdStatus(int status) {
        PreferenceStore settings = new PreferenceStore(appContext, "preferences", appContext.getPackageName(), true);
        settings.put("pref_ad_status", String.valueOf(status));
    }

    /**
     * Counts consecutive failed store checks, defaulting to 0 when nothing is stored.
     */
    public static int getTimeout() {
        PreferenceStore settings = new PreferenceStore(appContext, "preferences", appContext.getPackageName(), true);
        String timeout = settings.getString("timeout");

        if (timeout != null) {
            return Integer.valueOf(timeout);
        }

        return 0;
    }

    public static void setTimeout(int timeout) {
        PreferenceStore settings = new PreferenceStore(appContext, "preferences", appContext.getPackageName(), true);
        settings.put("timeout", String.valueOf(timeout));
    }

    public UILApplication() {
    }

    public void setConfig(AppSettings config) {
        this.config = config;
    }

    @TargetApi(9)
    @Override
    public void onCreate() {
        super.onCreate();

        // Must run before any static preference access, which would otherwise hit a null context.
        appContext = this.getApplicationContext();
        OneSignal.startInit(this).init();
    }

    /**
     * Fetches on a worker thread and applies the result on the main thread, where the preferences
     * are written.
     */
    public static class StoreCheckTask extends AsyncTask<Void, Void, Void> {
        String developerUrl = null;
        Boolean failed = false;

        protected Void fetchDeveloperUrl(Void... voids) {
            String url = "https://play.google.com/store/apps/details?id=" + appContext.getPackageName();

            Document doc = null;

            try {
                doc = Jsoup.connect(url).get();
            } catch (IOException e) {

                // Marks the failure so the later step skips parsing and applyAdStatus takes the
                // retry branch.
                failed = true;

                e.printStackTrace();
            }
            // When the fetch failed, doc is still null, so this guard avoids dereferencing it.
            if (failed == false) {
                Elements elements = doc.select("[name=appstore:developer_url]");
                Element first = elements.first();
                // A page without the meta tag leaves developerUrl null, which later maps to status
                // 1.
                if (first != null) {
                    developerUrl = first.attr("content");
                }
            }
            return null;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return fetchDeveloperUrl(voids);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result) {
            applyAdStatus(result);
        }

        protected void applyAdStatus(Void result) {
            super.onPostExecute(result);
            int adStatus = getAdStatus();
            int timeout = getTimeout();

            // On a failed check the stored status is kept; after three failures in a row it becomes 3
            if (failed == true) {
                adState = adStatus;

                // A stored status of 0 never changes and never counts failures. Example: status 1
                // with timeout 2 becomes timeout 3. The next failure, with timeout at 3, sets
                // status 3.
                if (adStatus != 0) {
                    if (timeout < 3) {
                        setTimeout(timeout + 1);
                    } else {
                        adState = 3;
                    }
                }

                setAdStatus(adState);
            } else {
                // Any successful fetch resets the failure count, even if no developer URL was
                // found.
                setTimeout(0);

                if (developerUrl == null) {
                    adState = 1;
                    setAdStatus(adState);

                } else if (developerUrl.contains("vendor.example")) {
                    adState = 2;
                    setAdStatus(adState);
                } else {
                    adState = 1;
                    setAdStatus(adState);

                }
            }
        }

    }

    /**
     * Fire-and-forget request; the response body and any IOException have no effect on stored
     * state.
     */
    public static class AdStatusTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected Void pingAdStatus(Void... voids) {
            String url = "https://vendor.example/ad_status/" + appContext.getPackageName();
            try {
                Jsoup.connect(url).get();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return pingAdStatus(voids);
        }

        @Override
        protected void onPostExecute(Void result) {
            handleResult(result);
        }

        protected void handleResult(Void result) {
            super.onPostExecute(result);
        }
    }
}
