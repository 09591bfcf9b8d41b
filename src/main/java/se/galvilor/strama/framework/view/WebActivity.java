package se.galvilor.strama.framework.view;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import se.galvilor.strama.framework.R;

/**
 * Shows one WebFragment for the URL in the intent extras. The title and feedback address are
 * optional extras, but the URL is required.
 */
public class WebActivity extends AppCompatActivity {

    public static final String ARG_TITLE = "se.galvilor.strama.skane.view.WebActivity.ARG_TITLE";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // todo: try setting layout in theme
        setContentView(R.layout.frame_layout);

        // Without a title extra, the activity keeps its default title.
        if (getIntent().getExtras() != null &&
                getIntent().getExtras().containsKey(ARG_TITLE)) {
            setTitle(getIntent().getExtras().getString(ARG_TITLE));
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Fragment newFragment;
        Bundle args = getIntent().getExtras();
        if (args != null && args.containsKey(WebFragment.ARG_URL)) {
            String htmlUrl = args.getString(WebFragment.ARG_URL);
            String feedbackEmail = args.getString(WebFragment.ARG_FEEDBACK_EMAIL);

            // The URL is passed as given, and a null or empty feedback address hides the feedback
            // menu in the fragment.
            newFragment = WebFragment.newInstance(htmlUrl, false, feedbackEmail);
        }
        else
        {
            // The activity fails at startup without a URL rather than showing an empty frame.
            throw new IllegalArgumentException("set an ENTRY_HTML_URL!");
        }
        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.add(R.id.frame, newFragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // TODO: note: The recommended approach to up navigation is to declare in the manifest which
        // activity is the logical parent for each of your activities. Then, as described here,
        // you can handle the ID R.id.home by starting the appropriate parent activity. When your
        // app runs on Android 4.1 (API level 16) or higher, it automatically provides the
        // getParentActivityIntent() method to retrieve this parent. If you wish to make your app
        // compatible with older versions of Android, intercepting the id R.id.home and manually
        // starting the parent activity is the preferred approach.

        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up closes this page and returns to whichever screen opened it, not to a parent
                // declared in the manifest.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
