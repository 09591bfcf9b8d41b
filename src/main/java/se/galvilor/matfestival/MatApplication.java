/*
 * Supplies StramaApplication with this app's configuration resource, its main activity class and
 * the collection of data types that EntryTypes builds.
 */
package se.galvilor.matfestival;

import android.app.Activity;

import java.util.Collection;

import se.galvilor.commons.android.content.db.DataType;
import se.galvilor.matfestival.db.EntryTypes;
import se.galvilor.matfestival.ui.activity.MainActivity;
import se.galvilor.strama.framework.StramaApplication;

/**
 * Root application.
 */
public class MatApplication extends StramaApplication
{
	@Override
	protected int getPropertiesResourceId()
	{
		return R.raw.app_config;
	}

	@Override
	public Class<? extends Activity> getMainActivityClass()
	{
		return MainActivity.class;
	}

	@Override
	protected Collection<DataType> initDataTypes()
	{
		return EntryTypes.getEntryTypes();
	}
}
