/*
 * Wraps a detail type whose answer is an audio recording made on a separate recorder screen. It
 * tracks the stored file name and the recorded length in seconds against a limit read from the
 * detail type's "seconds" constraint. setValue turns those numbers into display text, reset
 * deletes the private file, and findAudio lets a traversal collect this wrapper. When a saved
 * detail has an audio clip, the review row offers a play button. That button downloads the clip
 * into the cache directory on a background thread and plays it with MediaPlayer, while a progress
 * dialog is shared between the UI and worker threads.
 */
package com.selriria.library.detail;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.selriria.R;
import com.selriria.library.activity.detail.DetailAudioRecorder;
import com.selriria.library.detail.detail.ActivityDetailTypeWrapper;
import com.selriria.library.domain.DetailType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class AudioRecorder extends ActivityDetailTypeWrapper {
    private static final String TAG = AudioRecorder.class.toString();
    /**
     * Name of the recording inside the app's private file storage; null when nothing has been
     * recorded or after reset.
     */
    private String audioFile = null;
    /**
     * Recorded length; set back to 0 whenever a new file name is set.
     */
    private int seconds = 0;
    /**
     * Shared by playAudio, the download thread and the completion listener; any earlier dialog is
     * dismissed before a new one replaces it.
     */
    private ProgressDialog progressDialog = null;
    private File mediaFile;

    public AudioRecorder(DetailType detailType) {
        super(detailType);
        // Editing this detail launches the recorder activity instead of an inline editor.
        activityClass = DetailAudioRecorder.class;
    }

    @Override
    public boolean getValue(Activity activity) {

        // Always reports success, since there is no inline widget to fill from the value.
        return true;
    }

    @Override
    public void setValue(Activity activity) {
        // Builds text such as "12 of 30 seconds"; when the constraint is missing or not an integer
        // the limit shows as -1, giving "12 of -1 seconds".
        value = String.format("%d of %d seconds", seconds, getMaxTime());
    }

    public String getAudioFile() {
        return audioFile;
    }

    public void setAudioFile(String filename) {
        audioFile = filename;
        // A new file starts with no recorded length; setSeconds supplies it afterwards.
        seconds = 0;
    }

    public int getMaxTime() {
        // -1 is returned when the "seconds" constraint is missing or fails to parse as an integer,
        // e.g. "30" gives 30 but "thirty" gives -1.
        int ret = -1;
        String s = getDetailType().findConstraint("seconds");
        if (s != null) {
            try {
                ret = Integer.parseInt(s);
            } catch (Exception e) {
                // Do nothing
            }
        }
        return ret;
    }

    public int getSeconds() {
        return seconds;
    }

    public void setSeconds(int seconds) {
        this.seconds = seconds;
    }

    @Override
    protected void findAudio(List<AudioRecorder> ret) {
        // Adds itself so a caller walking the detail tree can gather every audio detail into one
        // list.
        ret.add(this);
    }

    @Override
    public String required(Activity activity) {
        // Always returns null, whether or not a recording exists.
        return null;
    }

    @Override
    public void reset(Context context) {
        super.reset(context);
        // The recorded file is deleted from private storage before its name is forgotten, so a
        // reset leaves no file behind under the old name.
        if (audioFile != null) {
            context.getFileStreamPath(audioFile).delete();
            audioFile = null;
        }

    }

    /**
     * Every call downloads into the same cache file named "mediafile", so a second play overwrites
     * the earlier download before playing.
     */
    private void playAudio(final Activity activity, final String mediaUrl) {

        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // This indeterminate dialog stays up through download and playback and is dismissed on
        // completion or on failure.
        progressDialog = ProgressDialog.show(activity, null, "Loading...",
                true);
        mediaFile = new File(activity.getCacheDir(), "mediafile");

        // Download the audio file, then play it
        Thread t = new Thread() {
            public void run() {
                try {
                    // Open a connection to the Internet URL
                    Thread.yield();
                    URL url = new URL(mediaUrl);
                    URLConnection cn = url.openConnection();
                    InputStream is = cn.getInputStream();
                    // Create the FileOutputStream for the temporary file
                    FileOutputStream fos = new FileOutputStream(mediaFile);
                    byte[] buf = new byte[16384];
                    int numread;
                    Log.i("FileOutputStream", "Download");
                    // Copies in 16 KB chunks until read signals end of stream.
                    while ((numread = is.read(buf)) > 0) {
                        fos.write(buf, 0, numread);
                    }
                    fos.flush();
                    fos.close();
                    Log.i("FileOutputStream", "Saved");
                    FileInputStream fis;

                    // Configure the media player
                    MediaPlayer mp = new MediaPlayer();
                    // Releases the player and closes the dialog once playback reaches the end.
                    MediaPlayer.OnCompletionListener listener = new MediaPlayer.OnCompletionListener() {

                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            mp.release();
                            Log.i("MediaPlayer.OnCompletionListener", "MediaPlayer Released");
                            progressDialog.dismiss();

                        }
                    };
                    mp.setOnCompletionListener(listener);
                    fis = new FileInputStream(mediaFile);
                    // Plays from a file descriptor of the downloaded copy; prepare blocks until
                    // the player is ready, which is why it runs on the worker thread.
                    mp.setDataSource(fis.getFD());
                    mp.prepare();

                    Log.i("MediaPlayer", "Start Player");
                    // Only the message changes here; the dialog remains until playback completes.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            progressDialog.setMessage("Playing");
                        }
                    });
                    mp.start();
                } catch (Exception e) {
                    e.printStackTrace();
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            progressDialog.dismiss();
                            Toast.makeText(activity, "Could not play the audio file.", Toast.LENGTH_SHORT).show();
                        }
                    });
                    return;
                }
            }
        };
        t.start();
    }

    @Override
    public List<View> getReview(final SherlockFragmentActivity activity) {
        List<View> ret;
        // Without a saved detail record there is no clip to play, so the parent's default review
        // rows are used.
        if (detail == null) {
            ret = super.getReview(activity);
        } else {
            ViewGroup row = (ViewGroup) View.inflate(activity, R.layout.detail_edit_row, null);
            ((TextView) row.findViewById(R.id.name)).setText(getDetailType().getName());
            ((TextView) row.findViewById(R.id.value)).setText(getValueText(activity));
            ImageButton ib = (ImageButton) row.findViewById(R.id.button);
            ib.setImageResource(R.drawable.media_playback_start);
            ib.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The clip name is read at click time, so the row plays whatever clip the
                    // detail holds when tapped.
                    if (detail.getAudioClip() == null) {
                        Toast.makeText(activity, "Missing audio file.", Toast.LENGTH_SHORT).show();
                    } else {
                        Log.d(TAG, detail.getAudioClip());
                        // The URL is the configured base, then "r/audio/", the clip name and
                        // ".caf"; e.g. base B and clip abc give "Br/audio/abc.caf".
                        String url = String.format("%sr/audio/%s.caf", activity.getString(R.string.app_order_url), detail.getAudioClip());
                        playAudio(activity, url);
                    }
                }
            });
            ret = new ArrayList<View>();
            ret.add(row);
        }
        return ret;
    }

    @Override
    protected int getIcon() {
        return android.R.drawable.ic_btn_speak_now;
    }
}
