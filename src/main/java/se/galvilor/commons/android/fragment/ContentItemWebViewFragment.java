/*
 * Shows one content row's stored file in a web view. fillArgs packs the table name, URL column and
 * row id into arguments. onActivityCreated starts loader 0, and onCreateLoader queries just that
 * column for that row. onLoadFinished resolves the column's relative path through the
 * application's content storage to a local file URI and passes it to setContentUrl.
 */
package se.galvilor.commons.android.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import java.io.IOException;
import java.net.URI;

import se.galvilor.commons.android.GalvilorApplication;
import se.galvilor.commons.android.content.db.DataType;
import se.galvilor.commons.android.content.db.DbUtility;
import se.galvilor.commons.android.content.db.URLAccessible;

public class ContentItemWebViewFragment extends WebViewFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	public static final String ARG_CONTENT_TABLE = "table";

	public static final String ARG_URL_FIELD = "urlField";

	public static final String ARG_ENTRY_ID = "entryId";

	/**
	 * Requiring both interfaces lets the table name and the URL column come from the same object.
	 */
	public static <T extends DataType & URLAccessible> Bundle fillArgs(T dataType, long entryId) {
		return fillArgs(dataType.getDatabaseTableName(), dataType.getUrlFieldName(), entryId);
	}

	public static Bundle fillArgs(String tableName, String urlField, long entryId) {
		Bundle args = new Bundle();
		args.putString(ARG_CONTENT_TABLE, tableName);
		args.putLong(ARG_ENTRY_ID, entryId);
		args.putString(ARG_URL_FIELD, urlField);
		return args;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Null loader args are enough because onCreateLoader reads everything from the fragment
		// arguments.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String tableName = getArguments().getString(ARG_CONTENT_TABLE);
		long entryId = getArguments().getLong(ARG_ENTRY_ID);

		return new CursorLoader(
				getActivity(),
				DbUtility.getTableContentItemUri(getActivity(), tableName, entryId),
				new String[] { getArguments().getString(ARG_URL_FIELD) },
				null, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// An empty cursor, meaning no such row, leaves the content URL unset.
		if (data.moveToFirst()) {
			String relativePath = data.getString(0);

			try {
				// An IOException from the path lookup is swallowed, so a missing file just leaves
				// the URL unset.
				URI url = GalvilorApplication.safeUpcast(getActivity().getApplication()).
					getContentStorage().
					getAbsoluteLocalPath(relativePath).
					toURI();
				setContentUrl(url.toString());
			} catch (IOException e) {
				// Set no url when it appears that the file does not exist
			}
		}
	}

	/**
	 * Nothing needs releasing, since only a copied string was taken from the cursor.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

}
