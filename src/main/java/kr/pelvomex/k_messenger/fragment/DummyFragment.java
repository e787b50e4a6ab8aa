/*
 * A fragment that only inflates a fixed layout for the given container and holds no state or
 * logic.
 */
package kr.pelvomex.k_messenger.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import kr.pelvomex.k_messenger.R;

public class DummyFragment extends Fragment {

  @Override
  public View onCreateView(LayoutInflater inflater,
                           @Nullable ViewGroup container,
                           @Nullable Bundle savedInstanceState) {
    // attachToRoot is false because the fragment manager attaches the returned view itself.
    return inflater.inflate(R.layout.fragment_dummy, container, false);
  }
}
