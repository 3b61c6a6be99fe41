/*
 * Plays a video from a VIEW intent through LibVLC on a SurfaceView and draws its own controls,
 * seek bar, time labels and two-row subtitles over it. onStart reads the intent extras and either
 * loads the media at once or, for a non-live m3u8 location, starts a SegmentsLoader and waits for
 * segmentsLoaded before loading. LibVLC events arrive on VideoPlayerEventHandler, and each
 * position change runs checkProgress, which refreshes times, seek bar, subtitles and control
 * visibility while a 3-second timer watches for stalls. Surface geometry is recomputed in
 * changeSurfaceSize from the video size given to setSurfaceSize, the resize mode and the window
 * size. Leaving through onPause or back stores the playback fraction under "position2" and ends
 * the process.
 */
package com.seltelio.playse.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.seltelio.playse.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.videolan.libvlc.EventHandler;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.LibVlcException;

public class PlayerActivity extends Activity implements SurfaceHolder.Callback, View.OnClickListener, SeekBar.OnSeekBarChangeListener, OnResizeListener, PlayerCallback
{
	private PlayerLayout playerLayout = null;
	private SurfaceView surfaceView = null;
	private SurfaceHolder surfaceHolder = null;
	private LibVLC mLibVLC = null;
	private ImageView playPauseButton = null;
	/**
	 * Fraction from 0 to 1 last passed to setPosition by seekTo.
	 */
	private float seekPos = 0;
	/**
	 * Set by pause and cleared by checkIfBuffering once playing again, which gives one buffer
	 * check of grace after a pause.
	 */
	private Boolean beenPaused = false;
	/**
	 * Counts position events since the controls were last revealed; checkProgress shows them while
	 * it is at most 10. A tap on the surface sets it to 11 to hide them or to 0 to show them.
	 */
	private int touchCount = 0;
	Timer resizeTimer = new Timer();
	/**
	 * False while the user drags the seek bar, so position events do not move the thumb under the
	 * finger.
	 */
	boolean setProgress = true;
	
	/**
	 * Resize mode, one of the SURFACE_ values 0 to 6, cycled by the resize button.
	 */
	private int mCurrentSize = 0;
	
	private ImageView resizeButton; 
	private ImageView subtitleButton; 
	private ImageView backButton; 


	private ProgressBar pBar;
	private RelativeLayout playerUIbottom;
	private RelativeLayout playerUItop;
	private TextView currentTime;
	private TextView totalTime;
	private TextView textTitle;
	private SeekBar seekBar;
	private TextView subRow1;
	private TextView subRow2;
	private TextView infoView;
	/**
	 * Length in ms used when LibVLC reports none; set from the intent extras and again from
	 * segmentsLoaded.
	 */
	long videoLength = 100;
	
	Segment currentSegment;
	int oldSegment = 0;
	boolean progressAllowed = false;
	boolean hasStarted = false;
	int currentPos = 0;
	float oldPos = 0;
	
	boolean isUIshown = true;
	boolean isBuffershown = true;
	boolean playing = false;
	boolean isLive = false;
	
	ArrayList<Paragraph> paragraphs;
	/**
	 * Index of the last paragraph shown, used as the start point of the next lookup; -1 before any
	 * has been shown.
	 */
	int currentSubIndex = -1;
	boolean subShown = false;
	boolean subtitlesOn = false;
	
	boolean hasCrypt = false;
	
	/**
	 * Decor size and rotation seen at the previous position event, compared in checkProgress to
	 * spot lost room.
	 */
	int oldWidth = 0;
	int oldHeight = 0;
	int oldRotation = 0;
	Display disp;
	
	SegmentsLoader segmentsLoader;
	ArrayList<Segment> segmentList;
	String mediaLocation;
	int bandwidth;
	long segmentpositionDiff = 0;
	
	/**
	 * Only SURFACE_SIZE is used as a message code, by VideoPlayerHandler; it shares the value 3
	 * with SURFACE_FILL, but the two are read in different places and never compared.
	 */
	private static final int SHOW_PROGRESS = 2;
	private static final int FADE_OUT_INFO = 4;
	private static final int HIDE_NAV = 5;
	private static final int FADE_OUT = 1;
	private static final int SURFACE_16_9 = 4;
	private static final int SURFACE_4_3 = 5;
	private static final int SURFACE_FILL = 3;
	private static final int SURFACE_ORIGINAL = 6;
	private static final int SURFACE_BEST_FIT = 0;
	private static final int SURFACE_FIT_HORIZONTAL = 1;
	private static final int SURFACE_FIT_VERTICAL = 2;
	private static final int SURFACE_SIZE = 3;
	/**
	 * Set in onCreate so the static getters can reach the activity; holds the most recently
	 * created one.
	 */
	static private PlayerActivity instance;
	public static final String TAG = "VLC/VideoPlayerActivity";
	
