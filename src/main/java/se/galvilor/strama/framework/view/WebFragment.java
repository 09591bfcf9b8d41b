/*
 * Shows one page in a WebView and sends every link the user taps out of it: local pages (file URLs
 * or URLs under the local HTTP server) open in a new WebActivity, phone links open the dialer, and
 * anything else goes to an outside viewer. The page URL and an optional feedback address travel in
 * the fragment's arguments bundle, set by the newInstance factories. The app's HTTP server runs
 * only while the fragment is resumed. When a feedback address is given, the options menu gains an
 * item that drafts an email naming the screen title and page URL.
 */
package se.galvilor.strama.framework.view;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import se.galvilor.strama.framework.HttpServer;
import se.galvilor.strama.framework.R;
import se.galvilor.strama.framework.StramaApplication;

/**
 * Fragment that loads and displays an url in a WebView.
 */
public class WebFragment extends Fragment {
    // Argument keys.
    public static final String ARG_URL = "se.galvilor.strama.skane.view.WebFragment.ARG_URL";
    public static final String ARG_IS_RELATIVE = "se.galvilor.strama.skane.view.WebFragment.ARG_IS_RELATIVE";
    /**
     * Optional; only a non-empty value turns on the feedback menu.
     */
    public static final String ARG_FEEDBACK_EMAIL = "se.galvilor.strama.skane.view.WebActivity.ARG_FEEDBACK_EMAIL";

    public static WebFragment newInstance(String pageUrl, boolean isContentRelative) {
        WebFragment webFragment = new WebFragment();

        Bundle args = new Bundle();
        args.putString(ARG_URL, pageUrl);
        args.putBoolean(ARG_IS_RELATIVE, isContentRelative);
        webFragment.setArguments(args);

        return webFragment;
    }

    /**
     * Adds the address to the bundle that the two-argument factory has just set, so getArguments()
     * is not null here.
     */
    public static WebFragment newInstance(String pageUrl, boolean isContentRelative, String feedbackEmail) {
        WebFragment webFragment = newInstance(pageUrl, isContentRelative);
        webFragment.getArguments().putString(ARG_FEEDBACK_EMAIL, feedbackEmail);

        return webFragment;
    }

    private WebView mWebView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.web_fragment, container, false);
        mWebView = (WebView) view.findViewById(R.id.web_view);

        return view;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        String feedbackEmail = getArguments().getString(ARG_FEEDBACK_EMAIL);
        // A null or empty address leaves the fragment without an options menu.
        if (!TextUtils.isEmpty(feedbackEmail)) {
            setHasOptionsMenu(true);
        }

        // Remote WebView debugging needs API 19 or later and is enabled only for debuggable
        // builds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        String url = getArguments().getString(ARG_URL);

        mWebView.setFocusable(false);
        // Passing true also clears cached files on disk, so each page is fetched fresh.
        mWebView.clearCache(true);
        mWebView.setWebViewClient(new InternalWebViewClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Relative paths are pages of the local server; file URLs load as they are.
        if (!TextUtils.isEmpty(url) && !url.startsWith(HttpServer.HTTP_SERVER_URL) && !url.startsWith("file:///")) {
            // For example, "page.html" becomes HttpServer.HTTP_SERVER_URL + "page.html". A null or
            // empty URL skips this step and is passed to loadUrl unchanged.
            url = HttpServer.HTTP_SERVER_URL + url;
        }
        mWebView.loadUrl(url);
    }

    @Override
    public void onResume() {
        super.onResume();

        StramaApplication application = (StramaApplication) getActivity().getApplication();
        // The local server is started on every resume and stopped in onPause, so pages under its
        // URL can only load while this fragment is in the foreground.
        application.startHttpServer();
    }

    @Override
    public void onPause() {
        StramaApplication application = (StramaApplication) getActivity().getApplication();
        application.stopHttpServer();

        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuInflater menuInflater = getActivity().getMenuInflater();
        menuInflater.inflate(R.menu.feedback, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        if (item.getItemId() == R.id.action_feedback) {
            String receiver = getArguments().getString(ARG_FEEDBACK_EMAIL);
            String subject = "Android " + getString(R.string.app_name) + " felrapport";
            // Uses the raw argument, so a relative URL appears here without the server prefix,
            // e.g. "Title : page.html\n".
            String body = getActivity().getTitle() + " : "  + getArguments().getString(ARG_URL) + "\n";
            sendEmail(receiver, subject, body);
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private void sendEmail(String receiver, String subject, String body) {
        // ACTION_SENDTO with a mailto: URI is answered only by apps that handle that scheme.
        Intent sendEmailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + receiver));

        sendEmailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        sendEmailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);

        try
        {
            // If no activity can take the intent, the toast below is shown instead of letting the
            // exception end the app.
            startActivity(Intent.createChooser(sendEmailIntent, "Send mail..."));
        }
        catch (ActivityNotFoundException exception)
        {
            Toast.makeText(getActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    private class InternalWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith("www")) {
                url = "http://" + url;
            }

            // Local links open a new WebActivity on top rather than replacing this page. The
            // feedback address there comes from the application, not from this fragment's
            // arguments.
            if (url.startsWith("file:///") || url.startsWith(HttpServer.HTTP_SERVER_URL)) {
                StramaApplication application = (StramaApplication) getActivity().getApplication();
                Intent intent = new Intent(getActivity(), WebActivity.class);
                intent.putExtra(ARG_URL, url);
                intent.putExtra(ARG_FEEDBACK_EMAIL, application.getFeedbackEmail());
                startActivity(intent);
            }
            else if (url.contains("tel:")) {
                Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                startActivity(callIntent);
            }
            else {
                Intent i = new Intent(android.content.Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
            // Returning true in every branch stops this WebView from loading the URL itself.
            return true;
        }
    }
}
