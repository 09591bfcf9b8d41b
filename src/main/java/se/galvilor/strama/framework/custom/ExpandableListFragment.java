/*
 * Builds its view in code: a FrameLayout holding the inflated ExpandableListView, with a
 * ProgressBar centred on top of it. setListShown shows one and hides the other, so the progress
 * bar stays visible until a caller passes true. The list and progress fields are set only in
 * onCreateView. The other methods therefore need the view to exist first.
 */
package se.galvilor.strama.framework.custom;

import android.app.Fragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import se.galvilor.strama.framework.R;

/**
 * A fragment showing an ExpandableListView, with a progress indicator in its place until the list
 * is shown.
 */
public class ExpandableListFragment extends Fragment {

    private ExpandableListView mList;
    private ProgressBar mProgress;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        // Inflated against root without attaching, so the XML's layout attributes become
        // FrameLayout params before the view is added by hand.
        mList = (ExpandableListView) inflater.inflate(R.layout.expandable_list, root, false);
        root.addView(mList);
        mProgress = new ProgressBar(inflater.getContext());
        // Added after the list, so it is drawn above it.
        root.addView(mProgress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return root;
    }

    public void setListAdapter(ExpandableListAdapter adapter) {
        mList.setAdapter(adapter);
    }

    public ExpandableListView getExpandableListView() {
        return mList;
    }

    public void setListShown(boolean shown) {
        mList.setVisibility(shown ? View.VISIBLE : View.GONE);
        mProgress.setVisibility(shown ? View.GONE : View.VISIBLE);
    }

    public void setListShownNoAnimation(boolean shown) {
        // setListShown has no animation either, so both calls do the same thing.
        setListShown(shown);
    }
}
