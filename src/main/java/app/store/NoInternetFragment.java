/*
 * Store page that only inflates the no-internet layout, with no data, listeners or calls into the
 * store activity.
 */
package app.store;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.fragments.BaseFragment;

import com.zenretia.snapon.R;

public class NoInternetFragment extends BaseFragment {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_store_no_internet, container, false);
    }
}
