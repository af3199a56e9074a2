/*
 * Events the billing layer sends to the store screen: loading, download progress, purchase and
 * restore results, with numeric codes for failures.
 */
package app.callbacks;

/**
 * What the store's purchase manager tells its screen.
 */
public interface PurchaseCallbacks {
    void onContentLoaded();

    void onLoadError(int code);

    void onRefreshData();

    void onDownloadStarted();

    void onDownloadFinished(String packId, boolean success);

    void onDownloadCancelled();

    void onPurchaseError(int errorCode);

    void onRestoreFinished();

    void onPurchaseFinished();
}
