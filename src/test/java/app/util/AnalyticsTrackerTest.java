/*
 * Checks which country the analytics events carry. A country kept by CountryHelper comes first.
 * With none kept, the network country from the telephony service is used, in upper case, and
 * stored. With neither network nor SIM country and a default locale without a country, the event
 * says NULL. lastEvent returns the newest entry of AppTest's event log, or "" when the log is
 * empty, so the startsWith waits work before any event exists.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.zenretia.snapon.main.Snapon;
import com.zenretia.snapon.testing.AppTest;

import java.util.List;
import java.util.Locale;

import org.junit.Test;

import app.country.CountryHelper;

public class AnalyticsTrackerTest extends AppTest {

    private static String lastEvent() {
        List<String> events = events();
        return events.isEmpty() ? "" : events.get(events.size() - 1);
    }

    @Test
    public void eventsCarryTheKeptCountryElseTheDevicesThenNull() {
        Context app = Snapon.getAppContext();
        CountryHelper.setCountry(app, "DE");
        AnalyticsTracker.trackKeyboardOpened(app);
        assertEquals("keyboardOpened category=appUsage \u0441ountry=DE", lastEvent());

        // Clearing the country preferences file removes the kept value, so the next event has to
        // find the country again.
        app.getSharedPreferences("com.zenretia.snapon.country", 0).edit().clear().commit();
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setNetworkCountryIso("fr");
        AnalyticsTracker.trackStoreView(app);
        // The test waits until the storeView event shows up rather than reading the log at once.
        idleUntil(() -> lastEvent().startsWith("storeView"));
        assertEquals("storeView category=appUsage \u0441ountry=FR", lastEvent());
        // The network's "fr" was stored as "FR", so later calls can read it back without asking
        // the telephony service.
        assertEquals("FR", CountryHelper.getCountry(app));

        app.getSharedPreferences("com.zenretia.snapon.country", 0).edit().clear().commit();
        shadowOf(telephony).setNetworkCountryIso("");
        shadowOf(telephony).setSimCountryIso("");
        Locale locale = Locale.getDefault();
        // The "en" locale has no country, so the locale cannot supply one either. The old default
        // is restored in finally so later tests keep it.
        Locale.setDefault(new Locale("en"));
        try {
            AnalyticsTracker.trackPackPurchase(app, "robots");
            idleUntil(() -> lastEvent().startsWith("androidPackPurchase"));
        } finally {
            Locale.setDefault(locale);
        }
        assertEquals("androidPackPurchase category=robots \u0441ountry=NULL", lastEvent());
    }
}
