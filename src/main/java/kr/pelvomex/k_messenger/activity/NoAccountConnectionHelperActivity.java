/*
 * Presents a two-page guide for users without an account inside a custom pager. The activity gives
 * the pager a GuidePager, whose getItem builds each page and hands it listeners that act on the
 * activity. Page 0's next button moves the pager to page 1. Page 1's previous button moves back to
 * page 0, and its login button finishes the activity. Page 0's four image buttons each open a
 * fixed web address in another app. When recreated from saved state, the activity finishes instead
 * of rebuilding.
 */
package kr.pelvomex.k_messenger.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import butterknife.BindView;
import butterknife.ButterKnife;

import kr.pelvomex.k_messenger.R;
import kr.pelvomex.k_messenger.ui.view.CustomViewPager;

public class NoAccountConnectionHelperActivity extends AppCompatActivity {

  @BindView(R.id.pager) public CustomViewPager pager;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // A non-null bundle means the activity is being recreated, so it finishes and returns before
    // any layout is set or the pager is touched.
    if (savedInstanceState != null) {
      finish();
      return;
    }

    setContentView(R.layout.activity_no_account_connection_helper);
    // Binding has to follow setContentView because it looks the pager up in the inflated layout;
    // pager stays null until then.
    ButterKnife.bind(this);

    // A limit of 2 covers both guide pages, so neither page's view is torn down while the other is
    // shown.
    pager.setOffscreenPageLimit(2);
    pager.setAdapter(new GuidePager(getSupportFragmentManager()));
    // The button listeners wired in getItem call setCurrentItem directly, so they still switch
    // pages with paging turned off.
    pager.setPagingEnabled(false);
  }

  /**
   * Declared as an inner class so the listeners it creates can reach the activity's pager field
   * and call its finish.
   */
  class GuidePager extends FragmentPagerAdapter {

    public GuidePager(FragmentManager fm) {
      super(fm);
    }

    /**
     * Builds a new fragment for position 0 or 1 and attaches its listeners before returning it.
     * Any other position leaves fragment null, and getCount's value of 2 keeps the pager from
     * asking for one.
     */
    @Override public Fragment getItem(int position) {

      Fragment fragment = null;

      switch (position) {

        case 0: {

          Guide1Fragment guide1Fragment = new Guide1Fragment();
          guide1Fragment.setOnNextButtonClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
              // Next on the first page selects index 1, the second guide page.
              pager.setCurrentItem(1);
            }
          });

          fragment = guide1Fragment;

        }
        break;
        case 1: {

          Guide2Fragment guide2Fragment = new Guide2Fragment();

          guide2Fragment.setOnPrevButtonClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
              pager.setCurrentItem(0);
            }
          });

          guide2Fragment.setOnGoToLoginButtonClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
              // The login button closes the guide by finishing the host activity rather than
              // starting a new screen.
              finish();
            }
          });

          fragment = guide2Fragment;

        }

        break;
      }

      return fragment;
    }

    @Override public int getCount() {
      return 2;
    }
  }

  /**
   * First guide page. Its next button forwards to a listener supplied by the activity, and its
   * four image buttons share this fragment's own onClick.
   */
  public static class Guide1Fragment extends Fragment implements View.OnClickListener {

    /**
     * Set by GuidePager.getItem right after construction and read only when next is tapped.
     */
    private View.OnClickListener onNextButtonClickListener;

    public void setOnNextButtonClickListener(View.OnClickListener onNextButtonClickListener) {
      this.onNextButtonClickListener = onNextButtonClickListener;
    }

    @Nullable @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
      // Inflated with no parent, so the view is returned unattached and the pager's container adds
      // it.
      View inflate = View.inflate(getActivity(), R.layout.fragment_account_guide1, null);
      return inflate;
    }

    @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      ButterKnife.bind(view);

      Button nextButton = (Button) view.findViewById(R.id.btn_next);
      nextButton.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          onNextButtonClickListener.onClick(v);
        }
      });

      ImageButton ibCooltown = (ImageButton) view.findViewById(R.id.ib_cooltown);
      // All four image buttons route to onClick below, which tells them apart by view id.
      ibCooltown.setOnClickListener(this);

      ImageButton ibCoolnote = (ImageButton) view.findViewById(R.id.ib_coolnote);
      ibCoolnote.setOnClickListener(this);

      ImageButton ibCoolview = (ImageButton) view.findViewById(R.id.ib_coolview);
      ibCoolview.setOnClickListener(this);

      ImageButton ibCoolscool = (ImageButton) view.findViewById(R.id.ib_coolscool);
      ibCoolscool.setOnClickListener(this);
    }

    /**
     * Chooses a web address by the clicked view's id and asks the system to open it with
     * ACTION_VIEW, so whichever installed app handles the address shows it.
     */
    @Override public void onClick(View v) {

      String url = "";

      switch (v.getId()) {

        case R.id.ib_cooltown:
          url = "http://product-a.example";
          break;
        case R.id.ib_coolnote:
          url = "http://product-b.example";
          break;
        case R.id.ib_coolview:
          url = "http://product-c.example";
          break;
        case R.id.ib_coolscool:
          url = "http://product-d.example";
          break;
      }
      // FLAG_ACTIVITY_NEW_TASK starts the handling app in its own task rather than on top of this
      // one.
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setFlags(
          Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(intent);
    }
  }

  /**
   * Second guide page. It only forwards its two button clicks to listeners that GuidePager.getItem
   * sets before the page is shown.
   */
  public static class Guide2Fragment extends Fragment {

    private View.OnClickListener onPrevButtonClickListener;
    private View.OnClickListener onGoToLoginButtonClickListener;

    public void setOnPrevButtonClickListener(View.OnClickListener onPrevButtonClickListener) {
      this.onPrevButtonClickListener = onPrevButtonClickListener;
    }

    public void setOnGoToLoginButtonClickListener(
        View.OnClickListener onGoToLoginButtonClickListener) {
      this.onGoToLoginButtonClickListener = onGoToLoginButtonClickListener;
    }

    @Nullable @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {

      View inflate = View.inflate(getActivity(), R.layout.fragment_account_guide2, null);
      return inflate;
    }

    @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      // Each click forwards to the matching listener field; for example, previous leads to
      // setCurrentItem(0) in the activity.
      Button prevButton = (Button) view.findViewById(R.id.btn_prev);
      prevButton.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          onPrevButtonClickListener.onClick(v);
        }
      });

      Button goToLoginButton = (Button) view.findViewById(R.id.btn_go_to_login);
      goToLoginButton.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          onGoToLoginButtonClickListener.onClick(v);
        }
      });
    }
  }
}
