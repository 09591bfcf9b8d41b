package se.galvilor.matfestival;

import android.content.AsyncQueryHandler;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Robolectric answers an AsyncQueryHandler inside startQuery; on a device the answer comes later
 * on the main thread. This shadow answers later, as a device does.
 */
@Implements(AsyncQueryHandler.class)
public class DeferredQueryHandlerShadow {

    /** The cursor of the latest answer, for the tests to see whether its receiver closed it. */
    public static Cursor lastAnswer;

    @RealObject
    private AsyncQueryHandler realHandler;

    @Implementation
    protected void startQuery(final int token, final Object cookie, final Uri uri, final String[] projection,
                              final String selection, final String[] selectionArgs, final String orderBy) {
        new Handler(Looper.getMainLooper()).post(() -> {
            Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                    .query(uri, projection, selection, selectionArgs, orderBy);
            lastAnswer = cursor;
            ReflectionHelpers.callInstanceMethod(realHandler, "onQueryComplete",
                    ClassParameter.from(int.class, token), ClassParameter.from(Object.class, cookie),
                    ClassParameter.from(Cursor.class, cursor));
        });
    }
}
