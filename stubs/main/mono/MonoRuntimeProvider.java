/*
 * Stand-in for mono.MonoRuntimeProvider of Xamarin.Android, which no registry serves. On a device this
 * provider (authority <package>.mono.MonoRuntimeProvider.__mono_init__) loads the Mono runtime when the
 * process starts; MainApplication.bindService acquires it before binding ForegroundService. Here the managed
 * side is the test host's stand-in, so the provider only has to exist and answer as an empty provider.
 */
package mono;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public class MonoRuntimeProvider extends ContentProvider {
	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
