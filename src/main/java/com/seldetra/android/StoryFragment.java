/*
 * Shows one story from a category, either alone or beside a titles fragment, and lets the reader
 * open, stream or download the media linked in it and record, replay and upload a reading of their
 * own. updateContent reads the story row through DatabaseAdapter and rewrites its HTML. It then
 * splits the HTML into a chain of WebViews, inserting a media row at each YouTube watch,
 * dl.dropbox or {soundcloud} link. onActivityCreated wires the record, play and upload buttons,
 * which share the static mFile path, and restores the category, position and full-screen state
 * that onSaveInstanceState writes. The upload runs in the userContent_Upload AsyncTask and shows
 * the server's response message in a notification.
 */
package com.seldetra.android;

import android.app.ActionBar;
import android.app.DownloadManager;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class StoryFragment extends Fragment {
    /**
     * Absolute path of the reader's recording, set in onActivityCreated under the app files
     * directory. It is static, so every instance of the fragment points at the same file, and the
     * record, play and upload handlers all read it.
     */
    private static String mFile = null;  // User_Audio_Content

    /**
     * Streams the {soundcloud} link. It is created on the first play tap, paused and resumed by
     * later taps, and released in onDestroyView.
     */
    private MediaPlayer mSoundCloudPlayer;
    /**
     * Category and position of the shown entry. updateContent sets them, and they go into the
     * saved state so a solo fragment can reload the same story after recreation.
     */
    int mCategory = 0;
    int mCurPosition = 0;
    public int _storyid = 0;
    int _authorid = 0;
    String _text = "";
    String _HTMLtext = "";
    String _author = "";
    String _title = "";
    String _originalid = "";
    /**
     * Starts as the base URL. updateContent resets it and appends the index.php query with the
     * story's original id.
     */
    String _link = "";
    private View mContentView;
    /**
     * Saved under systemUiVisible and reapplied through setSystemUiVisible when the state is
     * restored.
     */
    private boolean mSystemUiVisible = true; // Use visibility of system elements in full screen mode
    private boolean mSoloFragment = false;   // Check if the fragment is solo or is accompanied by another fragment with the list of titles
    /**
     * Set when a SoundCloud track is paused, so the next tap resumes the existing player instead
     * of building a new one.
     */
    private Boolean mSoundCloudPlayerPause = false;
    private Boolean mSoundCloudPlayerStop = false;
    public ScrollView mScrollView;  // Content reference
    /**
     * Plays the reader's recording. It is also released by the phone listener when a call rings.
     */
    private MediaPlayer mPlayer = null;
    private MediaRecorder mRecorder = null;
    /**
     * Toggle for the record button: true means the next tap starts recording, false means it
     * stops.
     */
    boolean mStartRecording = true;   // User_Audio_Content
    /**
     * Toggle for the play button. It flips on every tap, even when the recording could not be
     * opened.
     */
    boolean mStartPlaying = true;
    String mUserName = "nd";
    private String mTrack;
    /**
     * Kept as a field so the upload task can enable it again in onPostExecute.
     */
    private ImageButton mButtonUserUpload;
    private FirebaseAnalytics mFirebaseAnalytics;  // Firebase analytics

    public StoryFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without a parent and kept in mContentView, so onActivityCreated, updateContent
        // and changeCharDimension can look up views in it later.
        mContentView = inflater.inflate(R.layout.story_layout, null);
        mContentView.setDrawingCacheEnabled(false);

        _link = getResources().getString(R.string.par_baseURL);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());

        // Solo means no fragment with id titles_frag is in this manager, so the story fills the
        // screen. The same test runs again in onActivityCreated.
        final FragmentManager fm = getFragmentManager();
        Boolean _solo = false;
        if (fm.findFragmentById(R.id.titles_frag) == null )
            _solo = true;
        mSoloFragment = _solo;

        // Padding when the list of titles is shown too
        if ( ! _solo ) {
            LinearLayout layout = (LinearLayout) mContentView.findViewById(R.id.FIABA_layout);
            View fillerTop = mContentView.findViewById(R.id.FIABA_fillerTop);
            // Beside the titles list, portrait shows the top filler with 5 pixels of top padding,
            // while landscape hides it and pads 60 pixels instead.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ) {
                fillerTop.setVisibility(View.VISIBLE);
                layout.setPadding(0,5,0,0);
            } else {
                fillerTop.setVisibility(View.GONE);
                layout.setPadding(0,60,0,0);
            }
        }

        return mContentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mScrollView = (ScrollView) mContentView.findViewById(R.id.FIABA_scroll);

        // User_Audio_Content: the reader's own reading of the story, recorded, played and uploaded
        mFile = new File(getActivity().getFilesDir(), "User_Audio_Content.3gp").getAbsolutePath();
        mContentView.findViewById(R.id.FIABA_user_record).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starting builds a fresh recorder that overwrites mFile with AMR narrow-band
                // audio in a 3GP container. Source, format, file and encoder are set in the order
                // MediaRecorder requires before prepare.
                if (mStartRecording) {
                    mRecorder = new MediaRecorder();
                    mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                    mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                    mRecorder.setOutputFile(mFile);
                    mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                    try {
                        mRecorder.prepare();
                    } catch (IOException e) {
                        // On a failed prepare the recorder is released and the method returns
                        // before the toggle, so the next tap tries to start again.
                        mRecorder.release();
                        mRecorder = null;
                        return;
                    }
                    mRecorder.start();
                } else {
                    // Stopping and releasing leaves mRecorder null, ready for the next recording.
                    mRecorder.stop();
                    mRecorder.release();
                    mRecorder = null;
                }
                mStartRecording = !mStartRecording;
            }
        });
        mContentView.findViewById(R.id.FIABA_user_play).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new player reads mFile from the start. If nothing was recorded, the
                // IOException is swallowed but the toggle still flips, so the next tap takes the
                // release branch.
                if (mStartPlaying) {
                    mPlayer = new MediaPlayer();
                    try {
                        mPlayer.setDataSource(mFile);
                        mPlayer.prepare();
                        mPlayer.start();
                    } catch (IOException e) {
                        // Nothing recorded yet
                    }
                } else if (mPlayer != null) {
                    // A ringing call may have released it already
                    mPlayer.release();
                    mPlayer = null;
                }
                mStartPlaying = !mStartPlaying;
            }
        });
        mButtonUserUpload = (ImageButton) mContentView.findViewById(R.id.FIABA_user_upload);
        mButtonUserUpload.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button stays disabled for the whole upload, and onPostExecute decides
                // whether it comes back. Each tap starts a new task instance, because an AsyncTask
                // can be executed only once.
                mButtonUserUpload.setEnabled(false);
                new userContent_Upload().execute();
            }
        });

        // Use the home button to return to list of titles (only if visible)
        final FragmentManager fm = getFragmentManager();
        Boolean _solo = false;
        if (fm.findFragmentById(R.id.titles_frag) == null )
            _solo = true;
        mSoloFragment = _solo;

        // Only a solo fragment shows the up arrow and takes part in the options menu, which
        // onOptionsItemSelected handles.
        if ( _solo ) {
            getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
            setHasOptionsMenu(true);
        }

        // The full-screen state is always restored, but the story is reloaded from the saved
        // category and position only when solo. Beside the titles list, this method does not call
        // updateContent.
        if (savedInstanceState != null) {
            // Restore the saved state
            setSystemUiVisible(savedInstanceState.getBoolean("systemUiVisible"));
            if ( mSoloFragment ) {
                // Manage fragment alone
                updateContent(savedInstanceState.getInt("category"), savedInstanceState.getInt("listPosition"));
            }
        }

        // The solo action bar is left blank; the story title appears in the HTML header that
        // updateContent builds.
        if (mSoloFragment)
            getActivity().getActionBar().setTitle("");

        // Stopping audio during calls
        TelephonyManager telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);

        // Only a ringing call is acted on, and only mPlayer, the recording player, is released;
        // mSoundCloudPlayer is not touched here.
        PhoneStateListener phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                if (state == TelephonyManager.CALL_STATE_RINGING) {
                    //Incoming call: release the player
                    if (mPlayer != null) {
                        mPlayer.release();
                        mPlayer = null;
                    }
                }
            }
        };

        // LISTEN_CALL_STATE makes the telephony service call onCallStateChanged on each change of
        // call state.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        // Keep the screen on while on a story
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releasing when the view is destroyed stops the stream and frees the player. The null
        // reset lets a later play tap build a new one.
        if (mSoundCloudPlayer != null) {
            mSoundCloudPlayer.release();
            mSoundCloudPlayer = null;
        }
    }

    // Intercept home button to return to main list of titles
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:

                // If the content is visible, return to the list of titles
                // instead than simply return to the previous activity
                Intent intent = new Intent(getActivity(), MainActivity.class);
                // CLEAR_TOP finishes the activities above an existing MainActivity in the task, so
                // up returns to the list instead of stacking another screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys are read back in onActivityCreated: systemUiVisible always, category and
        // listPosition only for a solo fragment.
        outState.putInt("listPosition", mCurPosition);
        outState.putInt("category", mCategory);
        outState.putBoolean("systemUiVisible", mSystemUiVisible);
    }

    /**
     * Needs both getView() and the activity's action bar, so it may only run once the view exists,
     * as it does in onActivityCreated.
     */
    void setSystemUiVisible(boolean visible) {
        mSystemUiVisible = visible;
        Window window = getActivity().getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        final View view = getView();
        final ActionBar actionBar = getActivity().getActionBar();

        if (visible) {
            // setFlags(0, FULLSCREEN) clears just the full-screen bit and leaves the other window
            // flags as they are. The else branch sets that bit, dims the system bars with
            // LOW_PROFILE and hides the action bar.
            window.setFlags(0, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            actionBar.show();
        } else {
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            actionBar.hide();
        }
        window.setAttributes(lp);
    }

    public void changeCharDimension() {
        LinearLayout _contentLayout = (LinearLayout) mContentView.findViewById(R.id.FIABA_body_layout);

        ArrayList<WebView> _childList = new ArrayList<WebView>();
        // Only direct children whose class is exactly WebView are collected. Subclasses and the
        // media rows between the WebViews are skipped.
        for(int i=0;i<_contentLayout.getChildCount();i++){
            if( _contentLayout.getChildAt(i).getClass() == WebView.class )
                _childList.add((WebView) _contentLayout.getChildAt(i));
        }

        // Cycle the text zoom 100 -> 150 -> 200 -> 100
        for ( WebView _content : _childList ) {
            // Each WebView is stepped on its own, and a value outside the cycle is reset. For
            // example, one at 150 goes to 200, while one at 120 goes back to 100.
            int _textZoom = _content.getSettings().getTextZoom();
            switch (_textZoom) {
                case 100:
                    _content.getSettings().setTextZoom(150);
                    break;
                case 150:
                    _content.getSettings().setTextZoom(200);
                    break;
                case 200:
                    _content.getSettings().setTextZoom(100);
                    break;
                default:
                    _content.getSettings().setTextZoom(100);
            }
        }
    }

    /**
     * Must run after onActivityCreated, since it uses mContentView, mFirebaseAnalytics and the
     * activity theme. It can be called again for another story; each call clears the WebViews and
     * media rows added by the previous one.
     */
    public void updateContent(int category, int position) {
        mCategory = category;
        mCurPosition = position;

        // Path of remote content folder
        String _baseURL = getResources().getString(R.string.par_baseURL);
        _link = _baseURL;

        // Title and author come first from the in-memory Story entry. The title is later replaced
        // by the database value, so the analytics event below carries the list title.
        _title = Story.getCategory(category).getEntry(position).getTitle();
        _author = Story.getCategory(category).getEntry(position).getAuthor();
        _storyid = Story.getCategory(category).getEntry(position).getStoryid();

        // Firebase statistics
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(_storyid));
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, _title);
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "story");
        // Logged on every call, so reloading a story after recreation counts as another selection.
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);

        // Manage multimedia contents
        WebView _websourceiniziale = (WebView) mContentView.findViewById(R.id.FIABA_BODY);
        TypedValue _typedvalue = new TypedValue();
        Resources.Theme _theme = getActivity().getTheme();
        // Resource of the content background
        _theme.resolveAttribute(R.attr.contentBackground, _typedvalue, true);
        // Content background transparent
        _websourceiniziale.setBackgroundColor(Color.TRANSPARENT);
        // Dynamic css
        String _cssBackground = getResources().getString(_typedvalue.resourceId);
        // The first three characters of the resolved string are dropped so the rest can follow a
        // '#' in the HTML. For a string such as #ff112233, that leaves 112233.
        _cssBackground = _cssBackground.substring(3);
        // Resource of the text color
        TypedValue _typedvalueText = new TypedValue();
        _theme.resolveAttribute(R.attr.contentTextColor, _typedvalueText, true);
        String _cssText = getResources().getString(_typedvalueText.resourceId);
        _cssText = _cssText.substring(3);

        // Reset childs
        _websourceiniziale.loadUrl("about:blank");
        LinearLayout _layout = (LinearLayout) _websourceiniziale.getParent();
        // Children after index 0 are the media rows and extra WebViews added by an earlier call.
        // Only the child at index 0 is kept and reloaded.
        if ( _layout.getChildCount() > 1 )
            _layout.removeViews(1, _layout.getChildCount()-1);

        // Reload text
        _websourceiniziale.getSettings().setBuiltInZoomControls(true);
        // The new WebViews in the loop below get the same utf-8 default and zoom controls as this
        // first one.
        _websourceiniziale.getSettings().setDefaultTextEncodingName("utf-8");
        DatabaseAdapter mDbHelper;
        mDbHelper = new DatabaseAdapter(getActivity().getBaseContext());
        mDbHelper.open();
        Cursor c = mDbHelper.fetchFiaba(_storyid);
        // Assumes fetchFiaba returns at least one row. Columns are read by position: 3 is the HTML
        // body, 2 the title, 4 the original id, 6 the author id, and 9 the news flag checked at
        // the end.
        c.moveToFirst();
        // Text in HTML
        _HTMLtext = c.getString(3);
        // Text in text only
        _text = Html.fromHtml(c.getString(3)).toString();
        // Title in database
        _title = c.getString(2);
        _originalid = c.getString(4);
        _authorid = c.getInt(6);

        // Line breaks as HTML breaks
        _HTMLtext = _HTMLtext.replaceAll("(\r\n|\n)", "<br />");
        //Dummy spaces at the end of the content for the padding of the scrollview
        _HTMLtext = _HTMLtext + "<BR /><BR /><BR /><BR /><BR />";

        // String of the weblink
        _link = _link + "/index.php?option=com_content&id=" + _originalid;

        // Header add title e author of the story in HTML
        _HTMLtext = "<P><H2>" + _title + "</H2><EM>" + _author + "</EM></P>" + _HTMLtext;

        // External links on HTTPS
        _HTMLtext = _HTMLtext.replaceAll("http:","https:");

        // Relative positioning of images
        String _HTMLImageTag = "<img";
        // Only the first <img is located, and since the header added above starts the text, it
        // always lies past index 0. Its text up to the following /> is then replaced wherever that
        // exact tag recurs.
        int _indexImg = _HTMLtext.indexOf(_HTMLImageTag);
        if ( _indexImg > 0 ) {
            _indexImg = _indexImg + _HTMLtext.substring(_indexImg).indexOf("/>" ) + 2;
            _HTMLImageTag = _HTMLtext.substring(_HTMLtext.indexOf(_HTMLImageTag), _indexImg );
            // Online, two breaks are added after that tag, and left or right floats are stripped
            // so the text does not wrap beside the image.
            if ( Story.hasConnection( getActivity() ) ) {
                // Absolute path for the images and images without styling
                _HTMLtext = _HTMLtext.replace(_HTMLImageTag, _HTMLImageTag + "<br /><br />");
                _HTMLtext = _HTMLtext.replace("images/stories/", _baseURL + "/images/stories/");
                _HTMLtext = _HTMLtext.replace("float: left", "");
                _HTMLtext = _HTMLtext.replace("float: right", "");
            } else
                // Without connection images are removed
                _HTMLtext = _HTMLtext.replace(_HTMLImageTag, "");
        }

        // Modification of absolute addresses from root to website root
        _HTMLtext = _HTMLtext.replace("index.php?", _baseURL + "/index.php?");
        _HTMLtext = _HTMLtext.replace("component/", _baseURL + "/component/");

        String _HTMLbody;

        // Text on the first WebView with HTML body
        _HTMLbody = "<?xml version='1.0' encoding='utf-8'?><HTML><HEAD><meta http-equiv=\"content-type\" content=\"text/html\" charset=\"utf-8\"/></HEAD><BODY bgcolor='#" + _cssBackground + "'>";
        _HTMLbody = _HTMLbody + "<SPAN style='color:#" + _cssText + "'>" + _HTMLtext;
        _HTMLbody = _HTMLbody + "</SPAN></BODY></HTML>";
        // measure() before loadDataWithBaseURL()
        _websourceiniziale.measure(10, 10);
        _websourceiniziale.loadDataWithBaseURL(null, _HTMLbody, "text/html", "UTF-8", null);
        _websourceiniziale.requestLayout();

        // Short label for the read more link
        _HTMLtext = _HTMLtext.replace(getResources().getString(R.string.label_readmore_1), getResources().getString(R.string.label_readmore_2));

        String _urlMultimedia;
        // Starting ids for each row's play and download buttons, counted up separately so the
        // buttons in one story get distinct ids.
        int _idMultimedia = 1000000;
        int _idDownload = 2000000;
        int _indexMultimedia = 0; // For filename

        // The loop runs while any of the seven patterns appears past index 0. A pass that cuts a
        // link keeps the text before it in the current WebView, adds a media row, and moves the
        // rest into a new WebView that the next pass searches.
        while ((_HTMLtext.indexOf("https://www.youtube.com/watch?v") > 0) || (_HTMLtext.indexOf("http://www.youtube.com/watch?v") > 0)
                || (_HTMLtext.indexOf("https://www.dropbox") > 0) || (_HTMLtext.indexOf("http://www.dropbox") > 0)
                || (_HTMLtext.indexOf("https://dl.dropbox") > 0) || (_HTMLtext.indexOf("http://dl.dropbox") > 0)
                || (_HTMLtext.indexOf("{soundcloud}") > 0) )
        {
            int indexStart = 0;
            int indexEnd = 0;
            _urlMultimedia = "";
            // When several kinds of link are present, a later check takes over only a link that
            // starts earlier, so each pass cuts the first link in the text.
            if ( _HTMLtext.indexOf("http://www.youtube.com/watch?v") > 0 ) {
                String _stringaAncora = "watch?v";
                indexStart = _HTMLtext.indexOf("http://www.youtube.com/watch?v");
                // The URL ends 19 characters after the start of watch?v. For http, watch?v sits at
                // offset 23, so indexEnd is indexStart + 42, and the 30-character prefix is
                // followed by 12 more characters.
                indexEnd = _HTMLtext.substring(indexStart).indexOf(_stringaAncora) + 19 + indexStart;
                _urlMultimedia = _HTMLtext.substring(indexStart, indexEnd);
            }
            if ( _HTMLtext.indexOf("https://www.youtube.com/watch?v") > 0 && (indexStart == 0 || _HTMLtext.indexOf("https://www.youtube.com/watch?v") < indexStart) ) {
                String _stringaAncora = "watch?v";
                indexStart = _HTMLtext.indexOf("https://www.youtube.com/watch?v");
                indexEnd = _HTMLtext.substring(indexStart).indexOf(_stringaAncora) + 19 + indexStart;
                _urlMultimedia = _HTMLtext.substring(indexStart, indexEnd);
            }
            if ( _HTMLtext.indexOf("http://dl.dropbox") > 0 && (indexStart == 0 || _HTMLtext.indexOf("http://dl.dropbox") < indexStart) ) {
                String _stringaAncora = ".mp3";
                indexStart = _HTMLtext.indexOf("http://dl.dropbox");
                // The URL ends just after the .mp3 anchor, so for a link ending a.mp3?dl=1 the
                // ?dl=1 stays in the text that moves to the next WebView.
                indexEnd = linkEnd(_HTMLtext, indexStart, _stringaAncora);
                _urlMultimedia = _HTMLtext.substring(indexStart, indexEnd);
            }
            if ( _HTMLtext.indexOf("https://dl.dropbox") > 0 && (indexStart == 0 || _HTMLtext.indexOf("https://dl.dropbox") < indexStart) ) {
                String _stringaAncora = ".mp3";
                indexStart = _HTMLtext.indexOf("https://dl.dropbox");
                indexEnd = linkEnd(_HTMLtext, indexStart, _stringaAncora);
                _urlMultimedia = _HTMLtext.substring(indexStart, indexEnd);
            }
            if ( _HTMLtext.indexOf("{soundcloud}") > 0 && (indexStart == 0 || _HTMLtext.indexOf("{soundcloud}") < indexStart) ) {
                String _stringaTagAncora = "{soundcloud}";
                indexStart = _HTMLtext.indexOf(_stringaTagAncora);
                // The media URL is the text strictly between {soundcloud} and the first
                // {/soundcloud}. indexEnd lies past the closing tag, so both tags leave the text:
                // {soundcloud}URL{/soundcloud} keeps only URL.
                indexEnd = _HTMLtext.indexOf("{/soundcloud}") + "{/soundcloud}".length();
                _urlMultimedia = _HTMLtext.substring(indexStart + _stringaTagAncora.length(), indexEnd - "{/soundcloud}".length());
            }

            // Copied to a final local, so the button listeners created in this pass keep this link
            // after the loop moves on.
            final String _file_path = _urlMultimedia;

            // Identify the parent of the current webview (just a LinearLayout)
            final LinearLayout _layout_1 = (LinearLayout) _websourceiniziale.getParent();
            // Build line of multimedia content layout
            View layoutMultimedia = View.inflate(getActivity(), R.layout.story_layout_multimedia, _layout_1);
            // Text on the current WebView
            _HTMLbody = _HTMLtext.substring(0, indexStart);
            _HTMLbody = "<SPAN style='color:#" + _cssText + "'>" + _HTMLbody;
            _HTMLbody = "<?xml version='1.0' encoding='utf-8'?><HTML><HEAD><meta http-equiv=\"content-type\" content=\"text/html\" charset=\"utf-8\"/></HEAD><BODY bgcolor='#" + _cssBackground + "'>" + _HTMLbody;
            _HTMLbody = _HTMLbody + "</SPAN></BODY></HTML>";
            // measure() before loadDataWithBaseURL()
            _websourceiniziale.getSettings().setDefaultTextEncodingName("utf-8");
            _websourceiniziale.measure(10, 10);
            _websourceiniziale.loadDataWithBaseURL(null, _HTMLbody, "text/html", "UTF-8", null);
            _websourceiniziale.requestLayout();
            // Second WebView (body)
            final WebView _websourceNuova = new WebView(getActivity());
            _websourceNuova.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Content background transparent
            _websourceNuova.setBackgroundColor(Color.TRANSPARENT);
            // Set the background for WebView
            _websourceNuova.setBackgroundResource(_typedvalue.resourceId);
            // The remainder after the link goes into the new WebView, and it is also the text
            // searched on the next pass.
            _HTMLtext = _HTMLtext.substring(indexEnd);
            // Text on the second WebView with HTML body
            _HTMLbody = "<?xml version='1.0' encoding='utf-8'?><HTML><HEAD><meta http-equiv=\"content-type\" content=\"text/html\" charset=\"utf-8\"/></HEAD><BODY bgcolor='#" + _cssBackground + "'>";
            _HTMLbody = _HTMLbody + "<SPAN style='color:#" + _cssText + "'>" + _HTMLtext;
            _HTMLbody = _HTMLbody + "</SPAN></BODY></HTML>";
            _websourceNuova.getSettings().setDefaultTextEncodingName("utf-8");
            _websourceNuova.getSettings().setBuiltInZoomControls(true);
            _websourceNuova.loadDataWithBaseURL(null, _HTMLbody, "text/html", "UTF-8", null);
            // Add WebView to the parent layout
            _layout_1.addView(_websourceNuova);
            // The next multimedia content is split from the new WebView
            _websourceiniziale = _websourceNuova;
            // Load multimedia content
            String _multimediaFolder = "multimedia";

            // Counter that starts at 0 on each call and numbers the audio files. The nth media
            // link of a story therefore maps to the same file on every visit, as long as the link
            // order does not change.
            int _ind = _indexMultimedia;
            _indexMultimedia = _indexMultimedia + 1;

            // Multimedia folder on external storage, cache folder otherwise
            File file;
            // With external storage mounted, files go to the app's multimedia folder there;
            // otherwise they go to the cache directory, whose files the system may delete.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
                file = getActivity().getApplicationContext().getExternalFilesDir(_multimediaFolder);
            else
                file = getActivity().getApplicationContext().getCacheDir();

            final String audiofilepath_prefix = file.getAbsolutePath();

            // Filename audio_{idstory}_{number}.mp3 like audio_359_0.mp3
            String _fileExt = audiofilepath_prefix + "/audio_" + _storyid + "_" + _ind + ".mp3";
            // Shared by both buttons: play prefers it over the URL, download writes to it, and
            // delete removes it.
            final File _file = new File(_fileExt);
            // Play button
            final ImageButton _buttonRiproduci = (ImageButton) layoutMultimedia.findViewById(R.id.FIABA_play_multimedia);
            // layoutMultimedia is the whole parent, so findViewById returns the first button that
            // still carries the layout id. Renumbering each row's buttons after lookup is what
            // lets the next pass reach its own new row.
            _buttonRiproduci.setId(_idMultimedia);
            _idMultimedia = _idMultimedia + 1;
            _buttonRiproduci.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The three checks are separate tests on the link text, not an else chain, so
                    // a link matching more than one runs each matching action.
                    if ( _file_path.indexOf("www.youtube.com/watch?v") > 0 ) {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(_file_path));
                        startActivity(i);
                    }

                    if ( _file_path.indexOf(".mp3") > 0 ) {
                        // Play the file
                        Intent i = new Intent();
                        i.setAction(android.content.Intent.ACTION_VIEW);
                        // A downloaded copy is opened when present; otherwise the viewer is given
                        // the remote URL.
                        if (_file.exists()) {
                            i.setDataAndType(Uri.fromFile(_file), "audio/*");
                        } else {
                            i.setDataAndType(Uri.parse(_file_path), "audio/*");
                        }
                        startActivity(i);
                    }

                    // Tapping pauses a track that is playing; otherwise it resumes a paused one,
                    // or else starts the track from the URL.
                    if ( _file_path.indexOf("soundcloud") > 0 ) {
                        // Play the file
                        if ( (mSoundCloudPlayer != null) && mSoundCloudPlayer.isPlaying() ){
                            mSoundCloudPlayer.pause();
                            mSoundCloudPlayerPause = true;
                            TypedValue _typedvalue = new TypedValue();
                            getActivity().getTheme().resolveAttribute(R.attr.buttonPlay, _typedvalue, true );
                            _buttonRiproduci.setImageResource(_typedvalue.resourceId);
                        } else {
                            TypedValue _typedvalue = new TypedValue();
                            getActivity().getTheme().resolveAttribute(R.attr.buttonPause, _typedvalue, true );
                            _buttonRiproduci.setImageResource(_typedvalue.resourceId);
                            if ( (mSoundCloudPlayer != null) && mSoundCloudPlayerPause == true ) {
                                mSoundCloudPlayer.start();
                            } else {
                                mTrack = _file_path.substring(_file_path.indexOf("?") + 1, _file_path.length());
                                // First tap: stream the link found between the tags.
                                mSoundCloudPlayer = new MediaPlayer();
                                // prepareAsync returns at once and the listener starts playback
                                // when the stream is ready, so the UI thread does not wait on the
                                // network.
                                mSoundCloudPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                    @Override
                                    public void onPrepared(MediaPlayer mp) {
                                        mp.start();
                                    }
                                });
                                try {
                                    mSoundCloudPlayer.setDataSource(_file_path);
                                    mSoundCloudPlayer.prepareAsync();
                                } catch (IOException e) {
                                    // Nothing to play
                                }
                            }
                        }
                    }

                }
            });

            final ImageButton _buttonDownload = (ImageButton) layoutMultimedia.findViewById(R.id.FIABA_download_multimedia);
            // The label is looked up in the button's own parent, so it is this row's label even
            // though the button lookups search the whole layout.
            final TextView _labelDownload = (TextView) ((View) _buttonDownload.getParent()).findViewById(R.id.FIABA_download_multimedia_label);
            _buttonDownload.setId(_idDownload);
            _idDownload = _idDownload + 1;
            // Check file state
            if ( _file.exists() ){
                TypedValue _typedvalueDelete = new TypedValue();
                getActivity().getTheme().resolveAttribute(R.attr.buttonDelete, _typedvalueDelete, true );
                _buttonDownload.setImageResource(_typedvalueDelete.resourceId);
                _labelDownload.setText(R.string.label_multimedia_delete);
            }
            _buttonDownload.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Links without .mp3 get no action from this button.
                    if ( _file_path.indexOf(".mp3") > 0 ) {
                        // Delete the file, if file exists
                        if (_file.exists()) {
                            // Deleting sets the icon and label back to download, so the same
                            // button alternates between the two actions.
                            _file.delete();
                            TypedValue _typedvalue = new TypedValue();
                            getActivity().getTheme().resolveAttribute(R.attr.buttonDownload, _typedvalue, true);
                            _buttonDownload.setImageResource(_typedvalue.resourceId);
                            _labelDownload.setText(R.string.label_multimedia_download);
                        } else {
                            // Download the file
                            // Use of the previously stored URL multimedia
                            // Create request for android download manager
                            DownloadManager downloadManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
                            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(_file_path));
                            // Specify the title and description
                            request.setDescription(_title);
                            request.setTitle(getResources().getString(R.string.label_download_Title));
                            // Allow the media file to be scanned by the media scanner, visible in the gallery app
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                request.allowScanningByMediaScanner();
                                request.setNotificationVisibility(
                                        DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                            }
                            // Set the local destination for the downloaded file
                            request.setDestinationUri(Uri.fromFile(_file));
                            // Allow WiFi and mobile networks
                            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
                            // Set the MIME type to be filtered by the dialog
                            request.setMimeType("audio/*");
                            // Enqueue the request and save the references in the manager
                            downloadManager.enqueue(request);

                            // The icon switches to delete as soon as the request is queued.
                            TypedValue _typedvalue = new TypedValue();
                            getActivity().getTheme().resolveAttribute(R.attr.buttonDelete, _typedvalue, true);
                            _buttonDownload.setImageResource(_typedvalue.resourceId);
                            _labelDownload.setText(R.string.label_multimedia_delete);
                        }

                    }
                }

            });

            // Only the play button remains for YouTube items; it opens the watch URL with
            // ACTION_VIEW.
            if ( _file_path.indexOf("www.youtube.com/watch?v") > 0 ) {
                _buttonDownload.setVisibility(View.GONE);
                _labelDownload.setText(R.string.label_multimedia_youtube);
            }

            // A downloaded file keeps the row usable offline.
            if ( ! Story.hasConnection( getActivity() )
                    && ! _file.exists() ) {
                // Hide download if there is no connection and no file
                _buttonDownload.setVisibility(View.GONE);
                _buttonRiproduci.setVisibility(View.GONE);
                _labelDownload.setText(R.string.label_multimedia_noconnection);
            }

        }

        // Clear the news flag of the story
        if ("1".equals(c.getString(9)) ) {
            mDbHelper.updateNews(_storyid, 0);
        }

        // The cursor and database stay open through the whole loop and are closed here, after the
        // news flag is read.
        c.close();
        mDbHelper.close();

    }

    /**
     * The end of a link that starts at start: just after the first anchor that follows it, or,
     * with none, at the first space, quote or tag.
     */
    private static int linkEnd(String text, int start, String anchor) {
        int anchorStart = text.indexOf(anchor, start);
        // The anchor is searched from start to the end of the text. Example: a link ending
        // a.mp3?dl=1 ends just after .mp3. With no anchor, split keeps the text before the first
        // whitespace, double or single quote or <, and adds its length to start.
        return (anchorStart < 0) ? start + text.substring(start).split("[\\s\"'<]", 2)[0].length() : anchorStart + anchor.length();
    }

    // Upload of the user audio content
    private class userContent_Upload extends AsyncTask<Integer, Object, Boolean> {

        /**
         * Runs off the UI thread and returns true in every case, since any exception is caught and
         * dropped. onPostExecute does not read the result.
         */
        @Override
        protected Boolean doInBackground(Integer... params) {
            String fileName = mFile;
            // Endpoint is the base URL plus /android/upload/upload.php. The recording is sent as
            // one multipart form field named uploadedfile.
            String urlServer = getResources().getString(R.string.par_baseURL) + "/android/upload/upload.php";
            int bytesRead;
            int bytesAvailable;
            int bufferSize;
            byte[] buffer;
            // Read size limit: 1024 * 1024 = 1,048,576 bytes per chunk.
            int maxBufferSize = 1024 * 1024;

            try {
                FileInputStream fileInputStream = new FileInputStream(new File(fileName));

                URL url = new URL(urlServer);
                HttpURLConnection con = (HttpURLConnection) url.openConnection();

                Long tsLong = System.currentTimeMillis();
                String ts = tsLong.toString();
                // tsRound is the rounded square root of the millisecond time divided by 1.350, and
                // it is placed in front of the raw time in the upload name.
                Long tsRound = Math.round(Math.sqrt(tsLong) / 1.350); // Integer to mask the timestamp

                // Clean username
                String _user = mUserName.replaceAll(" ", "_"); // Replaces spaces with underscores
                // Spaces become underscores first, then every character other than a letter, digit
                // or underscore is dropped. Example: "my name!" becomes "my_name".
                _user = _user.replaceAll("[^a-zA-Z0-9_]", "");    // Keep only alphanumeric characters and underscores

                // Name of the uploaded file
                String _fileName = tsRound + "_" + ts + "_" + _originalid + "_" + _user + ".3gp";

                con.setDoInput(true);
                con.setDoOutput(true);
                con.setUseCaches(false);

                con.setRequestMethod("POST");

                con.setRequestProperty("Connection", "Keep-Alive");
                // The boundary "*****" declared here must match the delimiter lines written below:
                // the part opens with --*****, and the body closes with --*****--.
                con.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + "*****");

                // Opening the output stream starts the POST. The part header, a blank line, the
                // raw file bytes, a CRLF and the closing boundary follow in that order.
                DataOutputStream dos = new DataOutputStream(con.getOutputStream());

                dos.writeBytes("--" + "*****" + "\r\n");
                dos.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";filename=\"" + _fileName + "\"\r\n");
                dos.writeBytes("\r\n");

                // available() gives the bytes left, so a 2,500,000-byte recording is read as
                // 1,048,576 + 1,048,576 + 402,848. Once available() is 0, a read of length 0
                // returns 0 and ends the loop.
                bufferSize = Math.min(fileInputStream.available(), maxBufferSize);
                buffer = new byte[bufferSize];

                // Read file
                bytesRead = fileInputStream.read(buffer, 0, bufferSize);

                while (bytesRead > 0) {
                    dos.write(buffer, 0, bufferSize);
                    bytesAvailable = fileInputStream.available();
                    bufferSize = Math.min(bytesAvailable, maxBufferSize);
                    bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                }

                dos.writeBytes("\r\n");
                dos.writeBytes("--" + "*****" + "--" + "\r\n");

                // Reading the response message completes the request and waits for the server's
                // reply. Its status text becomes the notification body, posted under the fixed id
                // 0, so each upload replaces the previous notice.
                String _messagge = con.getResponseMessage();

                // Issue Notification on status response
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getActivity())
                        .setSmallIcon(R.drawable.ic_action_done)
                        .setContentTitle(getResources().getString(R.string.app_name))
                        .setContentText(_messagge);
                // Sets an ID for the notification
                int mNotificationId = 0;
                // Gets an instance of the NotificationManager service
                NotificationManager mNotifyMgr =
                        (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                // Builds the notification and issues it.
                mNotifyMgr.notify(mNotificationId, mBuilder.build());

                fileInputStream.close();
                dos.flush();
                dos.close();
                con.disconnect();

            } catch (Exception e) {

            }
            return true;

        }

        /**
         * The button comes back only when both device boolean resources checked here are false. If
         * either is true, it stays disabled after the first upload from this view.
         */
        @Override
        protected void onPostExecute(Boolean result) {

            // Re-enable the upload button, except with the Samsung and Xiaomi flags
            if ( ! (getResources().getBoolean(R.bool.samsungFlag) || getResources().getBoolean(R.bool.xiaomiFlag)) )
                mButtonUserUpload.setEnabled(true);

        }
    }

}
