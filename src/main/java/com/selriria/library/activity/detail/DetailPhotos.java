/*
 * Runs the screen for capturing, importing, browsing, annotating, rotating and deleting the photos
 * of the Photos detail held by core. A photo can come from the CameraPreview activity, from the
 * native camera writing into a MediaStore row, or from a gallery pick. onActivityResult stores
 * each one as an app-private JPEG and appends its file name, a null note and a null orientation to
 * three lists that the shown code adds to and removes from together. The gallery selection sets
 * position, which adjustedPosition maps to an index into those lists. onResume jumps to the newest
 * photo, and menu items finish with a "quick" extra.
 */
package com.selriria.library.activity.detail;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.selriria.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.AddNote;
import com.selriria.library.detail.Photos;
import com.selriria.library.domain.UserSettings;
import com.selriria.library.utility.Gallery;
import com.selriria.library.utility.Utilities;
import com.selriria.library.xml.Parser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * ViewFactory lets the ImageSwitcher build its child views through makeView.
 * OnItemSelectedListener routes thumbnail selection into onItemSelected, which moves position.
 */
public class DetailPhotos extends DetailActivity implements AdapterView.OnItemSelectedListener, ViewSwitcher.ViewFactory 
{
	/**
	 * MediaStore row created just before the native camera starts; the camera writes the picture
	 * there and onActivityResult reads it back, so it is saved and restored across recreation.
	 */
	Uri imageUri;
	private static final String TAG = DetailPhotos.class.toString(); 
	
    private ImageSwitcher mSwitcher;


    /**
     * Request code for AddNote; its result is handled in onActivityResult and decides whether this
     * screen stays open.
     */
    final static int GET_NOTE = 0;
    public final static String NOTE = "NOTE";

    final static int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 1;
    final static int ACTIVITY_SELECT_IMAGE = 2;

    /**
     * Index of the shown gallery item. Handlers compare it with getQtyPhotos()-1 before acting and
     * pass it through adjustedPosition before indexing the image, note and orientation lists.
     */
    private int position = 0;
	/**
	 * Cleared at the end of the first onResume, so automatic capture for fast-photo report types
	 * is tried at most once per instance.
	 */
	private boolean initialCreate = true;
    