	  /**
	   * Both handlers reach the activity through getOwner and drop a message once that returns
	   * null.
	   */
	  private final Handler mHandler = new VideoPlayerHandler(this);
	  private final Handler eventHandler = new VideoPlayerEventHandler(this);
	  private int mVideoHeight;
	  private int mVideoWidth;
	  int mSarNum;
	  int mSarDen;
	  private Timer infoFadeTimer;
	  private Timer bufferTimer;
	  public void onCreate(Bundle savedInstanceState)
	  {
		    super.onCreate(savedInstanceState);
		    instance = this;
	  }
	  
	  @Override
	  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	  protected void onStart(){
		    super.onStart();
		 
		    // All setup runs in onStart, so it is repeated whenever the activity is started again.
		    this.setContentView(R.layout.player2);
		    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
		    	getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
			}
		    
		    final WindowManager wm = (WindowManager) PlayerActivity.this.getSystemService(WINDOW_SERVICE);
		    disp = wm.getDefaultDisplay();
		    playerLayout = (PlayerLayout) findViewById(  R.id.PlayerLayout );
		    surfaceView = (SurfaceView) findViewById(  R.id.player2_surface );
		    playPauseButton = (ImageView) findViewById(  R.id.imagePlayPause );
		    resizeButton = (ImageView) findViewById(  R.id.imageResize );
		    subtitleButton = (ImageView) findViewById(  R.id.imageSubtitles );
		    backButton = (ImageView) findViewById(  R.id.imageBack );
		    pBar = (ProgressBar) findViewById(  R.id.progressBar1 );  
		    
		    playerUIbottom = (RelativeLayout) findViewById(  R.id.playerUIbottom );  
		    playerUItop = (RelativeLayout) findViewById(  R.id.playerUItop );  
		    seekBar = (SeekBar) findViewById( R.id.seekbar );
		    subRow1 = (TextView) findViewById( R.id.subRow1 );
		    subRow2 = (TextView) findViewById( R.id.subRow2 );
		    infoView = (TextView) findViewById( R.id.infoView );
		    currentTime = (TextView) findViewById( R.id.currentTime );
		    currentTime.setText("00:00");
		    totalTime = (TextView) findViewById( R.id.totalTime );
		    totalTime.setText("00:00");
		    textTitle = (TextView) findViewById( R.id.textTitle );
		    
		    seekBar.setOnSeekBarChangeListener(this);
		    surfaceHolder = surfaceView.getHolder();
		    surfaceHolder.setFormat(PixelFormat.RGBX_8888);
		    surfaceHolder.addCallback(this);
		    playPauseButton.setOnClickListener(this);    
		    resizeButton.setOnClickListener(this);
		    backButton.setOnClickListener(this);
		    
		    // This loader has bandwidth 0 and is not executed here; the m3u8 branch below replaces
		    // it with one built from the real bandwidth.
		    segmentsLoader = new SegmentsLoader(this, 0, getFilesDir());
			
			subtitleButton.setOnClickListener(this);
		    surfaceView.setOnClickListener(this);
		    playerLayout.setOnResizeListener(this);
		    subRow1.setVisibility(View.GONE);
		    subRow2.setVisibility(View.GONE);
		    infoView.setVisibility(View.GONE);
		    // If LibVLC setup throws, only the stack trace is printed and onStart carries on.
		    try    
		    {
		        mLibVLC = LibVLC.getInstance();
	            final Context context = getApplicationContext();
	            PreferenceManager.getDefaultSharedPreferences(context);
	            mLibVLC.init(context);
	            EventHandler em = EventHandler.getInstance();
	            em.addHandler(eventHandler);
		    } catch (LibVlcException e) {
		        e.printStackTrace();
		    }
		    
