package se.galvilor.commons.android.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import se.galvilor.commons.android.R;

/**
 * A fragment simply loading a URL in a webview.
 * Be sure to set the {@link #ARG_URL} argument.
 */
public class WebViewFragment extends Fragment {

	public static final String ARG_URL = "url";

	private WebView mWebView;
	
	/**
	 * Builds only the argument bundle, so callers can attach it to a fragment they create some
	 * other way.
	 */
	public static Bundle fillArgs(String absoluteUrl) {
		Bundle args = new Bundle();
		args.putString(ARG_URL, absoluteUrl);
		return args;
	}
	
	public static WebViewFragment newInstance(String absoluteUrl) {
		WebViewFragment fragment = new WebViewFragment();
		fragment.setArguments(fillArgs(absoluteUrl));
		return fragment;
	}
	
	public WebViewFragment() {}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.web_view, container, false);
		// The layout must give its WebView the android.R.id.content id.
		mWebView = (WebView) v.findViewById(android.R.id.content);
		mWebView.setFocusable(false);
		// The cache, disk files included, is cleared each time the view is created.
		mWebView.clearCache(true);
		return v;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so a URL loaded through setContentUrl is replaced by the argument
		// URL.
		mWebView.loadUrl(getArguments().getString(ARG_URL));
	}
	
	/**
	 * Only valid after onCreateView has created mWebView.
	 */
	protected final void setContentUrl(String absoluteUrl) {
		mWebView.loadUrl(absoluteUrl);
	}
}
