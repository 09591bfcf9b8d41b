/*
 * Base fragment that hands subclasses the application's ContentStorage, reached through the
 * hosting activity, so it needs an attached activity.
 */
package se.galvilor.commons.android.fragment;

import android.support.v4.app.Fragment;

import se.galvilor.commons.android.GalvilorApplication;
import se.galvilor.commons.android.content.ContentStorage;

public class GalvilorFragment extends Fragment {
	protected ContentStorage getContentStorage() {
		return GalvilorApplication.safeUpcast(getActivity().getApplication()).getContentStorage();
	}
}