    public void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);
    	AppOrderApplication app = (AppOrderApplication) getApplication();
  
    	// When wasKilled returns true, no layout, listeners, switcher or adapter are set up in
    	// this call.
    	if (!app.wasKilled(this)) {
	    	Log.i(TAG, "onCreate()");
	    	
	        View v = View.inflate(this, R.layout.take_photos, null);
	        this.addContentView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	    	
	    	// Resource colours are the defaults; a report type, when present, replaces them with
	    	// its hex values prefixed by "#" so Color.parseColor accepts them.
	    	String foreground = app.getString(R.color.foreground_color);
	    	String background = app.getString(R.color.background_color);
	    	if (app.getReportType() != null) {
	    		foreground = "#" + app.getReportType().getNavBarColor();
	    		background = "#" + app.getReportType().getBackgroundColor();
	    	}
	    	
	    	findViewById(R.id.cameraActions).setBackgroundDrawable(
	    			new ColorDrawable(Color.parseColor(foreground)));
	    	findViewById(R.id.phone_gallery).setOnClickListener(new View.OnClickListener()
	    	{
				@Override
				public void onClick(View v) 
				{
					addFromGallery();
				}
	    	});

	    	// If "source" is 1 disable the "Add Photo" from gallery button
	    	if ("1".equals(source())) {
	    		findViewById(R.id.phone_gallery).setVisibility(View.GONE);
	    	}
	    	
	    	findViewById(R.id.take).setOnClickListener(new View.OnClickListener()
	    	{
				@Override
				public void onClick(View v) 
				{
					takePhoto();
				} 		
	    	});
	    	
	    	findViewById(R.id.retake).setOnClickListener(new View.OnClickListener()
	    	{
				@Override
				public void onClick(View v) 
				{
		    		// Reopens CameraPreview with the current position, after marking this detail
		    		// as current on the working report type.
		    		Intent intent = new Intent(DetailPhotos.this, CameraPreview.class);
		    		intent.putExtra("position", position);
		    		((AppOrderApplication)getApplication()).getWorkingReportType().setCurrent(core.getDetail());
		    		startActivity(intent);
				} 		
	    	});

	    	findViewById(R.id.delete_take).setOnClickListener(new View.OnClickListener()
	    	{
				@Override
				public void onClick(View v) 
				{
					// Bound check: with no photos, position 0 gives 0 <= -1, which is false, so
					// nothing is deleted.
					if (position <= ((Photos)core.getDetail()).getQtyPhotos()-1) {
			    		Photos photos = (Photos) core.getDetail();
			        	int pos = photos.adjustedPosition(position);
			        	String fn = photos.getImages().get(pos);
			        	Log.d(TAG, "delete " + fn);
			        	// The file is removed first, then the entry at the same index in all three
			        	// lists, so the lists stay aligned with each other.
			        	Boolean result = getFileStreamPath(fn).delete();
			    		photos.getImages().remove(pos);
			    		photos.getImageNotes().remove(pos);
			    		photos.getPhotoOrientations().remove(pos);
			            // The view resets to the first item, and the capture buttons reappear
			            // because deleting frees a slot under the report type's photo limit
			            // checked in onResume.
			            position = 0;
			            photos.getImageAdapter(DetailPhotos.this).notifyDataSetChanged();
			            photos.setBigImage(DetailPhotos.this, mSwitcher, position);
			    	
			            //show buttons
			            findViewById(R.id.take).setVisibility(View.VISIBLE);
			            if (!"1".equals(source())) {
			            	findViewById(R.id.phone_gallery).setVisibility(View.VISIBLE);
			            }
			            
			            if (photos.getQtyPhotos() > 0) {
			            	showNote();
			            }

			            if (photos.getQtyPhotos() == 0) {
			            	findViewById(R.id.note).setVisibility(View.GONE);
			            }
			    	}
				}
	    	});

	    	
	    	findViewById(R.id.annotate).setOnClickListener(new View.OnClickListener()
	    	{
				@Override
				public void onClick(View v) 
				{
			    	// Sends the current note to AddNote with a 255-character limit; the edited
			    	// text comes back under GET_NOTE.
			    	if (position <= ((Photos)core.getDetail()).getQtyPhotos()-1) {
			    		Photos photos = (Photos) core.getDetail();
			    		String note = photos.getImageNotes().get(photos.adjustedPosition(position));
			    		Intent intent = new Intent(DetailPhotos.this, AddNote.class);
			    		intent.putExtra("note", note);
			    		intent.putExtra("char_limit", 255);
			    		startActivityForResult(intent, GET_NOTE);
			    	}
				} 		
	    	});

	    	findViewById(R.id.rotate_left).setOnClickListener(new View.OnClickListener()
	    	{
				@Override
				public void onClick(View v) 
				{
			    	if (position <= ((Photos)core.getDetail()).getQtyPhotos()-1) {
			    		rotateLeft();
			    	}
				}
	    	});

	    	findViewById(R.id.rotate_right).setOnClickListener(new View.OnClickListener()
	    	{
				@Override
				public void onClick(View v) 
				{
			    	if (position <= ((Photos)core.getDetail()).getQtyPhotos()-1) {
			    		rotateRight();
			    	}
				}
	    	});

	    	findViewById(R.id.rotate_right).setOnClickListener(new View.OnClickListener()
	    	{
				@Override
				public void onClick(View v) 
				{
			    	if (position <= ((Photos)core.getDetail()).getQtyPhotos()-1) {
			    		rotateRight();
			    	}
				}
	    	});

	    	findViewById(R.id.switcher).setOnClickListener(new View.OnClickListener()
	    	{
				@Override
				public void onClick(View v) 
				{
			    	// Tapping the big image toggles the action buttons. Any pending hide task is
			    	// cancelled, and a new one starts only when the buttons became visible, so
			    	// they hide four seconds after the latest tap that showed them.
			    	if (position <= ((Photos)core.getDetail()).getQtyPhotos()-1) {
			    		View b = findViewById(R.id.buttons);
			    		b.setVisibility(b.getVisibility()==View.VISIBLE ?  View.GONE : View.VISIBLE);
			    		if (hideButtonsTask != null) {
			    			hideButtonsTask.cancel(true);
			    		}
			    		if (b.getVisibility()==View.VISIBLE) {
			    			hideButtonsTask = new HideButtonsTask();
			    			hideButtonsTask.execute();
			    		}
			    	}
				}
	    	});

	    	// A report type can rename the annotate button with its own label.
	    	if (app.getReportType().getPhotoNoteName() != null) {
	    		((Button)findViewById(R.id.annotate)).setText(app.getReportType().getPhotoNoteName());
	    	}

            //hide buttons until there is at least one photo
            findViewById(R.id.retake).setVisibility(View.GONE);
            findViewById(R.id.annotate).setVisibility(View.GONE);
            findViewById(R.id.delete_take).setVisibility(View.GONE);
            findViewById(R.id.rotate_left).setVisibility(View.GONE);
            findViewById(R.id.rotate_right).setVisibility(View.GONE);

    	    // The factory must be set before any image is shown, because the switcher asks
    	    // makeView for its child views.
    	    mSwitcher = (ImageSwitcher) findViewById(R.id.switcher);
            mSwitcher.setFactory(this);
             
            mSwitcher.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
            mSwitcher.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));

     
    	    // Thumbnails come from the adapter owned by Photos, and selections arrive in
    	    // onItemSelected.
    	    Gallery g = (Gallery) findViewById(R.id.gallery);
    	    g.setAdapter(((Photos)core.getDetail()).getImageAdapter(this));
    	    g.setOnItemSelectedListener(this);

    	    Log.d(TAG, "onCreate() " + ((Photos)core.getDetail()).getQtyPhotos());
    	    Photos photos = (Photos) core.getDetail();
    	    // The NOTE intent extra is handed to Photos as its default note.
    	    photos.setDefaultNote(getIntent().getStringExtra(NOTE));
    	    // Restoring imageUri lets a camera result delivered after recreation still find its
    	    // MediaStore row.
    	    if (savedInstanceState != null) {
    	    	imageUri = savedInstanceState.getParcelable("imageUri");
    	    }
    	}
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) 
    {
    	super.onSaveInstanceState(outState);
    	outState.putParcelable("imageUri", imageUri);
    }
    
    /**
     * Shows the buttons and restarts the four-second hide timer; onResume calls it after selecting
     * the newest photo.
     */
    private void showButtons() {
    	if (position <= ((Photos)core.getDetail()).getQtyPhotos()-1) {
    		View b = findViewById(R.id.buttons);
    		b.setVisibility(View.VISIBLE);
    		if (hideButtonsTask != null) {
    			hideButtonsTask.cancel(true);
    		}
			hideButtonsTask = new HideButtonsTask();
			hideButtonsTask.execute();
	    }
    }
    
    private void rotateLeft() {
    	Log.i(TAG, "rotateLeft");
    	rotate(-90);
    }
    
    private void rotateRight() {
    	Log.i(TAG, "rotateRight");
    	rotate(90);
    }
    
    /**
     * First records the correction through train, then decodes the stored file, rotates it by amt
     * degrees, and overwrites the same file as JPEG at quality 100. The switcher and thumbnails
     * are refreshed only when the write succeeds; exceptions are printed.
     */
    private void rotate(int amt) {
    	Photos photos = (Photos) core.getDetail();
    	int pos = photos.adjustedPosition(position);
    	String fn = photos.getImages().get(pos);
    	train(photos, amt, pos);
    	Bitmap bm = Utilities.decodeFile(getFileStreamPath(fn), -1);
    	Matrix mat = new Matrix();
    	mat.postRotate(amt);
    	// With a 90 or -90 degree matrix the new bitmap has swapped dimensions; for example,
    	// 640x480 becomes 480x640.
    	bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), mat, true);

		try {
			FileOutputStream out = new FileOutputStream(getFileStreamPath(fn));
			bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.close();
			mSwitcher.setImageDrawable(new BitmapDrawable(getResources(), bm));
		    photos.getImageAdapter(this).notifyDataSetChanged();
			mSwitcher.invalidate();
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
    }
    
    /**
     * Adds the rotation to the user's settings, keyed by the orientation stored for this photo,
     * and saves the settings as XML. Photos whose orientation is null are skipped; both import
     * paths in onActivityResult add null.
     */
    private void train(Photos photos, int amt, int pos) 
    {
    	AppOrderApplication app = (AppOrderApplication) getApplication();
    	UserSettings settings = app.getSettings(app.getStartupData().getUser());
    	Integer orientation = photos.getPhotoOrientations().get(pos);
    	if (orientation != null) {
    		settings.modifyRotate(orientation, amt);
    		Parser.saveXml(this, settings);
    	}
    } 
    
    /**
     * Returns RESULT_OK with "quick" set to the caller's value ("save" or "close" from the menu),
     * then finishes.
     */
    private void done(String quick) 
    {
        Intent data = new Intent();
        data.putExtra("quick",  quick);
        setResult(RESULT_OK, data);
        Log.i(TAG, "about to call finish()");
        finish();
        Log.i(TAG, "called finish()");
    }
    
    /**
     * The image adapter held by Photos is released before the activity is torn down.
     */
    protected void onDestroy() 
    {
    	Log.i(TAG, "hi destroy()");
    	Photos photos = (Photos) core.getDetail();
    	photos.releaseImageAdapter();
    	super.onDestroy();
    	Log.i(TAG, "bye destroy()");
    }

    
    /**
     * Picks one of three paths. A source of "2" opens the gallery picker. A null or false
     * useNativeCamera opens CameraPreview. Otherwise a MediaStore row is created and passed as
     * EXTRA_OUTPUT to the system camera.
     */
    private void takePhoto() 
    {
		AppOrderApplication app = (AppOrderApplication)getApplication();
		
		if (source() != null && source().equals("2")) {
			addFromGallery();
			return;
		}
		
    	if (app.getReportType().getUseNativeCamera() == null ||
    			!app.getReportType().getUseNativeCamera()) 
		{
			Intent intent = new Intent(this, CameraPreview.class);
			((AppOrderApplication)getApplication()).getWorkingReportType().setCurrent(core.getDetail());
			startActivity(intent);
		} else {
			// Used only as the MediaStore title; the private copy later gets a timestamp name.
			String fileName = "new-photo-name.jpg";               
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.TITLE, fileName);
			values.put(MediaStore.Images.Media.DESCRIPTION,"Image capture by camera");
			imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
			intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
			startActivityForResult(intent, DetailPhotos.CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
		}
    }
    
    @Override
    public void onPause() 
    {
    	Log.i(TAG, "pause()");
    	super.onPause();
    }
    
    @Override
    protected void onResume() 
    {
    	Log.i(TAG, "resume()");
    	super.onResume();
    	Log.d(TAG, "onResume() " + ((Photos)core.getDetail()).getQtyPhotos());
    	Photos photos = (Photos) core.getDetail();
    	// With photos present, the newest one is selected; for example, three photos give position
    	// 2.
    	if (photos.getQtyPhotos() > 0) {
    		position = ((Photos)core.getDetail()).getQtyPhotos()-1;
    		photos.setBigImage(this, mSwitcher, position);
    	    ((Photos)core.getDetail()).getImageAdapter(this).notifyDataSetChanged();
    	    AppOrderApplication app = (AppOrderApplication) getApplication();
    	    // Once the image count reaches the report type's photo limit, both capture buttons are
    	    // hidden.
    	    if (((Photos)core.getDetail()).getImages().size() >= app.getReportType().getQtyPhotos()) {
    	    	findViewById(R.id.take).setVisibility(View.GONE);
    	    	findViewById(R.id.phone_gallery).setVisibility(View.GONE);
    	    }
    	    Gallery g = (Gallery) findViewById(R.id.gallery);
    	    g.setSelection(position);
    	    showButtons();
    	} else {
    	    // With no photos, a placeholder drawable fills the switcher.
    	    mSwitcher.setImageResource(R.drawable.vector_landscape);
    	}
    	AppOrderApplication app = (AppOrderApplication) this.getApplication();
    	// A fast-photo report type opens capture right away on the first resume when there are no
    	// photos yet.
    	if(initialCreate && app.getReportType().getFastPhotos()){
    		if(photos.getQtyPhotos()==0){
    			takePhoto();
    		}
    	}
		initialCreate = false;
    }
    
    /**
     * Hides the note view first, then shows it only when a non-blank note exists at the adjusted
     * index. A negative adjusted index means no list entry matches.
     */
    private void showNote() 
    {
    	Photos photos = (Photos) core.getDetail();
    	TextView tv = (TextView) findViewById(R.id.note);
    	tv.setVisibility(View.GONE);
    	Log.i(TAG, "" + position);
    	Log.i(TAG, "" + photos.adjustedPosition(position));
    	Log.i(TAG, "" + photos.getImageNotes());
    	if (photos.adjustedPosition(position) >= 0) {
    		String note = photos.getImageNotes().get(photos.adjustedPosition(position));
    		if (note != null && !note.trim().equals("")) {
    			tv.setText(note);
    			tv.setVisibility(View.VISIBLE);
    		}
    	}
    }
    
	
	/**
	 * The parameter shadows the field: the big image uses the raw gallery position, the note uses
	 * the adjusted index, and the field is updated before showNote reads it.
	 */
	public void onItemSelected(AdapterView parent, View v, int position, long id) 
	{
		Photos photos = (Photos) core.getDetail();
		photos.setBigImage(this,  mSwitcher, position);
    	if (photos.adjustedPosition(position) >= 0) {
    		((TextView)findViewById(R.id.note)).setText(photos.getImageNotes().get(photos.adjustedPosition(position)));
    	}
    	this.position = position;
    	showNote();
    }

	public void onNothingSelected(AdapterView parent) 
	{
		
	}

    /**
     * Transparent, fit-centred ImageView filling the switcher's frame.
     */
    public View makeView() 
    {
        ImageView i = new ImageView(this);
        i.setBackgroundColor(0x0);
        i.setScaleType(ImageView.ScaleType.FIT_CENTER);
        i.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
        return i;
    }
    
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// The note is stored at the adjusted index of the current position. A "quick" value of
		// "no" keeps the screen open; any other value passes data back and finishes.
		if (requestCode == GET_NOTE && resultCode == RESULT_OK) {
		    Photos photos = (Photos) core.getDetail();
			photos.getImageNotes().set(photos.adjustedPosition(position), data.getStringExtra("note"));
			if (data.getStringExtra("quick").equals("no")) {
				showNote();
			} else {
				setResult(RESULT_OK, data);
				this.finish();
			}
		} else if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {

			Log.d(TAG, "CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE " + resultCode);
			if (resultCode == RESULT_OK) {
				// The MediaStore file is copied to a private file named by the current
				// milliseconds. Only after the copy succeeds are the three list entries appended.
				File f = convertImageUriToFile(imageUri, this);
				String fname = System.currentTimeMillis()+".jpg";
				try {
					copyFile(f,  new File(getFilesDir(), fname));
					((Photos)core.getDetail()).getImages().add(fname);
					((Photos)core.getDetail()).getImageNotes().add(null);
					((Photos)core.getDetail()).getPhotoOrientations().add(null);
		            Log.d(TAG, imageUri.getPath());
		            // The image id is the last path segment; for example, a path ending
		            // "/media/42" gives 42, which is used to fetch the micro thumbnail.
		            int imgId = Integer.parseInt(imageUri.getPath().substring(imageUri.getPath().lastIndexOf("/")+1));
		            Log.d(TAG, ""+imgId);
		            ((Photos)core.getDetail()).getThumbNails().add(getBitmap(imgId));
				} catch (Exception ex) {
					Log.e(TAG, ex.getMessage());
				}
			}
		} else if (requestCode == ACTIVITY_SELECT_IMAGE) {
			Log.i(TAG, "ACTIVITY_SELECT_IMAGE"); 
			if(resultCode == RESULT_OK){  
		        // The picked image is decoded through Utilities.getCorrectlyOrientedImage and
		        // compressed to a private JPEG. List entries are appended only after compression,
		        // and the stream is closed in finally.
		        Uri selectedImage = data.getData();
				String fname = System.currentTimeMillis()+".jpg";
				FileOutputStream outStream = null;
				try {
					outStream = openFileOutput(fname, Context.MODE_PRIVATE);
					Bitmap bitmap = Utilities.getCorrectlyOrientedImage(this, selectedImage, 640);
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
					((Photos)core.getDetail()).getImages().add(fname);
					((Photos)core.getDetail()).getImageNotes().add(null);
					((Photos)core.getDetail()).getPhotoOrientations().add(null);
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					try {
						if (outStream != null) {
							outStream.close();
						}
					} catch (IOException ex) {
						ex.printStackTrace();
					}
				}
			}
		}
	}
	
    /**
     * Fetches the MediaStore micro thumbnail for the given image id.
     */
    private Bitmap getBitmap(int id) {
    	return android.provider.MediaStore.Images.Thumbnails.getThumbnail(
    		getContentResolver(), id, MediaStore.Images.Thumbnails.MICRO_KIND, null);
    }
    
    /**
     * Reads one column from the first row of a content query and returns it as a string.
     */
    private String getImagePath(Uri selectedImage, String column) {
        String[] filePathColumn = { column };
        Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
        cursor.moveToFirst();
        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
        String filePath = cursor.getString(columnIndex);
        cursor.close();
        Log.d(TAG, filePath);
        return filePath;
    }
    
    /**
     * Returns a File for the DATA path in the first row, or null when the query has no rows.
     * getColumnIndexOrThrow throws if a requested column is missing, and the finally block closes
     * the cursor on every exit.
     */
    public static File convertImageUriToFile(Uri imageUri, Activity activity) {
        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.ImageColumns.ORIENTATION };
            cursor = activity.getContentResolver().query(imageUri, proj, null, null, null);
            int file_ColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            int orientation_ColumnIndex = cursor
                    .getColumnIndexOrThrow(MediaStore.Images.ImageColumns.ORIENTATION);
            if (cursor.moveToFirst()) {
                String orientation = cursor.getString(orientation_ColumnIndex);
                return new File(cursor.getString(file_ColumnIndex));
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    
    /**
     * Creates the destination if needed, then transfers the whole source from offset 0. Opening a
     * FileOutputStream truncates any existing content, and both channels are closed in finally.
     */
    public static void copyFile(File sourceFile, File destFile) throws IOException {
        if(!destFile.exists()) {
            destFile.createNewFile();
        }

        FileChannel source = null;
        FileChannel destination = null;

        try {
            source = new FileInputStream(sourceFile).getChannel();
            destination = new FileOutputStream(destFile).getChannel();
            destination.transferFrom(source, 0, source.size());
        }
        finally {
            if(source != null) {
                source.close();
            }
            if(destination != null) {
                destination.close();
            }
        }
    }
    
    private String source() 
    {
    	// Value of the detail type's "source" constraint, which may be null; callers compare it
    	// with "1" and "2" in null-safe ways.
    	return core.getDetail().getDetailType().findConstraint("source");
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
    	// core adds its own items first. The save and close entries are added only when source is
    	// not "1" and the report type names a save-close activity, and then submit is retitled.
    	core.onCreateOptionsMenu(menu);
    	if (source() == null || !source().equals("1")) {
    		MenuInflater inflater = getSupportMenuInflater();
    		AppOrderApplication app = (AppOrderApplication) getApplication();
    		if (app.getReportType().getSaveCloseActivity() != null) {
    			inflater.inflate(R.menu.create_report, menu);
    			inflater.inflate(R.menu.close_report, menu);
    			MenuItem item = menu.findItem(R.id.submit);
    			if (item != null) {
    				item.setTitle("  Save  ");
    			}
    		}
    	}
    	
		return(true);
	}
	
	private void addFromGallery() 
	{
        Intent i = new Intent(Intent.ACTION_PICK, 
        		android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(i, ACTIVITY_SELECT_IMAGE);
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
    	boolean retval = true;
    	int id = item.getItemId();
    	// submit and close finish through done with "save" or "close"; other items are handled by
    	// core.
    	if (id == R.id.submit) {
    		done("save");
    	} else if (id == R.id.close) {
    		done("close");
    	} else {
    		retval = core.onOptionsItemSelected(item);
    	}
    	return retval;
    }
    
    
	/**
	 * The most recent hide task, kept so a new tap can cancel it before starting another.
	 */
	HideButtonsTask hideButtonsTask;
    
	// Hides the photo action buttons after a few seconds
	private class HideButtonsTask extends AsyncTask<Void, Void, Void> 
	{
		 protected Void doInBackground(Void... urls) {
			 try {
				 // cancel(true) interrupts this sleep, and the empty catch lets the task return; a
				 // cancelled AsyncTask runs onCancelled instead of onPostExecute, so the buttons
				 // stay shown.
				 Thread.sleep(4000);
			 } catch (InterruptedException e) {
			 }
			 return null;
		 }
		 protected void onPostExecute(Void result) {
			 View b = findViewById(R.id.buttons);
			 if (b != null) {
				 b.setVisibility(View.GONE);
			 }
		 }
	}
    
}
