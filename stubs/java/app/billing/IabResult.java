// Stand-in for the Play billing client's result (see IabHelper).
package app.billing;

public class IabResult {
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        // Unlike the billing sample's IabResult, which prints a text description of the response
        // code, this stub prints the raw code number after the message.
        return "IabResult: " + message + " (response: " + response + ")";
    }
}
