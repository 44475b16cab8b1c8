/*
 * Lets the user send a set of photos to the server under a shared title: it lays out the photos as
 * tagged thumbnails, fills in a default title and slides in from the right. On OK, uploadPictures
 * asks APIManager to create a folder and then uploadPictureAt sends the photos one at a time, each
 * upload starting only when the previous one has finished or been skipped. The tag toggle (addTag)
 * and the title field are read again during the upload, so later edits affect photos not yet sent.
 * setShareTargetPhotos must be called before the view is created, and the listener hears about
 * cancel or completion.
 */
package com.torvelia.photato.view.share;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.ParseAnalytics;
import com.torvelia.libs.app.StackFragment;
import com.torvelia.libs.file.S3File;
import com.torvelia.libs.network.HttpMultipartPostTask;
import com.torvelia.libs.photo.ImageUtil;
import com.torvelia.libs.photo.PhotoUtil;
import com.torvelia.libs.ui.S3Util;
import com.torvelia.libs.ui.image.ThumbnailHelper;
import com.torvelia.libs.ui.view.RotateImageView;
import com.torvelia.photato.MemoListActivity;
import com.torvelia.photato.R;
import com.torvelia.photato.db.PhotoManager;
import com.torvelia.photato.db.TagInfo;
import com.torvelia.photato.db.tables.PhotoInfo;
import com.torvelia.photato.network.APIManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareToServerFragment extends StackFragment {

    View rootView;
    LinearLayout lstShareImages;
    EditText editTitle;
    ImageView tagOn;

    String dateFormat;
    /**
     * Fixed thumbnail row height in pixels (180dp converted); each thumbnail's width is scaled
     * from it.
     */
    int imgHeight;
    /**
     * Used as the travel distance for the slide-in and slide-out animations.
     */
    int screenWidth;
    /**
     * Format strings read once in onCreateView; the progress string is given the current photo
     * number and the total.
     */
    String shareUploadProgressString, uploadFailedString;

	/**
	 * Owned copy of the caller's list, refilled by setShareTargetPhotos, so later changes to the
	 * caller's list do not reach this screen.
	 */
	ArrayList<PhotoInfo> shareTargetPhotos = new ArrayList<PhotoInfo>();
    
    /**
     * Shared between the tag toggle button and the upload loop, which sends the tags or an empty
     * value depending on it.
     */
    boolean addTag = true;

    OnShareToServerEventListener onShareToServerEventListener;

    public void setOnShareToServerEventListener(OnShareToServerEventListener onShareToServerEventListener) {
        this.onShareToServerEventListener = onShareToServerEventListener;
    }

	public void setShareTargetPhotos(ArrayList<PhotoInfo> sharedFiles) {
		shareTargetPhotos.clear();
		shareTargetPhotos.addAll(sharedFiles);
	}
    
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a finished photo scan the fragment closes right away and shows nothing.
        if (! PhotoManager.getInstance().isScanned()) {
             closeFragment(false, false);
            return null;
        }

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenWidth = displaymetrics.widthPixels;
        imgHeight = S3Util.dp2px(getActivity(), 180);
        dateFormat = getString(R.string.date_format);
        shareUploadProgressString = getString(R.string.noti_share_upload_progress_text);
        uploadFailedString = getString(R.string.noti_share_upload_failed);

        rootView = inflater.inflate(R.layout.fragment_share_to_server, container, false);

        lstShareImages = (LinearLayout) rootView.findViewById(R.id.lstShareImages);
        editTitle = (EditText) rootView.findViewById(R.id.editTitle);
        tagOn = (ImageView) rootView.findViewById(R.id.tagOn);

        rootView.findViewById(R.id.btnOK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadPictures();
            }
        });

        rootView.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onShareToServerEventListener != null)
                    onShareToServerEventListener.onShareCancel();

                S3Util.HideKeyboard(getActivity());
                closeFragment(true, true);
            }
        });

        rootView.findViewById(R.id.btnClearEdit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editTitle.setText("");
            }
        });

        tagOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flipping the flag also shows or hides the tag line under every thumbnail already
                // added to the list.
                addTag = ! addTag;
                if (addTag)
                    tagOn.setImageResource(R.drawable.ic_on);
                else
                    tagOn.setImageResource(R.drawable.ic_off);

                int cnt = lstShareImages.getChildCount();
                for (int i = 0; i < cnt; i++) {
                    View item = lstShareImages.getChildAt(i);
                    View txtTags = item.findViewById(R.id.txtTags);
                    if (addTag) {
                        txtTags.setVisibility(View.VISIBLE);
                        S3Util.fadeIn(txtTags);
                    }
                    else {
                        txtTags.setVisibility(View.GONE);
                        S3Util.fadeOut(txtTags);
                    }
                }
            }
        });

        initialize();

        // detect keyboard ON/OFF.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                // r is filled with the area of the window that is still visible.
                rootView.getWindowVisibleDisplayFrame(r);
                // Height of the root view minus the visible window height; for example, a 1920px
                // root with 1200px visible gives 720, and the command bar is pushed up by that
                // margin so it sits above the keyboard.
                int heightDiff = rootView.getHeight() - (r.bottom - r.top);

                View commandFrame = rootView.findViewById(R.id.commandFrame);
                S3Util.setViewMarginBottom(commandFrame, heightDiff, true);
            }
        });

        // Slides the whole screen in from one screen width to the right over 200 ms;
        // onCloseAnimation plays the reverse.
        TranslateAnimation anim = new TranslateAnimation(screenWidth, 0, 0, 0);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setDuration(200);
        rootView.startAnimation(anim);

        return rootView;
    }
    
    @Override
    protected void onCloseAnimation() {
    	super.onCloseAnimation();
    	TranslateAnimation anim = new TranslateAnimation(0, screenWidth, 0, 0);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setDuration(200);
        rootView.startAnimation(anim);
    }
    
    /**
     * Builds one thumbnail item per photo, then picks a default title and shows the photo count;
     * it closes the fragment when no thumbnail could be loaded.
     */
    private void initialize() {
    	LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
    	int picCnt = 0;
    	ArrayList<String> commonTags = new ArrayList<String>();
		// Needs at least one photo in the list; the first photo's user tags seed commonTags, which
		// each shown photo then passes to deleteTagNotExistingInUserTag.
		shareTargetPhotos.get(0).getUserTags(commonTags);
		
		int i = 0;
		for (PhotoInfo p: shareTargetPhotos) {
			i++;
			// i counts photos tried, not shown, so at most 40 are looked at even if some have no
			// thumbnail.
			if (i > 40)		// Limit to 40
				break;

			// Photos whose thumbnail can't be loaded are skipped and do not count toward picCnt or
			// the common tags.
			Bitmap bm = ThumbnailHelper.getThumbnailFromFileNotCache(getActivity().getApplicationContext(), p.getId(), p.getMediaType(), p.getPath(), 1);
			if (bm == null)
				continue;
			
			picCnt++;
			p.deleteTagNotExistingInUserTag(commonTags);

			int bmWidth = bm.getWidth();
			int bmHeight = bm.getHeight();

			// For rotated photos the bitmap's sides are swapped so the width is computed for the
			// upright image.
			if (p.isRotated()) {
				bmHeight = bm.getWidth();
				bmWidth = bm.getHeight();
			}

			// Keeps the aspect ratio at the fixed height; with imgHeight 540 and a rotated 400x300
			// bitmap (treated as 300 wide, 400 high), 540*300/400 gives 405. Integer division
			// drops any remainder.
			int imgWidth = imgHeight * bmWidth / bmHeight;

			View v = inflater.inflate(R.layout.item_share_to_server, lstShareImages, false);

			RotateImageView img = (RotateImageView) v.findViewById(R.id.img);
			TextView txtTags = (TextView) v.findViewById(R.id.txtTags);

			S3Util.setViewWidthHeight(img, imgWidth, imgHeight);
			S3Util.setViewWidth(txtTags, imgWidth);

			img.setImageBitmap(bm, p.getOrientation());

			// The caption lists the user tags, each passed through toPureName, followed by
			// whatever getAutoTags appends.
			ArrayList<String> tags = new ArrayList<String>();
			ArrayList<String> userTags = new ArrayList<String>();
			p.getUserTags(userTags);
			for (String ut: userTags)
				tags.add(TagInfo.toPureName(ut));
			p.getAutoTags(tags);
			String tagStr = TextUtils.join(", ", tags);
			
			txtTags.setText(tagStr);

			lstShareImages.addView(v);
		}

		// The default title is the common tags joined with commas; with none left, today's date is
		// used instead.
		String initTitle = "";
		if (commonTags.size() > 0) {
			ArrayList<String> pureCommonTags = new ArrayList<String>();
			for (String ct: commonTags)
				pureCommonTags.add(TagInfo.toPureName(ct));
			initTitle = TextUtils.join(", ", pureCommonTags);

			editTitle.setText(initTitle);
		}
		else {
			Calendar c = Calendar.getInstance();
			// For this one pattern the date is spelled out as an English month name, then the day,
			// a comma and the year, instead of being formatted with the pattern.
			if (dateFormat.equals("yyyy.M.d")) {
				String month = c.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.US);
				String day = Integer.toString(c.get(Calendar.DAY_OF_MONTH));
				String year = Integer.toString(c.get(Calendar.YEAR));
				String strFromDate = month + " " + day + ", " + year;
				editTitle.setText(strFromDate);
			}
			else {
				// Any other pattern from resources is applied directly with SimpleDateFormat.
				SimpleDateFormat df = new SimpleDateFormat(dateFormat);
				String strFromDate = df.format(c.getTime());
				editTitle.setText(strFromDate);
			}
		}

		// The title is already set, but with no usable thumbnail the screen closes before the
		// count and keyboard are shown.
		if (picCnt == 0) {
			closeFragment(false, false);
			return;
		}

		TextView txtPicCnt = (TextView) rootView.findViewById(R.id.txtPicCnt);
		// Singular for exactly one photo, otherwise the number followed by "pics".
		if (picCnt == 1)
    		txtPicCnt.setText("1 pic");
    	else
    		txtPicCnt.setText(Integer.toString(picCnt) + " pics");
		
		S3Util.ShowKeyboard(editTitle);
	}

    private void _showUploadFailToast() {
        Toast.makeText(getActivity(), uploadFailedString, Toast.LENGTH_SHORT).show();
    }

    /**
     * Opens the progress dialog at 0 of N, asks the server for a new folder, and on success starts
     * the upload chain at index 0 with no successes counted.
     */
    private void uploadPictures() {
        S3Util.ShowProgressDialog(getActivity(), R.layout.progressdialog, String.format(shareUploadProgressString, 0, shareTargetPhotos.size()), true);

        // Upload Folder creation.
        APIManager.createFolder(new APIManager.OnResponse() {
            @Override
            public void onResponse(String response) {
                // A null response, a false "result" or malformed JSON all end the same way: a
                // failure toast and the progress dialog call with false, and no upload starts.
                if (response == null) {
                    _showUploadFailToast();
                    S3Util.ShowProgressDialog(getActivity(), -1, "", false);
                    return;
                }

                final String folderName;
                final int folderIdx;
                try {
                    JSONObject obj = new JSONObject(response);
                    
                    boolean result = obj.getBoolean("result");
                    if (! result) {
                    	_showUploadFailToast();
                    	S3Util.ShowProgressDialog(getActivity(), -1, "", false);
                        return;
                    }

                    // The folder's name and numeric idx come from the "message" object and are
                    // sent with every photo.
                    obj = obj.getJSONObject("message");
                    folderName = obj.getString("name");
                    folderIdx = obj.getInt("idx");
                } catch (JSONException e) {
                    e.printStackTrace();
                    _showUploadFailToast();
                    S3Util.ShowProgressDialog(getActivity(), -1, "", false);
                    return;
                }

            	uploadPictureAt(folderIdx, folderName, 0, 0);
            }
        });
    }
    
    // Uploads the photo at index, then continues with the next one.
    private void uploadPictureAt(final int folderIdx, final String folderName, final int index, final int successCount) {
    	// Reached after the last photo, whether it was uploaded or skipped; with N photos the
    	// chain ends at index N.
    	if (index >= shareTargetPhotos.size()) {
    		// A skipped last photo gets here from doInBackground, so the end runs on the UI thread.
    		getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
            		// Completion counts as success if at least one photo was accepted; the
            		// listener then gets the folder name and the current title, the screen closes
            		// and a MemoListActivity host refreshes its list.
            		if (successCount > 0) {
            			ParseAnalytics.trackEventInBackground("SharedToServer");
    			
            			if (onShareToServerEventListener != null)
            				onShareToServerEventListener.onShareComplete(folderName, editTitle.getText().toString());
    			
            			S3Util.HideKeyboard(getActivity());
            			closeFragment(true, true);
    			
            			Activity activity = getActivity();
        				if (activity instanceof MemoListActivity)
        					((MemoListActivity)activity).notifyPhotoListUpdated();
            		} else {
                    	_showUploadFailToast();
                    }

                    // The progress dialog call with false runs on both branches, after the success
                    // path or after the failure toast.
                    S3Util.ShowProgressDialog(getActivity(), -1, "", false);
                }
            });
    		return;
    	}

    	// This method can be called from a background thread, so the progress text is updated
    	// through the UI thread; for the third of five photos it is formatted with 3 and 5.
    	getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                S3Util.UpdateProgressMsg(String.format(shareUploadProgressString, index + 1, shareTargetPhotos.size()));
            }
        });

    	// Preparing the upload (decoding, encoding and file I/O) runs off the UI thread; every
    	// failure path calls uploadPictureAt with the next index so the chain never stops partway.
    	final AsyncTask<Void, Void, Void> uploadTask = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				HttpMultipartPostTask task = new HttpMultipartPostTask(new HttpMultipartPostTask.OnPostCompleted() {
                    @Override
                    public void onPostCompleted(String response) {
                    	if (response == null) {
                    		// A null response or a false "result" moves on without raising
                    		// successCount; only a true "result" adds one.
                    		uploadPictureAt(folderIdx, folderName, index + 1, successCount);
                    	} else {
                    		try {
                                JSONObject obj = new JSONObject(response);
                                boolean result = obj.getBoolean("result");
                                if (result) {
                                    uploadPictureAt(folderIdx, folderName, index + 1, successCount + 1);
                                } else {
                                    uploadPictureAt(folderIdx, folderName, index + 1, successCount);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                uploadPictureAt(folderIdx, folderName, index + 1, successCount);
                            }
                    	}
                    }
                });

	            // Every request carries the folder index, folder name and the title as it reads at
	            // the moment this photo is sent.
	            task.addParam("fidx", Integer.toString(folderIdx));
	            task.addParam("folder", folderName);
	            task.addParam("title", editTitle.getText().toString());

	            final String tmpFileBase = getActivity().getApplicationContext().getCacheDir().getAbsolutePath();

            	final PhotoInfo p = shareTargetPhotos.get(index);
            	
            	// GPS and capture time are read from the source file before re-encoding so they
            	// can be written into the temporary copy.
            	float[] gps = PhotoUtil.getPhotoGPS(p.getPath());
                final Calendar photoTime = PhotoUtil.getPhotoTime(p.getPath());
            	
            	Bitmap bm = ThumbnailHelper.getThumbnailFromFileNotCache(getActivity().getApplicationContext(), p.getId(), p.getMediaType(), p.getPath(), 5);
        		// The bitmap is turned upright before encoding; the null check catches a failed
        		// thumbnail load or rotation, and that photo is skipped.
        		bm = ImageUtil.rotateBitmap(bm, p.getOrientation());
        		if (bm == null) {
                    uploadPictureAt(folderIdx, folderName, index + 1, successCount);
            		return null;
        		}
        		
        		// One fixed temporary path is enough because the next photo starts only after this
        		// one's post has completed or been skipped; any stale copy is deleted first.
        		String tmpFilePath = tmpFileBase + "/tmp__upload.jpg";
        		File tmpFile = new File(tmpFilePath);
        		if (tmpFile.exists())
        			tmpFile.delete();
        		
        		try {
					tmpFile.createNewFile();
					
					OutputStream os = new FileOutputStream(tmpFile);
					// Encodes as JPEG at quality 100 to limit further loss on top of the thumbnail
					// step.
					bm.compress(Bitmap.CompressFormat.JPEG, 100, os);

					os.flush();   
                    os.close();
				} catch (IOException e) {
					e.printStackTrace();
                    uploadPictureAt(folderIdx, folderName, index + 1, successCount);
            		return null;
				}
        	
                // Carry the original location and time over to the re-encoded file.
                if (gps != null) {
                    PhotoUtil.setPhotoGPS(tmpFilePath, gps[0], gps[1]);
                }
                if (photoTime != null) {
                    PhotoUtil.setPhotoTime(photoTime, tmpFilePath);
                }
	            
        		try {
					// The file is read into memory and deleted right away; the upload sends the
					// bytes, not the file.
					byte[] fileData = S3File.loadFile(tmpFile);
					tmpFile.delete();
					
					if (fileData == null) {
	                    uploadPictureAt(folderIdx, folderName, index + 1, successCount);
	            		return null;
					}
					
					// Uses the photo's own file name as the name of the uploaded part.
					task.addParam("myfile[]", fileData, p.getFileName());
	            
					// User tags that have the "hidden" property are removed, stepping i back after
					// each removal so the next tag isn't skipped; the rest are sent as one
					// newline-separated value.
					if (addTag) {
						ArrayList<String> tags = new ArrayList<String>();
						p.getUserTags(tags);
						for (int i = 0; i < tags.size(); i++) {
							if (TagInfo.hasProperty(tags.get(i), "hidden")) {
								tags.remove(i);
								i--;
							}
						}
						
						task.addParam("tags[]", TextUtils.join("\n", tags));
	            	}
	            	else 
	            		task.addParam("tags[]", "");
				} catch (IOException e) {
					e.printStackTrace();
                    uploadPictureAt(folderIdx, folderName, index + 1, successCount);
            		return null;
				}
				
				// Posts to the upload endpoint; its completion callback continues the chain with
				// the next index.
				task.execute(APIManager.getUploadPicture());
				
				return null;
			}
        };
        uploadTask.execute();
    }

    /**
     * Callbacks for the host: onShareCancel when the user backs out, and onShareComplete with the
     * server folder name and the title once at least one photo was accepted.
     */
    public interface OnShareToServerEventListener {
        public void onShareCancel();

        public void onShareComplete(String folder, String folderTitle);
    }
}
