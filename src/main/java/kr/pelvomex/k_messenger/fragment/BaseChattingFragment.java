/*
 * Subclasses must implement onResumeWithServiceBinded, while onAuthFailed does nothing unless
 * overridden.
 */
package kr.pelvomex.k_messenger.fragment;

import android.support.v4.app.Fragment;

public abstract class BaseChattingFragment extends Fragment {

  public abstract void onResumeWithServiceBinded();

  public void onAuthFailed() {
    return;
  }
}
