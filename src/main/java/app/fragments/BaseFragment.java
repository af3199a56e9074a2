/*
 * Gives subclasses their host activity, cast to BaseActivity, which fails if hosted elsewhere.
 */
package app.fragments;

import androidx.fragment.app.Fragment;

import com.zenretia.snapon.ui.activities.abs.BaseActivity;

public class BaseFragment extends Fragment {
    protected BaseActivity getBaseActivity() {
        return (BaseActivity) getActivity();
    }
}
