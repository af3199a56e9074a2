/*
 * Helpers for alert dialogs, toasts and a rating dialog. The message and confirm helpers build an
 * AlertDialog.Builder and finish in showDialog, which makes the dialog non-cancelable, so those
 * dialogs close only through their buttons. The rating dialog acts as soon as a rating is picked:
 * a rating under 4 opens an email chooser addressed to support, anything higher opens the app's
 * store page, and the dialog is then closed.
 */
package app.util;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenretia.snapon.R;

public class DialogUtils {

    private static Builder createAlertDialogBuilder(Context context) {
        return new Builder(context);
    }

    public static void showRatingDialog(final Context context) {
        Builder alertDialogBuilder = createAlertDialogBuilder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View rootView = inflater.inflate(R.layout.dialog_rating, null);

        alertDialogBuilder.setView(rootView);
        // The dialog kept for later dismissal is the one returned by show(), not the one from
        // create().
        alertDialogBuilder.create();
        final AlertDialog dialog = alertDialogBuilder.show();

        TextView submitButton = rootView.findViewById(R.id.submit_button);
        RatingBar simpleRatingBar = rootView.findViewById(R.id.rating_bar);
        // Fires on every rating change, so tapping any star acts and closes the dialog at once;
        // the submit button only closes it.
        simpleRatingBar.setOnRatingBarChangeListener((ratingBar, rating, fromUser) -> {
            // For example, 3.5 goes to email, while 4 or more goes to the store.
            if (ratingBar.getRating() < 4) {
                final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.setType("plain/text");
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                        new String[]{"support@app.example"});
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, context.getResources()
                        .getString(R.string.email_rate_us_subject));
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, context.getResources()
                        .getString(R.string.email_rate_us_text));
                context.startActivity(Intent.createChooser(emailIntent, context.getResources()
                        .getString(R.string.email_chooser_text)));
            } else {
                Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    context.startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(context,
                            "Failed to launch Google Play",
                            Toast.LENGTH_LONG).show();
                }
            }
            dismissDialog(dialog);
        });
        submitButton.setOnClickListener(v -> dismissDialog(dialog));
    }

    /**
     * A null or hidden dialog is ignored, and exceptions from cancel() are printed and swallowed.
     * cancel() also fires any cancel listener before dismissing.
     */
    public static void dismissDialog(Dialog dialog) {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.cancel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void showDialog(Builder builder) {
        builder.create();
        // show() builds a fresh dialog from the builder's current settings, so non-cancelable
        // applies to the shown dialog: the back key and outside taps do not close it.
        builder.setCancelable(false);
        builder.show();
    }

    public static void showConfirmDialog(Context context, String message, int buttonText, int buttonText2, DialogInterface.OnClickListener listener) {
        // A null title leaves the dialog without a title.
        showTitledDialog(context, null, message, buttonText, buttonText2, listener);
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument. buttonText is
     * the positive button and buttonText2 the negative.
     */
    public static void showTitledDialog(Context context, String title, String message, int buttonText, int buttonText2, DialogInterface.OnClickListener listener) {
        Builder builder = createAlertDialogBuilder(context);
        builder.setMessage(message)
                .setTitle(title)
                .setNegativeButton(buttonText2, listener)
                .setPositiveButton(buttonText, listener);

        showDialog(builder);
    }

    public static void showMessage(Context context, String message) {
        // A null listener makes OK simply close the dialog.
        showMessageWithListener(context, message, null);
    }

    private static void showTitledMessage(Context context, String message, int title, DialogInterface.OnClickListener listener) {
        Builder builder = createAlertDialogBuilder(context);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener);

        // A title of 0 (or less) means no title; resource ids are positive.
        if(title > 0) {
            builder.setTitle(title);
        }

        showDialog(builder);
    }

    public static void showMessageWithListener(Context context, String message, DialogInterface.OnClickListener listener) {
        showTitledMessage(context, message, 0, listener);
    }

    public static void showMessageResource(Context context, int resId) {
        // Shows the resource string as a long toast, not as a dialog.
        showToast(context, context.getString(resId));
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message,
                Toast.LENGTH_LONG).show();
    }
}
