package app.callbacks;

import com.parse.ParseException;

/**
 * Outcome of verifying and downloading a pack; success tells whether its zip was unpacked.
 */
public interface BillingCallback {
    void onSuccess(boolean success);

    void onError(ParseException e);
}
