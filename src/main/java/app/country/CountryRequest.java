package app.country;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.zenretia.snapon.main.Snapon;

import java.util.Locale;

import app.callback.ConfigCallback;
import app.tasks.BaseTask;

/**
 * Finds the country from the device: the mobile network's, else the SIM's, else the locale's, and
 * keeps what it found. Gives an empty code when none is known.
 */
public class CountryRequest extends BaseTask<String> {

    public CountryRequest(ConfigCallback<String> callback) {
        super(callback);
    }

    @Override
    public String call() {
        Context context = Snapon.getAppContext();
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String country = telephony == null ? null : telephony.getNetworkCountryIso();
        if (TextUtils.isEmpty(country) && telephony != null) country = telephony.getSimCountryIso();
        if (TextUtils.isEmpty(country)) country = Locale.getDefault().getCountry();
        if (TextUtils.isEmpty(country)) return "";
        country = country.toUpperCase(Locale.US);
        CountryHelper.setCountry(context, country);
        return country;
    }
}
