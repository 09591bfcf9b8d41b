/*
 * Shows a web page in a WebView: the URL arrives in the fragment arguments under ARG_URL, is
 * checked once in onCreate, and is loaded again on every resume.
 */
package se.galvilor.commons.android.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import se.galvilor.commons.android.R;

/**
 * Fragment view for general content.
 */
public class ContentItemFragment extends Fragment
{
	public static final String ARG_URL = "url";

	private String mContentUrl;
	private WebView mWebView;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		mContentUrl = getArguments().getString(ARG_URL);
		// A null or empty URL stops creation with a RuntimeException, so onResume never sees an
		// empty address.
		if (TextUtils.isEmpty(mContentUrl))
		{
			throw new RuntimeException("Content url must be specified.");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(getLayoutId(), container, false);
		// Subclasses that override getLayoutId must still put a WebView under
		// android.R.id.content, or this cast fails.
		mWebView = (WebView) v.findViewById(android.R.id.content);
		mWebView.setFocusable(false);
		mWebView.clearCache(true);
		return v;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Runs on each resume, so returning to the fragment reloads the page.
		mWebView.loadUrl(mContentUrl);
	}

	protected int getLayoutId()
	{
		return R.layout.web_view;
	}
}
