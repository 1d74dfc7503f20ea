/*
 * Exposes files from the app's asset folder through content URIs. The URI path, minus its leading
 * slash, is the asset name. openAssetFile returns a descriptor into the packaged assets, getType
 * guesses the MIME type from the file extension, and query reports the display name and size.
 * Insert, update and delete throw.
 */
package com.ixvalia.art.com.Siri.Siri.Voice.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;

/**
 * Serves the app's bundled assets, read-only, to the apps it shares them with:
 * content://com.ixvalia.art.com.Siri.Siri.Voice.provider.FileAssetProvider/<asset path>.
 * The assets must be stored uncompressed.
 */
public class FileAssetProvider extends ContentProvider 
{
	@Override
	public boolean onCreate() 
	{
		return true;
	}

	private static String assetPath(Uri uri) 
	{
		// A URI whose path is /Gallery/photo_1.png yields the asset name Gallery/photo_1.png.
		return uri.getPath().substring(1);
	}

	@Override
	public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException 
	{
		try 
		{
			return getContext().getAssets().openFd(assetPath(uri));
		} 
		catch (IOException e) 
		{
			// Callers of openAssetFile expect FileNotFoundException, so the asset manager's
			// IOException, for a missing or compressed asset, is rethrown as one that names the
			// URI.
			throw new FileNotFoundException(uri + ": " + e.getMessage());
		}
	}

	@Override
	public String getType(Uri uri) 
	{
		// photo_1.png gives image/png; an unknown extension gives null.
		return URLConnection.guessContentTypeFromName(uri.getLastPathSegment());
	}

	/**
	 * Gives the name and size that receivers show for a shared file.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) 
	{
		MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
		// A missing asset leaves the cursor with no rows instead of failing; the descriptor is
		// closed once its length is read.
		try (AssetFileDescriptor afd = openAssetFile(uri, "r")) 
		{
			cursor.addRow(new Object[] { uri.getLastPathSegment(), afd.getLength() });
		} 
		catch (IOException e) 
		{}
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) 
	{
		throw new UnsupportedOperationException("read-only");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) 
	{
		throw new UnsupportedOperationException("read-only");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) 
	{
		throw new UnsupportedOperationException("read-only");
	}
}
