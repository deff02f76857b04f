package ron.app.movilnet.fragment;

import android.support.v4.app.Fragment;

/**
 * Framework-instantiated fragment base; the system recreates it through the no-argument
 * constructor.
 */
public class BaseFragment extends Fragment {
    public BaseFragment() {
        // Required empty public constructor
    }

}