		    if(this.getIntent().getAction() != null)
		    {
				if (this.getIntent().getAction().equals(Intent.ACTION_VIEW)) 
				{
					String mLocation = this.getIntent().getDataString();
					String itemTitle;
			
					// Any exception while reading the extras is swallowed. Fields not yet set keep
					// their defaults, the length falls back to ten minutes, and bandwidth 0 is later
					// replaced by 800.
					String itemSub = "";
					try {
						itemTitle = this.getIntent().getExtras().getString("itemTitle");
						itemSub = this.getIntent().getExtras().getString("itemSub");
						int lengthSeconds = this.getIntent().getExtras().getInt("itemLength");
						isLive = this.getIntent().getExtras().getBoolean("itemLive");
						bandwidth = getIntent().getExtras().getInt("itemBandwidth");
						textTitle.setText(itemTitle);
						// Example: itemLength 90 gives videoLength 90000 ms.
						if(lengthSeconds > 0) videoLength = lengthSeconds*1000; else videoLength = 10*60*1000;
					} catch (Exception e) { videoLength = 10*60*1000; }
					
					mediaLocation = mLocation;
					if(isLive)
					{
						currentTime.setText("Live");
						totalTime.setText("Live");
					} else {
						currentTime.setText("00:00");
						totalTime.setText(getTimeString(videoLength));
					}
					// The seek bar counts in ms, so its progress and the playback time share one
					// unit.
					seekBar.setMax((int) videoLength);
	
					if(itemSub != null && itemSub.length() > 0) paragraphs = parseSubtitle(itemSub); else subtitleButton.setVisibility(View.GONE);
					// Until segmentsLoaded supplies the real list, segmentList holds one segment
					// spanning the whole length, sized from bandwidth: 600000 ms at 800 gives 600
					// * 100 = 60000.
					Segment s = new Segment(0);
					s.length = (int) videoLength;
					// Any value below 8 would make bandwidth/8 zero, so it becomes 800.
					if(bandwidth < 8) bandwidth = 800;
					s.size = (int) (videoLength/1000*(bandwidth/8)); 
					segmentList = new ArrayList<Segment>();
					segmentList.add(s);
					currentSegment = s;
					playPauseButton.setImageResource(R.drawable.pausen);
					playPauseButton.setVisibility(View.GONE);
					playing = true;
					
					// For a non-live m3u8 the media is loaded only in segmentsLoaded; meanwhile
					// the timer runs checkIfBuffering on the UI thread every 3000 ms, starting at
					// once.
					if(mLocation.contains("m3u8") && isLive == false)
					{
						segmentsLoader = new SegmentsLoader(this, bandwidth, getFilesDir());
						segmentsLoader.execute(mLocation);
						bufferTimer = new Timer();
						TimerTask bufferTask = new TimerTask() {
							public void run() {
								PlayerActivity.this.runOnUiThread(new Runnable() {
									  public void run() {
										  checkIfBuffering();
									  }
								});
							}
						};
						bufferTimer.schedule(bufferTask, 0,3000);
					}
					else if(isLive)
					{
						// The spinner stays until the first position event while playing hides it.
						pBar.setVisibility(View.VISIBLE);
						loadFile(mLocation);
					}
					else 
					{
						loadFile(mLocation);
					}
					setFontSize();
					progressAllowed = true;
				}
		    }
	}
	  
	  
	  
	@Override
	protected void onResume() {
	         super.onResume();
	 
	}
	
	/**
	 * Looks up segmentList at the id of a newly made Segment(0) and copies that object's
	 * startPosition onto the entry. When the id differs from oldSegment it first stores the gap
	 * between startPosition and the estimated byte position. An id past the list returns the new
	 * segment itself.
	 */
	public Segment getCurrentSegment()
	{
		Segment s = new Segment(0);
		if(s.id < segmentList.size())
		{
			if(s.id != oldSegment)
			{
				oldSegment = s.id;
				segmentpositionDiff = s.startPosition - getPositionInBytes();
			}
			Segment segment = segmentList.get(s.id);
			segment.startPosition = s.startPosition;
			return segment;
		}
		else return s;
	}
	
	/**
	 * Shows the spinner when no position event came in the last 3000 ms and playback was not just
	 * paused. Since beenPaused is cleared only while playing, the first tick after resuming never
	 * shows it.
	 */
	public void checkIfBuffering()
	{
		if(!progressSinceLast && !beenPaused) pBar.setVisibility(View.VISIBLE);
		if(playing) beenPaused = false;
		progressSinceLast = false;
	}
	
	  /**
	   * Parses "HH:MM:SS.mmm" into ms: "01:02:03.456" gives 3600000 + 120000 + 3000 + 456 =
	   * 3723456. The text needs three colon fields and a dot in the last one, otherwise an
	   * exception is thrown.
	   */
	  private long getTimeFromString(String time)
	  {
		  String[] parts = time.split(":");
		  String secs = parts[2].substring(0,parts[2].indexOf("."));
		  String ms = parts[2].substring(parts[2].indexOf(".")+1);
		  long ltime = Integer.valueOf(parts[0])*60*60*1000; //hours
		  ltime += Integer.valueOf(parts[1])*60*1000; //minutes
		  ltime += Integer.valueOf(secs)*1000; //seconds 
		  ltime += Integer.valueOf(ms); //ms 
		  return ltime;
	  }

	  /**
	   * Formats mm:ss with hours folded into minutes: 3723456 ms gives 62 minutes and 3 seconds,
	   * so "62:03".
	   */
	  private String getTimeString(long time) 
	  {
		  String mS; String sS;
		  int minutes = (int) (time / 60000);
		  int seconds = (int) ((time % 60000) / 1000);
		  
		  if(minutes < 10) mS = "0" + minutes; else mS = "" + minutes;
		  if(seconds < 10) sS = "0" + seconds; else sS = "" + seconds;
		  return mS + ":" + sS;
	 }
	 
	  @Override
	  protected void onDestroy() {
	    if (mLibVLC != null) {
	      mLibVLC = null;
	    }
	    super.onDestroy();
	  }
	  
	 @Override
	  protected void onPause() {
	    	super.onPause();
		    SharedPreferences preferences = getSharedPreferences("Video", MODE_PRIVATE);
		    SharedPreferences.Editor editor = preferences.edit();
		    float pos = ((float) seekBar.getProgress()/(float) getLength()); 
		    editor.putFloat("position2", pos);
		    editor.commit();

		    android.os.Process.killProcess(android.os.Process.myPid());
	    }
	 
	 
	 /**
	  * Ends the process when playback finishes, without saving a position.
	  */
	 private void endReached() {
	 		android.os.Process.killProcess(android.os.Process.myPid());
	 }
		  
	 
	 /**
	  * Sizes the SurfaceView layout to the chosen mode, while the surface buffer keeps the video's
	  * own pixel size.
	  */
	 private void changeSurfaceSize() 
	 {
		    Boolean isPortrait = true;
		    int dw = getWindow().getDecorView().getWidth();
		    int dh = getWindow().getDecorView().getHeight();
		    if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) isPortrait = true; else isPortrait = false;
		    // The decor size can lag behind a new orientation; swapping makes its long side agree
		    // with the reported orientation.
		    if ( (dw > dh && isPortrait) || (dw < dh && !isPortrait)) { 
		    	int temp = dw;
		    	dw = dh;
		    	dh = temp;
		    }
		 
		    // sanity check
		    if (dw * dh == 0) {
		      return; 
		    }
		 
		    // compute the aspect ratio
		    double ar = (double) mVideoWidth / (double) mVideoHeight;
		    double dar = (double) dw / (double) dh;
		 
		    switch(mCurrentSize) {
		        case SURFACE_BEST_FIT:
		            if (dar < ar)
		                dh = (int) ((double) dw / ar);
		            else
		                dw = (int) ((double) dh * ar);
		            break;
		        case SURFACE_FIT_HORIZONTAL:
		            dh = (int) ((double) dw / ar);
		            break;
		        case SURFACE_FIT_VERTICAL:
		            dw = (int) ((double) dh * ar);
		            break;
		        case SURFACE_FILL:
		            break;
		        case SURFACE_16_9:
		            ar = 16.0 / 9.0;
		            if (dar < ar)
		                dh = (int) ((double) dw / ar);
		            else
		                dw = (int) ((double) dh * ar);
		            break;
		        case SURFACE_4_3:
		            ar = 4.0 / 3.0;
		            if (dar < ar)
		                dh = (int) ((double) dw / ar);
		            else
		                dw = (int) ((double) dh * ar);
		            break;
		        case SURFACE_ORIGINAL:
		            dh = mVideoHeight;
		            dw = mVideoWidth;
		            break;
		    }
		
		    // The buffer stays at video size; the layout params below do the scaling on screen.
		    surfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);
		    ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
		    lp.width = dw;
		    lp.height = dh;
		    surfaceView.setLayoutParams(lp);
		    surfaceView.invalidate();
	  }


	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	    // Each surface change reattaches the new surface together with its current size.
	    mLibVLC.attachSurface(holder.getSurface(), this, width, height);

	}


	@Override
	public void surfaceCreated(SurfaceHolder holder) {

	}


	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mLibVLC.detachSurface();

	}
	
	  /**
	   * Saves the position fraction the same way onPause does, then ends the process.
	   */
	  public void onBackPressed() {
		    SharedPreferences preferences = getSharedPreferences("Video", MODE_PRIVATE);
		    SharedPreferences.Editor editor = preferences.edit();
		    float pos = ((float) seekBar.getProgress()/(float) getLength()); 
		    editor.putFloat("position2", pos);
		    editor.commit();
		    super.onBackPressed();
		    android.os.Process.killProcess(android.os.Process.myPid());
	  }


	@Override
	public void onClick(View v) {
	    if(v == playPauseButton)
	    {
	    	if(mLibVLC != null)
		    pause();
	    }
	    else if(v == resizeButton)
	    {
			// Steps through modes 0 to 6 and wraps back to 0.
			if(mCurrentSize < SURFACE_ORIGINAL) mCurrentSize++; else mCurrentSize = 0;
		    changeSurfaceSize();
	    }
	    else if(v == backButton)
	    {
	    	onBackPressed();
	    }
	    else if(v == subtitleButton)
	    {
	    	if(subtitlesOn)
	    	{
	    		subRow1.setVisibility(View.GONE);
	    		subRow2.setVisibility(View.GONE);
	    		subShown = false;
	    		showInfo(" Textning av ");
	    		subtitlesOn = false;
	    	}
	    	else
	    	{
	    		showInfo(" Textning p\u00e5 ");
	    		subtitlesOn = true;
	    	}
	    }
	    else if(v == surfaceView)
	    {
	    	// Above 10 means the controls are hidden, so 0 shows them for the next ten position
	    	// events; otherwise 11 hides them at the next event.
	    	if(touchCount > 10)
	    	{
	    		touchCount = 0;
	    	}
	    	else touchCount = 11;
	    }
	  }

	
	  /**
	   * Scales LibVLC's position fraction by the given length.
	   */
	  public long getTime(long length) 
	  {
		  return (long) (mLibVLC
			        .getPosition() * length);
	  }

	  /**
	   * Falls back to videoLength when LibVLC reports a length below 1.
	   */
	  public long getLength() 
	  {
		  long length = mLibVLC.getLength();
		  if(length < 1) length = videoLength;
	      return length;
	  }
	  

	  /**
	   * Ignores a zero-area size, stores the video geometry and posts SURFACE_SIZE so
	   * changeSurfaceSize runs from mHandler's message loop rather than in the caller.
	   * onConfigurationChanged reuses it with the stored values.
	   */
	  public void setSurfaceSize(int width, int height, int sar_num, int sar_den) {
	    if (width * height == 0)
	      return;
	    mVideoHeight = height;
	    mVideoWidth = width;
	    mSarNum = sar_num;
	    mSarDen = sar_den;
	    Message msg = mHandler.obtainMessage(SURFACE_SIZE);
	    mHandler.sendMessage(msg);
	}
	  
	  boolean progressSinceLast = false;
	  
	  // called on every position change: updates surface size, subtitles, progress and UI visibility
	  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void checkProgress()
	  {
		progressSinceLast = true;
		boolean showUI = false;
		// Any position event means playback moved, so the spinner is hidden.
		pBar.setVisibility(View.GONE);
		
		 
	 	int rotation = disp.getRotation();
	 	int dw = getWindow().getDecorView().getWidth(); int dh = getWindow().getDecorView().getHeight();
	 	
	 	// Re-lays out the surface only when the same rotation loses room in its long dimension
	 	// compared with the previous event, for example when system bars reappear. ROTATION_180
	 	// is never checked.
	 	if(rotation == oldRotation)
	 	{
		 	if(rotation == Surface.ROTATION_0)
		 	{
		 		if(dh < oldHeight)
		 		{
		 			changeSurfaceSize();
		 			touchCount = 0;
		 		}
		 	}
		 	else if(rotation == Surface.ROTATION_90)
		 	{
		 		if(dw < oldWidth)
		 		{
		 			changeSurfaceSize();
		 			touchCount = 0;
		 		}
		 	}
		 	else if(rotation == Surface.ROTATION_270)
		 	{
		 		if(dw < oldWidth)
		 		{
		 			changeSurfaceSize();
		 			touchCount = 0;
		 		}
		 	}
	 	}
	 	
		oldRotation = rotation;
		oldHeight = dh;
		oldWidth = dw;

		touchCount++;
		// Example: after a reset to 0 the controls stay up for ten events and go at the eleventh.
		if(touchCount <= 10) showUI = true;

		// Times, subtitles and seek bar are updated only while LibVLC reports playing.
		if(mLibVLC.isPlaying())
		{
			if(isLive && !hasStarted) pBar.setVisibility(View.GONE);
			
			hasStarted = true;
			long time = (long) (mLibVLC
					        .getPosition() * getLength());
			long length = getLength();
			
			if(subtitlesOn && paragraphs != null && paragraphs.size() > 0)
			{
				int nIndex = getParagraphIndex(time);
				if(nIndex != currentSubIndex)
				{
				}
				if (nIndex == -1)
				{
					if(subShown)
					{
						subShown = false;
						subRow1.setVisibility(View.GONE);
						subRow2.setVisibility(View.GONE);
					}
				}
				else
				{
					if(subShown == false)
					{
						subShown = true;
						subRow1.setVisibility(View.VISIBLE);
					}
					Paragraph p = paragraphs.get(nIndex);			
					// The second row is shown only for text longer than one character; INVISIBLE
					// keeps its space so the first row does not move.
					if(p.line2.length() >1) subRow2.setVisibility(View.VISIBLE); else subRow2.setVisibility(View.INVISIBLE);
					subRow1.setTextColor(getTextColor(p.line1));
					subRow2.setTextColor(getTextColor(p.line2));
					// Colour comes from the tags in the raw line, and the text is shown with tags
					// removed and padded by one space on each side.
					subRow1.setText(" " + removeMarkup(p.line1) + " ");
					subRow2.setText(" " + removeMarkup(p.line2) + " ");
					currentSubIndex = nIndex;
				}
			}
				
			if(isLive == false)
			{
				currentTime.setText(getTimeString(time));
				totalTime.setText(getTimeString(length));    
				currentTime.invalidate();
				totalTime.invalidate();
			}
		    // The maximum is reset on every event because getLength can change once LibVLC knows
		    // the real length.
		    seekBar.setMax((int) length); 
		    if(setProgress) seekBar.setProgress((int) time);
		}
		// Visibility is changed only on a transition; hiding also hides the navigation bar again.
		if(showUI != isUIshown)
	    {
    		if(showUI)
    		{
    		    playerUIbottom.setVisibility(View.VISIBLE);
    		    playerUItop.setVisibility(View.VISIBLE);
    			playPauseButton.setVisibility(View.VISIBLE);
    		}
    		else
    		{
    			playerUIbottom.setVisibility(View.GONE);
    		    playerUItop.setVisibility(View.GONE);
    			playPauseButton.setVisibility(View.GONE);
    			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
    		    	getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    			}
    		}
	    }
		isUIshown = showUI;
		
	  }
	  
	  /**
	   * Estimates a byte offset from length, bandwidth and position: 600000 ms at 800 gives 600 *
	   * 100 = 60000, and position 0.5 gives 30000. Without a bandwidth the fraction is scaled by
	   * 1000.
	   */
	  private int getPositionInBytes()
	  {
		  if(bandwidth > 1)
		  return (int) ((videoLength/1000*(bandwidth/8)) * mLibVLC.getPosition()); 
		  else return (int) (1000 * mLibVLC.getPosition());

	  }
	  
	  /**
	   * Repeatedly deletes the text from the first "<" to the first ">", with every copy of it:
	   * "<33>Hi</33>" becomes "Hi".
	   */
	  private String removeMarkup(String text)
	  {
		  String markup ="";
		  while(text.contains("<") && text.contains(">"))
		  {
			  markup = text.substring(text.indexOf("<"), text.indexOf(">")+1);
			  text = text.replace(markup, "");
		  }
		  return text;
	  }
	  
	  /**
	   * Tags are checked in the order 36, 33, 32, and the first match wins; a line with none is
	   * white.
	   */
	  private int getTextColor(String text)
	  {
		  if(text.contains("<36>")) return Color.rgb(0,255,255); //aqua
		  else if(text.contains("<33>")) return Color.YELLOW;
		  else if(text.contains("<32>")) return Color.GREEN;
		  else return Color.WHITE;
		  
	  }
	  
	  /**
	   * Flips the playing flag and icon, then calls LibVLC's pause; the screen is kept on only
	   * while playing.
	   */
	  public void pause() {
		    if(playing) 
			{
		    	playing = false;
		    	beenPaused = true;
		    	playPauseButton.setImageResource(R.drawable.playn);
			}
			else 
			{
				playing = true;
		    	playPauseButton.setImageResource(R.drawable.pausen);
			}
		    mLibVLC.pause();
			surfaceView.setKeepScreenOn(playing);
	  }
	  
	  @SuppressWarnings("unused")
	private static class VideoPlayerEventHandler extends WeakHandler<PlayerActivity> 
	  {
	    public VideoPlayerEventHandler(PlayerActivity owner) {
	      super(owner);
	    }
	 
	    @Override
	    public void handleMessage(Message msg) {
	      PlayerActivity activity = getOwner();
	      if (activity == null) // WeakReference could be GC'ed early
	        return;
	      Bundle b = msg.getData();
	      // The LibVLC event type arrives as the int "event" in the message data, and only
	      // end-reached and position-changed are acted on.
	      switch (b.getInt("event")) {
	        case EventHandler.MediaPlayerEndReached:
	          Log.i(TAG, "MediaPlayerEndReached");
	          activity.endReached();
	          break;
	        case EventHandler.MediaPlayerPositionChanged:
	          activity.checkProgress();
	          break;
	        default:
	          Log.e(TAG, String.format("Event not handled (0x%x)", b.getInt("event")));
	          break;
	      }
	    }
	  }
	  
	  @SuppressWarnings("unused")
	  private static class VideoPlayerHandler extends WeakHandler<PlayerActivity> {
	    public VideoPlayerHandler(PlayerActivity owner) {
	      super(owner);
	    }
	 
	    @Override
	    public void handleMessage(Message msg) {
	      PlayerActivity activity = getOwner();
	      if (activity == null) // WeakReference could be GC'ed early
	        return;
	 
	      switch (msg.what) {
	        case SURFACE_SIZE:
	          activity.changeSurfaceSize();
	          break;
	        default:
	      }
	    }
	}
	
	/**
	 * Returns null until some instance has run onCreate.
	 */
	public static Context getAppContext() {
		    return PlayerActivity.instance;
	}
	
	/**
	 * Returns the index of the first paragraph whose end is at or after ttime, if it has already
	 * started, else -1. If the current paragraph starts before ttime the scan runs forward from
	 * it, otherwise from 0 up to it. Example with [1000-3000] and [5000-7000] and index 0: 6000
	 * gives 1, and 4000 gives -1, a gap. A time equal to a paragraph's start gives -1.
	 */
	private int getParagraphIndex(long ttime)
	{		
		if(currentSubIndex < 0) currentSubIndex = 0;
		int pIndex = -1;
		if( paragraphs.get(currentSubIndex).startTime < ttime)
		{
			for(int i = currentSubIndex; i < paragraphs.size();i++)
			{
				if(paragraphs.get(i).endTime >= ttime)
				{
					if(paragraphs.get(i).startTime < ttime) pIndex = i;
					break;
				}
			}
			return pIndex;
		}
		else if(paragraphs.get(currentSubIndex).startTime > ttime)
		{
			for(int i = 0; i < currentSubIndex;i++)
			{
				if(paragraphs.get(i).endTime >= ttime)
				{
					if(paragraphs.get(i).startTime < ttime) pIndex = i;
					break;
				}
			}
			return pIndex;
		}
		else return pIndex;
	}
	
	private ArrayList<Paragraph> parseSubtitle(String subItem)
	{
		// Example cue "00:00:01.000 --> 00:00:05.000": the start is the text before the space in
		// front of the arrow, and the end is the 12 characters beginning 4 after the arrow.
		ArrayList<Paragraph> paragraphs = new ArrayList<Paragraph>();
		// Only text up to the last newline is read. After each "-->" line, exactly the next two
		// lines become line1 and line2; a line with no newline after it is read as empty.
		while(subItem.contains("\n"))
		{
			String subLine = subItem.substring(0,subItem.indexOf("\n"));
			subItem = subItem.substring(subItem.indexOf("\n")+1);

			if(subLine.contains("-->") == false) continue;
			
			Paragraph p = new Paragraph();
			String beginString = subLine.substring(0,
					subLine.indexOf("-->")-1);
			String endString = subLine.substring(
					subLine.indexOf("-->") + 4, subLine.indexOf("-->") + 16);
			p.startTime = getTimeFromString(beginString);
			p.endTime = getTimeFromString(endString);
			// When no newline remains, indexOf gives -1, so the line is empty and substring(0)
			// leaves the rest unchanged.
			p.line1 = subItem.substring(0,Math.max(subItem.indexOf("\n"), 0));
			subItem = subItem.substring(subItem.indexOf("\n") + 1);
			String line2 = subItem.substring(0,Math.max(subItem.indexOf("\n"), 0));
			subItem = subItem.substring(subItem.indexOf("\n") + 1);
			p.line2 = line2;
			paragraphs.add(p);
		}
		return paragraphs;
	}
	
	public static Resources getAppResources() {
		    return PlayerActivity.instance.getResources();
	}
	
	@Override
	public void onStopTrackingTouch(SeekBar sb) {
		// Seeks to the released thumb, then lets position events move the seek bar again.
		seekTo();
		setProgress = true;
		
	}
	
	/**
	 * Converts the thumb's ms into a fraction for LibVLC: 150000 of 600000 gives 0.25.
	 */
	private void seekTo()
	{
		long length = getLength();
		int time = seekBar.getProgress();
		float pos = (float)time/(float) length;
		seekPos = pos;
		currentTime.setText(getTimeString(time));
		totalTime.setText(getTimeString(length));   
		mLibVLC.setPosition(pos);

	}

	@Override
	public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
		
	}

	@Override
	public void onStartTrackingTouch(SeekBar arg0) {
		setProgress = false;
	}
	
	//called when the segment list has been loaded
	@Override
	public void segmentsLoaded(ArrayList<Segment> segmentList, long totalLength, String cryptName, Boolean result)
	{
		// The saved position is reused only when the media sits under the same path prefix as last
		// time, for example "a/b" for "a/b/index.m3u8". The stored value is then reset to 0, and
		// setPosition comes only after loadFile.
		if(result)
		{
			this.segmentList = segmentList;
			SharedPreferences preferences = getSharedPreferences("Video", MODE_PRIVATE);
			String previous = preferences.getString("previous", "");
			
			float position = 0;
			String locationPrefix = mediaLocation.substring(0, mediaLocation.lastIndexOf("/"));
			if(previous.equals(locationPrefix))
			{
				position = preferences.getFloat("position2", 0);
			}
 
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("previous", locationPrefix);
			editor.putFloat("position2", 0);
			editor.commit();
			
			// hasCrypt makes segmentsToM3U8 add a key line.
			if(cryptName.length() > 0) hasCrypt = true;
			loadFile(mediaLocation);
			videoLength = totalLength;
			if(position > 0) mLibVLC.setPosition(position);
		}
	}

	
	//orientation is changed
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		setSurfaceSize(mVideoWidth, mVideoHeight, mSarNum, mSarDen);
		
		// Subtitle size depends on rotation, so it is set again after each configuration change.
		setFontSize();
		super.onConfigurationChanged(newConfig);
		
	}
	
	private void setFontSize()
	{
		// Subtitles get size 15 at ROTATION_0 and 18 when turned by 90 or 270.
		final WindowManager wm = (WindowManager) 
		PlayerActivity.this.getSystemService(WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		
		int rotation = disp.getRotation();

		// ROTATION_180 leaves the text size as it was.
		if(rotation == Surface.ROTATION_0)
		{
			subRow1.setTextSize(15);
			subRow2.setTextSize(15);
		}
		else if(rotation == Surface.ROTATION_90)
		{
			subRow1.setTextSize(18);
			subRow2.setTextSize(18);
		}
		else if(rotation == Surface.ROTATION_270)
		{
			subRow1.setTextSize(18);
			subRow2.setTextSize(18);
		}
	}

	@SuppressWarnings("unused")
	private void startPlay(String location)
	{
		OutputStream output;
		String mString = getMasterM3U8(bandwidth, location);
		File masterFile = new File (this.getFilesDir(), "master.m3u8");
		
		if (masterFile.isFile())
			 masterFile.delete();
	 
		try {
		 
		masterFile.createNewFile();
		output = new FileOutputStream(masterFile);
		output.write(mString.getBytes());
		output.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		loadFile(masterFile.getPath());
	}
	
	private void loadFile(String file)
	{
		// Turns a path into a URI and reads it into LibVLC, keeping the returned index in
		// savedIndexPosition.
		String loc = LibVLC.nativeToURI(file);
		savedIndexPosition = mLibVLC.readMedia(loc, false);
	}
	int savedIndexPosition;

	@SuppressWarnings("unused")
	private String segmentsToFile()
	{
		String slist = segmentsToM3U8();
		
		File segList;
 
		OutputStream output;
		try {
		  segList = new File(getFilesDir(), "video.m3u8");
		  if (segList.isFile())
  			segList.delete();			
		  segList.createNewFile();
		  output = new FileOutputStream(segList);
		  output.write(slist.getBytes());
		  output.close();
		} catch (Exception e) {
		  e.printStackTrace();
		}
		return slist;
	}
	
	/**
	 * One variant pointing at videoPath; bandwidth 800 gives "BANDWIDTH=800".
	 */
	private String getMasterM3U8(int bandwidth, String videoPath)
	{
		return "#EXTM3U\n" + "#EXT-X-STREAM-INF:PROGRAM-ID=1,BANDWIDTH=" + bandwidth + "\n" + videoPath;
		
	}
	
	/**
	 * Each segment's length is written in whole seconds, so 9500 ms becomes 9. The key URI is
	 * relative, so an HLS reader resolves it against the playlist's own location.
	 */
	private String segmentsToM3U8()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("#EXTM3U\n");
		sb.append("#EXT-X-TARGETDURATION:10\n");
		sb.append("#EXT-X-ALLOW-CACHE:YES\n");
		if(hasCrypt) sb.append("#EXT-X-KEY:METHOD=AES-128,URI=\"crypt.key\"\n");
		sb.append("#EXT-X-VERSION:2\n");
		sb.append("#EXT-X-MEDIA-SEQUENCE:1\n");

		for(int i = 0; i < segmentList.size(); i++)
		{
			sb.append("#EXTINF:" + segmentList.get(i).length/1000 + ",\n" + segmentList.get(i).url + "\n");
		}
		sb.append("#EXT-X-ENDLIST");
		
		return sb.toString();
	}

	private void showInfo(String text)
	{
		 
		infoView.setText(text);
		infoView.setVisibility(View.VISIBLE);
		if(infoFadeTimer != null) infoFadeTimer.cancel();
		infoFadeTimer = new Timer();
		TimerTask infoFadeTask = new TimerTask() {
			public void run() {
				PlayerActivity.this.runOnUiThread(new Runnable() {
					  public void run() {
						  infoView.setVisibility(View.GONE);
						  infoFadeTimer.cancel();
					  }
				});
			}
		};
		// Each call cancels the previous Timer and makes its own. It is cancelled in its first run,
		// so the info text hides once, 2000 ms after the newest call.
		infoFadeTimer.schedule(infoFadeTask, 2000,2000);
		 
	}

	@Override
	public void OnResize(int id, int xNew, int yNew, int xOld, int yOld)
	{
		// Called through playerLayout whenever its size changes, for example when system bars show
		// or hide.
		resizeTimer.cancel();
		resizeTimer = new Timer();
		TimerTask resizeTask = new TimerTask() {
			public void run() {
				PlayerActivity.this.runOnUiThread(new Runnable() {
					  public void run() {
						  changeSurfaceSize();
						  resizeTimer.cancel();
					  }
				});
			}
		};
		// The resize runs once, 500 ms after the newest layout change, and then its timer is
		// cancelled. Each resize cancels the previous timer and creates a new one.
		resizeTimer.schedule(resizeTask, 500,500);
		
	}

}
