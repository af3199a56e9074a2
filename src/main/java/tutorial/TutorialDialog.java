package tutorial;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.zenretia.snapon.R;

/**
 * How to use the sticker keyboard, with a button that closes it. The host activity finishes when
 * it closes.
 */
public class TutorialDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.tutorial_title)
                .setMessage(R.string.tutorial_text)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (getActivity() != null && !getActivity().isChangingConfigurations()) getActivity().finish();
    }
}
