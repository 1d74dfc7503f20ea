/*
 * Lists photos bundled in the app's assets as a grid (or list) sized from the display, and lets
 * the user open one, share it, or set it as wallpaper. onCreate registers a wallpaper-changed
 * receiver, works out thumbnail size and column count, and hands a PhotoAdapter to the
 * RecyclerView. Each view holder opens a detail screen on tap and fills a context menu whose item
 * id is the row position. onContextItemSelected routes those entries: share sends a chooser
 * pointing at a provider URI for the asset, while wallpaper first checks storage write permission
 * and reaches applyWallpaper either directly or through onRequestPermissionsResult, with
 * pendingPosition carrying the row across the request. applyWallpaper copies the asset into the
 * public Pictures folder, finds or inserts its MediaStore entry and offers a "set as" chooser, or
 * on old platforms streams the asset straight to WallpaperManager.
 */
package com.ixvalia.art.com.Siri.Siri.Voice;

import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Gallery99591 extends AndromoActivity 
{
	private static final AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();	
	/**
	 * -1 marks the colour as not yet chosen; onCreate replaces it with the value from ArtHelper.
	 */
	int windowColor = -1;
	private static final int NO_INDEX = -1;	

	private int selectedIndex = NO_INDEX;
	/**
	 * Fixed when the activity is constructed; it gates the wallpaper context entry, its handler
	 * and applyWallpaper itself.
	 */
	private boolean wallpaperEnabled = !DeviceCapabilities.isRestricted();
	private boolean shareEnabled = true;
	/**
	 * Set just before this screen streams a wallpaper to WallpaperManager and cleared by the
	 * receiver or on an IOException, so the success toast appears only for wallpapers set from
	 * here.
	 */
	private boolean wallpaperPending = false;
	private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
	PhotoAdapter photoAdapter;

	/**
	 * Both are filled in onCreate before the adapter exists; every PhotoViewHolder reads
	 * thumbnailSize when it sizes its image, so holders must not be built earlier.
	 */
	private int thumbnailSize = 0;
	private int columnCount = 0;
	private int layoutMode = 1;	// 0 = list, 1 = grid
	/**
	 * Set to 2 when wallpaper is chosen; the rationale dialog passes it to requestPermissions and
	 * onRequestPermissionsResult handles only that code.
	 */
	int requestCode;
	/**
	 * Holds the row chosen for wallpaper while the permission request is outstanding, because the
	 * result callback carries no position.
	 */
	private int pendingPosition;

	private Uri copyAssetToPictures(int photoIndex, boolean isWallpaper)
	{
		String photoFile = getPhotoPath(photoIndex);
		if (photoFile != "") 
		{
			Uri photoUri = Uri.parse(photoFile);
			if (photoUri != null) 
			{
				String fileName = photoUri.getLastPathSegment();
				// The extension keeps its leading dot and is taken from the last dot, so "a.b.jpg"
				// gives ".jpg".
				String fileExt = fileName.substring(fileName.lastIndexOf("."));
				
				if (isWallpaper) 
				{
					if (fileName != null && !"".equals(fileName)) 
					{
						fileExt = fileName.substring(fileName.lastIndexOf("."));
						fileName = "wallpaper";
					}
					else
					{
						// if something went horribly wrong, use some arbitrary placeholders
						fileName = "wallpaper";
						fileExt = ".jpg";
					}
				}
				else if (fileName == null || "".equals(fileName))
				{
					fileName = "image";
					fileExt = ".jpg";
				}
				
				File saveDirectory;
				// The public Pictures lookup is used from FROYO on; older versions build the same
				// path by hand under external storage.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
				{
					saveDirectory = new File(Environment.getExternalStoragePublicDirectory(
							Environment.DIRECTORY_PICTURES), File.separator + "Siri Siri Voice");
				}
				else
				{
					saveDirectory = new File(
							Environment.getExternalStorageDirectory() + File.separator + "Pictures" 
							+ File.separator + "Siri Siri Voice");
				}
				
				// Creates the folder and any missing parents before a free name is searched inside
				// it.
				if (! saveDirectory.exists()) 
				{
					saveDirectory.mkdirs();
				}
				
				String directoryPath = saveDirectory.getAbsolutePath();
				if (directoryPath != null)
				{
					directoryPath = buildUniqueFileUri(directoryPath, fileName, fileExt);
				}
				
				Uri saveFileUri = null;
				File saveFile = null;
				if (directoryPath != null)
				{
					// Parsing the URI and taking its path turns it back into a plain filesystem
					// path for File.
					saveFileUri = Uri.parse(directoryPath);
					if (saveFileUri != null)
					{
						saveFile = new File(saveFileUri.getPath());
					}
				}
				
				if (saveFile != null)
				{
					try 
					{
						// openFd gives the asset's descriptor; copyStream writes it in full and
						// closes both streams.
						copyStream(getResources().getAssets().openFd(photoFile), saveFile);
						
						// The scan lets MediaStore list the copy; applyWallpaper later looks the
						// file up there by its path.
						Intent scanFileIntent = new Intent(
								Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, saveFileUri);
						sendBroadcast(scanFileIntent);
					} 
					catch (IOException ioe) 
					{
						ioe.printStackTrace();
					}
				}
				
				return saveFileUri;
			}
		}
		
		return null;
	}

	public final class PhotoAdapter extends RecyclerView.Adapter 
	{
		private final LayoutInflater inflater;
		private ImageCache imageCache = null;
		private Context context;
		
		/**
		 * The thumbnails come from the index-files array, while getPhotoPath reads the full photos
		 * from a separate array; both are addressed by the same row position.
		 */
		int photoArrayId = R.array.Gallery99591_photo_index_files;
		Resources resources = getResources();
		String[] photoNames = resources.getStringArray(photoArrayId);

		

		public PhotoAdapter(Context context)
		{
			this.context = context;
			inflater = LayoutInflater.from(context);
			imageCache = ImageCache.get(context);
		}

		public final class PhotoViewHolder extends RecyclerView.ViewHolder
				implements View.OnClickListener, View.OnCreateContextMenuListener 
		{
			ImageView thumbnail = null;

			public PhotoViewHolder(View view)
			{
				super(view);
				view.setOnClickListener(this);
				// A context menu is hooked up only when it would hold at least one entry.
				if (wallpaperEnabled || shareEnabled) 
				{
					view.setOnCreateContextMenuListener(this);
				}

				thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
				if (thumbnail != null) 
				{
					// Every thumbnail is square, with the side computed in onCreate.
					thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize));
				}
			}

			@Override
			public final void onClick(View v) 
			{
				// The adapter position reaches the detail screen as "index_position".
				int position = getAdapterPosition();
				try 
				{
					// The target activity is resolved by name; if it cannot be found, the tap does
					// nothing.
					Class cls = Class.forName("com.ixvalia.art.com.Siri.Siri.Voice.Gallery99591_Content");
					Intent intent = new Intent(Gallery99591.this, cls);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("index_position", position);
					Navigator.open(Gallery99591.this, intent);
					
				} 
				catch (ClassNotFoundException e) 
				{}
			}

			@Override
			public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
			{
				// The row position becomes the menu item id, and the group id tells the entries
				// apart: 1 for wallpaper, 3 for share.
				int position = getAdapterPosition();
				menu.setHeaderTitle(R.string.photo_context_menu_title);
				
				if (wallpaperEnabled)
				{
					menu.add(1, position, 0, R.string.photo_context_menu_wallpaper);
				}
				
				if (shareEnabled)
				{
					menu.add(3, position, 0, R.string.photo_context_menu_share);
				}
			}
		}
		
		@Override
		public final int getItemCount() 
		{
			return photoNames.length;
		}		

		@Override
		public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) 
		{
			PhotoViewHolder vh = (PhotoViewHolder) holder;
			if (vh != null && vh.thumbnail != null) 
			{
				// Uses the same asset folder prefix that getPhotoPath adds to full photos.
				String photoFile = "Gallery99591/gallery_645972_633959_99591/" + photoNames[position];
				ThumbnailLoader previewLoader = new ThumbnailLoader(vh.thumbnail, photoFile);
				vh.thumbnail.setTag(photoFile);

				// Retrieve or request the drawable for this photo.
				BitmapDrawable drawable = imageCache.load(photoFile, previewLoader);

				// If not already in cache, the drawable will be loaded async and the ThumbnailLoader
				// will paint it into the provided ImageView on complete. If in the cache, got it
				// right here.
				if (drawable != null)
				{
					vh.thumbnail.setImageDrawable(drawable);
					vh.thumbnail.setTag(null);
				}
			}
		}

		@Override
		public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			// Inflated with attachToRoot false because the RecyclerView attaches the view itself.
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry,
					parent, false);
			PhotoViewHolder vh = new PhotoViewHolder(v);

			return vh;
		}
	}

	/**
	 * Reads the row position back from the item id set in onCreateContextMenu; an id of -1 is not
	 * one of these entries and goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
		boolean handled = true;

		int position = item.getItemId();
		if (position != -1) 
		{
			// Group 2 is never added by this screen's menu and is consumed without action.
			switch (item.getGroupId()) {
			case 1:
			{
				if (wallpaperEnabled) 
				{
					// Code 2 must match the case in onRequestPermissionsResult, or the granted
					// permission never leads to applyWallpaper.
					requestCode = 2;
					pendingPosition = position;

					if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
							!= PackageManager.PERMISSION_GRANTED) 
					{
						// Should we show an explanation?
						if (ActivityCompat.shouldShowRequestPermissionRationale(this,
								android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) 
						{
							// Show an explanation to the user *asynchronously* -- don't block this thread waiting for the user's
							 // response! After the user sees the explanation, try again to request the permission.
								
							String permissionRational = getString(R.string.file_save_permission_request);
							// Only the positive button requests the permission; cancel does
							// nothing, so no wallpaper is set until the user tries again.
							DialogInterface.OnClickListener the_listener = new DialogInterface.OnClickListener() 
							{
								public final void onClick(DialogInterface dialog, int which) 
								{
									switch (which)
									{
										case DialogInterface.BUTTON_POSITIVE:
											ActivityCompat.requestPermissions(Gallery99591.this,
													new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
													requestCode);
											break;
										case DialogInterface.BUTTON_NEGATIVE:
									}
								}
							};

							new android.support.v7.app.AlertDialog.Builder(this)
									.setMessage(permissionRational)
									.setPositiveButton(android.R.string.ok, the_listener)
									.setNegativeButton(android.R.string.cancel, the_listener)
									.create()
									.show();
						} 
						else 
						{
							// No explanation needed, we can request the
							// permission.
							ActivityCompat.requestPermissions(this,
								new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);

						}
					}
					else 
					{ // Permission has already been granted
						// With permission already granted, the wallpaper is applied at once for
						// the stored row.
						applyWallpaper(pendingPosition);

					}
				}
			} // end case 1
			break;

			case 2:
				break;

			case 3:
			{
				if (shareEnabled) 
				{
					Intent intent = null;
					if (shareEnabled)
					{
						// The MIME type is image/jpeg whatever the asset's extension.
						Intent shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("image/jpeg");
						
						String photoFile = getPhotoPath(position);
						if (photoFile != "") 
						{
							// The receiving app reads the asset through the app's file provider
							// authority, with the asset path appended.
							shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(
									"content://com.ixvalia.art.com.Siri.Siri.Voice.provider.FileAssetProvider/" + photoFile));
							intent = Intent.createChooser(shareIntent, getString(R.string.share_using));
						}
					}

					// No chooser is started when the row maps to an empty entry.
					if (intent != null) startActivity(intent);
				}
			} 
			break;

			default:
				handled = super.onContextItemSelected(item);
			}
		} 
		else 
		{
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}
	
	/**
	 * Maps a row to its asset path under the gallery folder, or "" when the array entry is empty;
	 * callers test for "" before using the path. A row outside the array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private String getPhotoPath(int photoIndex)
	{
		String[] photoFiles = getResources().getStringArray(R.array.Gallery99591_photo_files);
		return !"".equals(photoFiles[photoIndex]) ? "Gallery99591/gallery_645972_633959_99591/"
															+ photoFiles[photoIndex] : "";
	}
	
	/**
	 * Appends an increasing counter before the extension until no file of that name exists. For
	 * example, if wallpaper.jpg and wallpaper1.jpg exist, the result ends in wallpaper2.jpg.
	 */
	private static String buildUniqueFileUri(String saveDirectoryPath, String fileName, String fileExt)
	{
		String saveFileName = fileName + fileExt;
		File saveFile = new File(saveDirectoryPath, saveFileName);
		int tries = 0;
		while (saveFile.exists())
		{
			saveFileName = fileName + (++tries) + fileExt;
			saveFile = new File(saveDirectoryPath, saveFileName);
		}
		
		return "file://" + saveDirectoryPath + File.separator + saveFileName;
	}
	
	/**
	 * Copies in 8 KB chunks until read returns -1, logs and rethrows any IOException, and closes
	 * both streams in finally.
	 */
	private static void copyStream(AssetFileDescriptor input, File output) throws IOException
	{
		InputStream inputStream = null;
		OutputStream outputStream = null;
		try 
		{
			byte[] buffer = new byte[8192];
			inputStream = new BufferedInputStream(input.createInputStream());
			outputStream = new BufferedOutputStream(new FileOutputStream(output));

			int readIn;
			while ((readIn = inputStream.read(buffer)) != -1)
			{
				outputStream.write(buffer, 0, readIn);
			}
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
			throw ioe;
		}
		finally
		{
			try
			{
				if (inputStream != null) inputStream.close();
				if (outputStream != null) outputStream.close();
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				throw ioe;
			}
		}
	}
	
	private final class WallpaperReceiver extends BroadcastReceiver
	{
		@Override
		public final void onReceive(final Context context, final Intent intent)
		{
			// Wallpaper changes made elsewhere arrive here as well; without a pending flag they
			// are ignored.
			if (wallpaperPending)
			{
				Toast.makeText(context, R.string.wallpaper_set_successfully,
						Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
	}
		
	@Override
	protected String getActivityTypeForAnalytics() 
	{
		return "Photo Index";
	}

	@Override
	protected boolean getHandleCustomWindowColor() 
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() 
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() 
	{
		return false;
	}

	@Override
	protected boolean isParentReachable() 
	{
		return parentHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() 
	{
		return true;
	}

	@Override
	public void onBackPressed() 
	{
		super.onBackPressed();
	}

	protected RecyclerView recyclerView;
	protected RecyclerView.LayoutManager layoutManager;
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		final IntentFilter wallpaperIntentFilter = new IntentFilter(
				Intent.ACTION_WALLPAPER_CHANGED);
		// The receiver stays registered for the activity's whole life and is removed in onDestroy.
		registerReceiver(wallpaperReceiver, wallpaperIntentFilter);

		if (windowColor == -1)
		{ 
			int sandyBrownColor = ArtHelper.getWindowColor(this);
			windowColor = sandyBrownColor;
		}

		setToolbarTitle(R.string.Gallery99591_activity_title);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		if (recyclerView != null) 
		{
			final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			final Display display = wm.getDefaultDisplay();

			// Worked example, 1000x1920: min(333, 640) gives 333, and 1000 / 333 is 3. Because
			// 3.003 is above 3, the column count becomes 4 and the thumbnail side becomes 1000 / 4
			// = 250. At 1080x1920 the side is 360, with exactly 3 columns of 360.
			thumbnailSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);
			columnCount = display.getWidth() / thumbnailSize;
			// Rounds the column count up, so the thumbnails shrink to fill the width rather than
			// leave a gap.
			if (columnCount < (((double) display.getWidth()) / thumbnailSize)) 
			{
				++columnCount;
			}

			thumbnailSize = display.getWidth() / columnCount;

			recyclerView.setHasFixedSize(true);

			
			switch (layoutMode) 
			{
			case 0: // list
				layoutManager = new LinearLayoutManager(this);
				break;
			case 1: // grid
				layoutManager = new GridLayoutManager(this, columnCount);
				break;
			default: // list (default)
				layoutManager = new LinearLayoutManager(this);
				break;
			}
			recyclerView.setLayoutManager(layoutManager);


			// Built only after thumbnailSize is final, since its holders read that field.
			photoAdapter = new PhotoAdapter(this);
			
			if (layoutMode == 1)
			{
				// Spacing is added only in grid mode.
				recyclerView.addItemDecoration(new SpacingDecoration(this));
			}

			recyclerView.setAdapter(photoAdapter);
		}

		LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadContentAd(this, adContainer);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu_) 
	{
		return(super.onCreateOptionsMenu(menu_));
	}

	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(wallpaperReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
	}

	@Override
	protected void onStart() 
	{
		super.onStart();
	}

	@Override
	protected void onStop() 
	{
		super.onStop();
	}

	@Override
	protected void setContentView() 
	{
		setContentView(R.layout.photo_index_main);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) 
	{
		// Only code 2, the wallpaper request, is handled here; other codes go to the superclass.
		switch (requestCode) 
		{
		case 2: 	
			{																	
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) 
			{
				// Permission was granted, perform the requested action now.
				applyWallpaper(pendingPosition);
			} 
			break;
		} 
		default:
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		}
	}
	
	/**
	 * Uses one of two routes. Before GINGERBREAD, when WallpaperSupport.isLegacy() is false, the
	 * asset is streamed straight into WallpaperManager. Otherwise a copy is saved to Pictures,
	 * registered in MediaStore, and handed to a "set as" chooser; if no activity can take the
	 * chooser, it opens wallpaper settings or falls back to setting the wallpaper directly.
	 */
	private void applyWallpaper(int photoIndex) 
	{
		if (wallpaperEnabled)
		{
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperSupport.isLegacy()) 
			{
				// For Android < 2.3, change the phone wallpaper from within the app.

				// Ensure that we set the wallpaper successfully.
				String photoFile = getPhotoPath(photoIndex);
				if (photoFile != "")
				{
					try 
					{
						// The flag is raised before setStream so that the receiver can recognise
						// the change this call triggers.
						wallpaperPending = true;
						try (InputStream inputStream = getResources().getAssets().open(
								photoFile))
						{
							WallpaperManager.getInstance(this).setStream(inputStream);
						}
					} 
					catch (IOException ioe) 
					{
						wallpaperPending = false;
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG)
								.show();
					}
				}
			} 
			else if (wallpaperEnabled) 
			{
				String photoFile = getPhotoPath(photoIndex);
				if (photoFile != "") 
				{
					// Otherwise, utilize the standard MediaStore
					// inteface to set the system wallpaper.
					Uri photoUri = copyAssetToPictures(photoIndex, wallpaperEnabled);

					File file = new File(photoUri.getPath());
					String filePath = file.getAbsolutePath();

					Uri uri = null;
					// First looks for an existing MediaStore row whose DATA column equals the
					// copy's absolute path, for example one created by the scan broadcast.
					Cursor cursor = getContentResolver().query(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media._ID }, 
							MediaStore.Images.Media.DATA + "=? ", new String[] { filePath }, null);
					if (cursor != null && cursor.moveToFirst()) 
					{
						// Builds the content URI from the row id under the external images
						// collection.
						int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
						uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								String.valueOf(id));
					} 
					else if (file.exists()) 
					{
						ContentValues values = new ContentValues();
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
						{
							// From Android 10 MediaStore takes no file path: the entry is made by
							// name and folder, and the copy's bytes are written into it.
							values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
							values.put(MediaStore.Images.Media.RELATIVE_PATH,
									Environment.DIRECTORY_PICTURES + File.separator + "Siri Siri Voice");
							uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
							if (uri != null)
							{
								try (OutputStream out = getContentResolver().openOutputStream(uri))
								{
									java.nio.file.Files.copy(file.toPath(), out);
								}
								catch (IOException ioe)
								{
									// If the bytes cannot be written, uri stays null and no
									// chooser is shown.
									uri = null;
								}
							}
						}
						else
						{
							values.put(MediaStore.Images.Media.DATA, filePath);
							uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
						}
					}

					if (cursor != null) cursor.close();

					if (uri != null) 
					{
						// ATTACH_DATA lets the user pick an app that accepts the image, such as a
						// wallpaper picker; the "mimeType" extra repeats the type for receivers
						// that read it.
						Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
						intent.setDataAndType(uri, "image/*");
						intent.putExtra("mimeType", "image/*");
						Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
						// NEW_TASK is added to the chooser intent before it is started.
						chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						try 
						{
							startActivity(chooser);
						} 
						catch (ActivityNotFoundException e) 
						{
							// No chooser available. Fall back to the settings screen if possible,
							// otherwise set the wallpaper directly.
							if (WallpaperSupport.canOpenSettings()) 
							{
								WallpaperSupport.openSettings(this);
							} 
							else 
							{
								try 
								{
									// Repeats the direct WallpaperManager route, including the
									// pending flag and the failure toast.
									String photoFile_ = getPhotoPath(photoIndex);
									if (photoFile_ != "") 
									{
										try 
										{
											wallpaperPending = true;
											try (InputStream inputStream = getResources().getAssets()
													.open(photoFile_))
											{
												WallpaperManager.getInstance(this).setStream(inputStream);
											}
										} 
										catch (IOException ioe) 
										{
											wallpaperPending = false;
											Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG)
													.show();
										}
									}
								} 
								catch (NullPointerException npe)
								{}
							}
						}
					}
				}
			}
		}
	}
}
