/*
 * Plays back recorded video for one camera resource along a time line that can be scrolled and
 * shows either a whole day or one hour. The chosen instant lives in mDate: scrolling rewrites it,
 * and when a scroll ends doQueryOrRend acts on it. It either queries the day's recordings into
 * mFiles on a background AsyncTask or, when mFiles is already loaded, picks the file covering
 * mDate and starts a ReplayAsyncTask thread that drives VAHelper. Playback progress callbacks move
 * the time line back under the playhead, except while the user drags it, which
 * mShoudUpdateTimeLinePos tracks. At most one query and one render task exist at a time, and a new
 * render first cancels and joins the previous one.
 */
package com.melraro.va.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.melraro.android.mymodule.app2.R;
import com.melraro.channel.DTC;
import com.melraro.client.MCHelper;
import com.melraro.client.StoredFileInfo;
import com.melraro.common.DisplayFilter;
import com.melraro.va.TSRenderView;
import com.melraro.va.VAHelper;
import com.melraro.va.app.view.TimeLineScrollView;
import com.melraro.va.app.view.TimeLineView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Serves as its own listener for time line scrolling, the render surface, the previous and next
 * buttons, playback progress and the play/pause checkbox.
 */
public class ReplayActivity extends Activity implements
        TimeLineScrollView.TimeLineScrollChangeListener,
		SurfaceHolder.Callback,View.OnClickListener,VAHelper.OnProgressChangedListener,CompoundButton.OnCheckedChangeListener {
	

	public static final String EXTRA_SOURCE = "key_camera";

	public static final String EXTRA_SOURCE_NAME = "key_camera-name";
	
	/**
	 * Recordings for the day held in mDate, or null when they must be fetched again. It is created
	 * inside doInBackground and dropped under the activity's monitor when the day changes or its
	 * query is cancelled or fails.
	 */
	protected ArrayList<StoredFileInfo> mFiles ;
	
	private MCHelper.ResInfo mResInfo;

	private TSRenderView mRenderView;
	
	private TimeLineView mTimeLineView;
	private TextView mTimeDisplayer;
	private TextView mDayDisplayer;
	private CheckBox mPlayOrPause;

	private GestureDetector mGD;

	
	private SimpleDateFormat mSdf;
	
	/**
	 * The instant to play. It is rewritten by onScrollChanged, gotoNext and the date picker, and
	 * read by the query, marker and file lookup code.
	 */
	private Calendar mDate = null;
	
	
	/**
	 * The current playback thread. ReplayAsyncTask.run loops only while this field is non-null, so
	 * setting it to null is what asks that thread to stop.
	 */
	private ReplayAsyncTask mRendAsycTask;
	/**
	 * Non-null while a day query is pending. doQueryOrRend does nothing while it is set, and
	 * onPostExecute resets it.
	 */
	private AsyncTask<Long, Integer, Integer> mQueryAsycTask;

	/**
	 * Playback session handle, set on the render thread and cleared when that thread stops. Speed,
	 * pause and scale calls are skipped while it is null.
	 */
	private VAHelper.VABundle mBundle;

	/**
	 * False while the user drags the time line, so progress callbacks neither move the line nor
	 * overwrite the displayed time.
	 */
	private volatile boolean mShoudUpdateTimeLinePos =true;
	
	/**
	 * Created on the main thread in onCreate. The runnables that onProgressChanged posts therefore
	 * run on the main thread and can all be dropped with removeCallbacksAndMessages.
	 */
	private Handler mUpdateTimeLinePosHandler;
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		DisplayFilter.init(this); // the error texts a failed playback shows
		setContentView(R.layout.activity_history_video);
		final TimeLineScrollView hsv = (TimeLineScrollView) findViewById(R.id.time_line_scroller);
		// Runs after the first layout, when mTimeLineView (assigned below) is set and has a width.
		// Scrolling to half the usable length centres the line, which matches the noon start in
		// day mode. The listener is attached only afterwards, so this first scroll does not
		// rewrite mDate, and the first query starts here.
		hsv.post(new Runnable(){
			@Override
			public void run() {
				int length = mTimeLineView.getWidth() - mTimeLineView.getLeftOffset() - mTimeLineView.getRightOffset();
				hsv.scrollTo(length/2, 0);
				hsv.setOnScrollChangeListener(ReplayActivity.this);
				doQueryOrRend();
			}});
		
		mTimeLineView = (TimeLineView) findViewById(R.id.time_line);
		mTimeDisplayer = (TextView) findViewById(R.id.time_displayer);
		mDayDisplayer = (TextView) findViewById(R.id.history_video_render_time_day);
		
		mSdf = new SimpleDateFormat("HH:mm:ss",Locale.CHINA);
		
		// Starts at today's midnight plus 12 hours, e.g. 12:00:00, so the first lookup targets the
		// middle of the current day.
		mDate =  Calendar.getInstance();
		mDate.set(Calendar.HOUR_OF_DAY, 0);
		mDate.set(Calendar.MINUTE, 0);
		mDate.set(Calendar.SECOND, 0);
		
		mDate.add(Calendar.HOUR_OF_DAY, 12);
		
		mTimeDisplayer.setText(mSdf.format(mDate.getTime()));
		mDayDisplayer.setText(new SimpleDateFormat("yyyy-MM-dd").format(mDate.getTime()));
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		// The resource handed to onBackgroundQuery for every day query.
		mResInfo = getIntent().getParcelableExtra(EXTRA_SOURCE);

		mRenderView = (TSRenderView) findViewById(R.id.history_video_render_view);
		mRenderView.getHolder().addCallback(this);
		//初始化时间线view
		
		RadioButton switchBtn = (RadioButton) findViewById(R.id.time_line_show_day);
		switchBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Day mode shows the whole day from second 0. Hour mode shows the hour containing
				// mDate, e.g. 14:25:30 gives an offset of 14 × 3600 = 50400.
				if (isChecked) {
					mTimeLineView.setOffsetSecond(0);
				} else {
					int second = mDate.get(Calendar.HOUR_OF_DAY) * 3600;
					mTimeLineView.setOffsetSecond(second);
				}
				mTimeLineView.setShowOneHour(!isChecked);
				// Posted so that the new scale and offset take effect before the scroll position
				// is worked out again.
				mTimeLineView.post(new Runnable(){
							@Override
							public void run() {
								//需要重置录像标记
								int second = mDate.get(Calendar.MINUTE) * 60 + mDate.get(Calendar.SECOND);
								// Seconds since midnight minus the window offset. In hour mode at
								// 14:25:30 this is 51930 − 50400 = 1530, which is then scaled by
								// pixels per second and rounded.
								second += mDate.get(Calendar.HOUR_OF_DAY) * 3600;
								second -= mTimeLineView.getOffsetSecond();
								// Detaching the listener around the programmatic scroll stops it
								// from feeding back through onScrollChanged into mDate.
								hsv.setOnScrollChangeListener((TimeLineScrollView.TimeLineScrollChangeListener) null);
								hsv.scrollTo((int) (second * mTimeLineView.getLengthPerSecond() + 0.5f), 0);
								hsv.setOnScrollChangeListener(ReplayActivity.this);
								
								// Markers are redrawn because their positions depend on the offset
								// and scale that just changed.
								mTimeLineView.clearMarker(false);
								markTimeLine();
							}
				});
			}});
		mTimeLineView.setShowOneHour(false);
		
		findViewById(R.id.time_line_previous).setOnClickListener(this);
		findViewById(R.id.time_line_next).setOnClickListener(this);
		
		mUpdateTimeLinePosHandler = new Handler ();

		mUpdateTimeLineCalendar  = Calendar.getInstance();
		
		String title = getIntent().getStringExtra(EXTRA_SOURCE_NAME);
		if (!TextUtils.isEmpty(title)) {
			setTitle(title);
		}
		

		// From API 12 the overlay fades. The end listener sets visibility from the final alpha:
		// GONE at 0, VISIBLE otherwise.
		final View view = findViewById(R.id.history_render_ctrl_overlay);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1) {
			view.animate().setListener(new AnimatorListenerAdapter(){
				@Override
				public void onAnimationEnd(Animator animation) {
					if (view.getAlpha() == 0.0f) {
						view.setVisibility(View.GONE);
					} else {
						view.setVisibility(View.VISIBLE);
					}
					super.onAnimationEnd(animation);
				}});
		}
		
		// A single tap toggles the control overlay. It fades the overlay where view animation
		// exists and switches visibility directly otherwise.
		mGD = new GestureDetector(this,
				new GestureDetector.SimpleOnGestureListener() {
					@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
					@Override
					public boolean onSingleTapUp(MotionEvent e) {
						View view = findViewById(R.id.history_render_ctrl_overlay);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				// Stops any running fade so that a quick second tap works from the overlay's
				// current state.
				view.animate().cancel();
			}
						if (view.getVisibility() == View.VISIBLE) {
							if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1) {
								view.animate().alpha(0.0f);
							} else {
								view.setVisibility(View.GONE);
							}
						}
						else {
							if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1) {
								view.animate().alpha(1.0f);
							} else {
								view.setVisibility(View.VISIBLE);
							}
						}
						return true;
					}
		});
		
		mPlayOrPause  = (CheckBox) findViewById(R.id.history_video_play_or_pause);
				mPlayOrPause.setOnCheckedChangeListener(this);
		// Applies the layout for the starting orientation, because onConfigurationChanged fires
		// only on later changes.
		changeWithConfig(getResources().getConfiguration());				
	}


	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.time_line_previous || id == R.id.time_line_next) {
			gotoNext(v.getId() == R.id.time_line_next);
		}
		
	}


	/**
	 * Moves mDate one day or one hour forward (next true) or back, depending on the selected time
	 * line mode, then queries or renders again for the new position.
	 */
	private void gotoNext(boolean next) {
        RadioButton switchBtn = (RadioButton) findViewById(R.id.time_line_show_day);
        boolean showOneDay = switchBtn.isChecked();
        if (showOneDay) {
            mDate.add(Calendar.DAY_OF_MONTH, next?1:-1);
            showNewDay();
            doQueryOrRend();
        } else {
            // In hour mode only the visible window moves, e.g. 14:25:30 becomes 15:25:30 with
            // offset 54000. mFiles is kept and its markers are redrawn for the new window, unless
            // the step passed midnight, e.g. 23:25:30 to 00:25:30: that day is queried like above.
            mDate.add(Calendar.HOUR, next?1:-1);
            int second = mDate.get(Calendar.HOUR_OF_DAY) * 3600;
            if (second == (next ? 0 : 23 * 3600)) {
                showNewDay();
            }
            mTimeLineView.setOffsetSecond(second);
            mTimeLineView.clearMarker(false);
            markTimeLine();
            doQueryOrRend();
        }

		mTimeDisplayer.setText(mSdf.format(mDate.getTime()));
	}

	/**
	 * A new day makes the loaded list stale. A pending query for the old day is cancelled,
	 * and mFiles is dropped under the same monitor doInBackground uses to create it, which
	 * forces doQueryOrRend to query again.
	 */
	private void showNewDay() {
		cancelQuery();
		synchronized (ReplayActivity.this) {
			if (mFiles != null) {
				mFiles.clear();
				mFiles = null;
			}
		}
		mDayDisplayer.setText(new SimpleDateFormat("yyyy-MM-dd").format(mDate.getTime()));
	}

	/**
	 * Cancels a pending query. Once cancelled, its onPostExecute does not run, so the reference is
	 * cleared here to let doQueryOrRend start a new one, and the list the query was filling is
	 * dropped so that the day is queried again.
	 */
	private void cancelQuery() {
		if (mQueryAsycTask != null) {
			mQueryAsycTask.cancel(true);
			mQueryAsycTask = null;
			synchronized (this) {
				mFiles = null;
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches that no child view consumes go to the gesture detector, which handles the
		// overlay toggle.
		return mGD.onTouchEvent(event);
	}
	

	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		changeWithConfig(newConfig);
	}

	/**
	 * Landscape means full-screen rendering: the window gets the full-screen flag, the action bar,
	 * time line reference and day label are hidden, and the rotate-back button is shown. Portrait
	 * clears the flag. Any other orientation leaves the flag unchanged but still shows the
	 * non-full-screen views.
	 */
	private void changeWithConfig(Configuration newConfig) {
		boolean fullscreenRend = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
		if (fullscreenRend) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			getWindow().clearFlags (WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		if (mBundle != null) {
			// With an active session, sends scale mode 1 when not in landscape and 2 when in
			// landscape.
			VAHelper.postNewScallMode(mBundle,!fullscreenRend?VAHelper.SCALE_MODE_FIT_RATIO:VAHelper.SCALE_MODE_FILL_WINDOW);
		}
		findViewById(R.id.history_replay_time_line_ref).setVisibility(fullscreenRend?View.GONE:View.VISIBLE);
		findViewById(R.id.history_video_render_time_day).setVisibility(fullscreenRend?View.GONE:View.VISIBLE);
		findViewById(R.id.live_video_rotate_screen).setVisibility(fullscreenRend?View.VISIBLE:View.GONE);
		if (fullscreenRend) {
			getActionBar().hide();
		} else {

			getActionBar().show();
		}
	}

	@Override
	public void onScrollFinish() {
		Log.e("TAG", "滑动结束");
		
		// A finished scroll replaces any pending query.
		cancelQuery();
		
		// Turns progress-driven time line updates back on before playback restarts from the new
		// mDate.
		mShoudUpdateTimeLinePos = true;
		doQueryOrRend();
	}
	private static final String tag = "TAG";

	@Override
	public void onScrollBegin() {
		mShoudUpdateTimeLinePos = false;
		// Drops progress updates already posted, so they cannot pull the line back while the user
		// drags.
		mUpdateTimeLinePosHandler.removeCallbacksAndMessages(null);
	}
	
	/**
	 * Either renders from the loaded list or queries the day first. It does nothing while a query
	 * is pending, because that query's onPostExecute renders anyway.
	 */
	private void doQueryOrRend(){
		if (mQueryAsycTask == null) {
			if (mFiles != null) {
				if (mRendAsycTask != null) {
					try {
						// cancel joins the old render thread, so only one session exists when
						// doRend starts the next one.
						mRendAsycTask.cancel(true);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					mRendAsycTask = null;
				}
				doRend();
			}else {
				mQueryAsycTask  = new AsyncTask<Long, Integer, Integer>(){
					@Override
					protected void onPreExecute() {
						findViewById(android.R.id.progress).setVisibility(View.VISIBLE);
						super.onPreExecute();
						if (mRendAsycTask != null) {
							try {
								mRendAsycTask.cancel(true);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							mRendAsycTask = null;
						}
						// Clears the markers before a new day's list is loaded.
						mTimeLineView.clearMarker(true);
					}
					@Override
					protected void onPostExecute(Integer result) {
						super.onPostExecute(result);
						// Runs on the main thread once the list is ready. It marks the recordings,
						// starts the file covering mDate, then frees the query slot. A failed
						// query is reported instead.
						if (result < 0) {
							Toast.makeText(ReplayActivity.this, 
									"查询录像不成功", Toast.LENGTH_SHORT).show();
							findViewById(android.R.id.progress).setVisibility(View.GONE);
						} else {
							markTimeLine();
							doRend();
						}
						mQueryAsycTask = null;
					}
					@Override
					protected Integer doInBackground(Long... params) {
						long begin;
						long end;
						boolean needDoQuery = false;
						List<StoredFileInfo> dst = null;
						// The list is created and published under the activity's monitor, the same
						// lock gotoNext uses to clear it. Only the thread that finds the list null
						// performs the query, and not once the query has been cancelled.
						synchronized (ReplayActivity.this) {
							if (mFiles == null && !isCancelled()) {
								needDoQuery = true;
								mFiles = new ArrayList<StoredFileInfo>();
								dst = mFiles;
							}
						}
						if (needDoQuery) {
							// The query covers the whole calendar day of mDate in epoch seconds,
							// from local midnight to the next midnight, which is 86400 seconds on
							// an ordinary day.
							Calendar c = Calendar.getInstance();
							c.clear();
							c.set(mDate.get(Calendar.YEAR), 
									mDate.get(Calendar.MONTH),
											mDate.get(Calendar.DAY_OF_MONTH));

							begin = c.getTimeInMillis()/1000;
							c.add(Calendar.DAY_OF_MONTH, 1);
							end = c.getTimeInMillis()/1000;
							int result = -1;
							try {
								result = onBackgroundQuery(
									mResInfo,begin,end,true,dst);
							} catch (Exception e) {
								e.printStackTrace();
							}
							// A non-zero query result or an exception drops the list, so that the
							// day is queried again, and returns -1 for onPostExecute to report.
							if (result != 0) {
								synchronized (ReplayActivity.this) {
									mFiles = null;
								}
								return -1;
							}
						}
						synchronized (ReplayActivity.this) {
							return mFiles == null?0:mFiles.size();
						}
					}
				};
				mQueryAsycTask.execute();
			}
		}
	}
	

	/**
	 * Fills dst with recordings for resInfo between begin and end seconds and returns 0 on
	 * success. This implementation returns 0 and adds nothing, so the list stays empty unless a
	 * subclass overrides the method.
	 */
	protected int onBackgroundQuery(MCHelper.ResInfo resInfo, long begin, long end,
			boolean queryRecord, List<StoredFileInfo> dst) throws InterruptedException, ParserConfigurationException, SAXException, IOException {
		return 0;
	}


	/**
	 * Draws each file in mFiles onto the time line as an interval counted in seconds from mDate's
	 * midnight.
	 */
	protected void markTimeLine() {
		if (mFiles != null) {
			Iterator<StoredFileInfo> it = mFiles.iterator();
			while (it.hasNext()) {
				StoredFileInfo sfi = it.next();
				try {
					long beginSecond = sfi.mBeginUTCSecond;
					long endSecond = sfi.mEndUTCSecond;
					Calendar c = Calendar.getInstance();
					c.setTime(mDate.getTime());
					c.set(Calendar.HOUR_OF_DAY, 0);
					c.set(Calendar.MINUTE, 0);
					c.set(Calendar.SECOND, 0);
					// Makes begin relative to midnight, e.g. a file from 01:00:00 to 02:00:00
					// gives begin 3600.
					beginSecond -= c.getTimeInMillis()/1000;
					// The length works out to end minus begin: 7200 − 3600 = 3600 in that example.
					long lengthSecond = endSecond - c.getTimeInMillis()/1000 - beginSecond;
					// The last argument is true only for the final file, because hasNext is
					// checked after next.
					mTimeLineView.markInterval((int)beginSecond, (int)lengthSecond, getResources().getColor(R.color.my_blue),!it.hasNext());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onScrollChanged(int l, int t, int oldl, int oldt) {
		// Converts a scroll position into a time of day. l is first clamped to the usable length,
		// so overscrolling cannot pass either end.
		if (l != oldl) {
			if (l < 0 ) {
				l = 0;
			} else {
				int max = mTimeLineView.getWidth() - mTimeLineView.getRightOffset() - mTimeLineView.getLeftOffset(); 
				if ( l > max) {
					l = max;
				}
			}

			// Pixels become seconds, plus the window offset, rounded. For example, with 0.5 pixels
			// per second, l = 300 and offset 0 give 600 seconds, which is 00:10:00.
			int seconds = (int)((l)/mTimeLineView.getLengthPerSecond() + mTimeLineView.getOffsetSecond() + 0.5f);
			if (com.melraro.log.Log.DEBUG) {
				Log.i(TAG,String.format("onScrollChanged seconds:%d,left : %d",seconds,l));
			}
			// The right end of the day line maps to 86400. Capping it at 86399 keeps mDate on the
			// same day, at 23:59:59.
			if (seconds == 86400) {
				seconds = 86399;
			}
			// Resetting to midnight and then adding seconds keeps the date and replaces only the
			// time of day.
			mDate.set(Calendar.SECOND, 0);
			mDate.set(Calendar.HOUR_OF_DAY, 0);
			mDate.set(Calendar.MINUTE, 0);
			
			mDate.add(Calendar.SECOND, seconds);
			// The label is updated here only while the user drags. During playback the progress
			// runnable sets it.
			if(!mShoudUpdateTimeLinePos){
				mTimeDisplayer.setText(mSdf.format(mDate.getTime()));
			}
		}
	}
	/**
	 * A scratch calendar reused by onProgressChanged and the runnables it posts.
	 */
	Calendar mUpdateTimeLineCalendar = null;

	public static final String TAG = "HistoryVideoActivity";
	/**
	 * 播放进度变化（包括快进等）时触发，需要更新时间线位置。
	 */
	@Override
	public void onProgressChanged(long offset,long current,long total,boolean fromUser) {
		if (com.melraro.log.Log.DEBUG) {
			Log.d(TAG, String.format("onProgressChanged : %d,%d,%d;should update time line? %d",offset,current,total,mShoudUpdateTimeLinePos?1:0));
		}
		if (mShoudUpdateTimeLinePos) {
			// current is treated as epoch seconds. It is converted here to seconds since mDate's
			// midnight, and back to a clock time for the label below.
			mUpdateTimeLineCalendar.setTime(mDate.getTime());
			mUpdateTimeLineCalendar.set(Calendar.HOUR_OF_DAY, 0);
			mUpdateTimeLineCalendar.set(Calendar.MINUTE, 0);
			mUpdateTimeLineCalendar.set(Calendar.SECOND, 0);

			
			// A position at 13:00:00 local time, for example, gives fCurrent 46800.
			final long fCurrent = current - mUpdateTimeLineCalendar.getTimeInMillis()/1000;
			
			mUpdateTimeLinePosHandler.post(new Runnable(){
				@Override
				public void run() {
					// Checked again on the main thread, because a drag may have started after this
					// runnable was posted.
					if(mShoudUpdateTimeLinePos){
						TimeLineScrollView hsv = (TimeLineScrollView) findViewById(R.id.time_line_scroller);
						
					
						// In hour mode at 13:00:00 the offset is 46800, so the scroll position
						// comes out as 0.
						long currentSecond = fCurrent - mTimeLineView.getOffsetSecond();
						int scrollX = (int)(currentSecond*mTimeLineView.getLengthPerSecond() + 0.5f);
						if (com.melraro.log.Log.DEBUG) {
							Log.i(TAG,String.format("seconds:%d,scrollTo : %d",currentSecond,scrollX));
						}
						
						// Playback past the window's end resets the scroll and advances one day or
						// hour through gotoNext, which also starts the next query or render.
						if (fCurrent > mTimeLineView.getEndSecond()) {
							hsv.scrollTo(0, 0);
                            gotoNext(true);
						} else {
							hsv.scrollTo(scrollX, 0);
						}
						
						mUpdateTimeLineCalendar.setTimeInMillis(current*1000);
						mTimeDisplayer.setText(mSdf.format(mUpdateTimeLineCalendar.getTime()));
					}
				}});
		}
	}


	/**
	 * 监听播放暂停
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Without a session, toggling the checkbox changes only its own state.
		if (mBundle != null) {
			if (isChecked) {
				VAHelper.resume(mBundle);
			} else {
				VAHelper.pause(mBundle);
			}
		}
	}

	
	
	/* **********************************************************************
	 *  渲染相关
	 *///**********************************************************************


	class ReplayAsyncTask extends Thread {

		/**
		 * Plays one recording on its own thread until it completes, fails or mRendAsycTask is
		 * cleared. On completion it chains to the next file in mFiles.
		 */
		private StoredFileInfo mSfi;

		public ReplayAsyncTask(StoredFileInfo sfi){
			super("ReplayTHREAD");
			mSfi = sfi;
		}
		
		/**
		 * Called on the main thread. It shows the progress indicator, starts the thread, and
		 * checks the play/pause box with the listener detached so that checking it does not call
		 * resume.
		 */
		@Override
		public synchronized void start() {
			findViewById(android.R.id.progress).setVisibility(View.VISIBLE);
			super.start();
			Thread.yield();
			mPlayOrPause.setOnCheckedChangeListener(null);
			mPlayOrPause.setChecked(true);
			mPlayOrPause.setOnCheckedChangeListener(ReplayActivity.this);
		}

	
		/**
		 * Clearing mRendAsycTask first ends the run loop, and interrupt wakes a sleeping step.
		 * join then blocks until run, including its finally block, has finished, so the session
		 * has already stopped when this returns.
		 */
		public void cancel(boolean mayInterruptIfRunning) throws InterruptedException {
			mRendAsycTask  = null;
			if (mayInterruptIfRunning && isAlive()) {
				interrupt();
			}
			this.join();

			findViewById(android.R.id.progress).setVisibility(View.GONE);
			mPlayOrPause.setOnCheckedChangeListener(null);
			mPlayOrPause.setChecked(false);
			mPlayOrPause.setOnCheckedChangeListener(ReplayActivity.this);
		}

		@Override
		public void run() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
			int result = 0;
			// This class's onBackgrondStartRend returns null, so the session comes from an
			// override.
			mBundle = onBackgrondStartRend(ReplayActivity.this,mRenderView, mSfi);
			TextView speedTV = (TextView) findViewById(R.id.history_video_forward_speed);
			// Applies the speed tag that onSetPlaySpeed wrote to each new session, so a chosen
			// speed carries over to the next file.
			String sspeed = (String)speedTV.getTag();
			if (sspeed.length() > 1) {
				float speed = Float.parseFloat(sspeed);
				VAHelper.setSpeed(mBundle,speed);
			}
			
			VAHelper.setOnProgressChangedListener(mBundle, ReplayActivity.this);
			try {
				// Runs one playback step per pass for as long as this thread is still the current
				// render task.
				while (mRendAsycTask != null) {
					
					result  = VAHelper.nextStep(mBundle);
					if (result == DTC.E_WOULDBLOCK) {
						Thread.sleep(10);
                    	result = 0;
                    }
            	// Hides the progress indicator once the picture starts being rendered.
            	if(VAHelper.getState(mBundle) == VAHelper.STEP_KEY_REND_BEGIN){
                	runOnUiThread(new Runnable(){
                		@Override
                		public void run() {
                			findViewById(android.R.id.progress).setVisibility(View.GONE);
                		}});
                }
            	
            	if (result == DTC.E_END) {
                	break;
                }if (result != 0) {
                	Log.w(TAG, "nextStep return : "+result);
                	break;
                }
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					// Stopping the session and dropping posted time line updates happen on every
					// exit path.
					VAHelper.stop(mBundle);
					mBundle = null;
					mUpdateTimeLinePosHandler.removeCallbacksAndMessages(null);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				final int fresult = result;
				
				if (!isFinishing()) {
					// A null mRendAsycTask here means cancel ended playback, in which case neither
					// a follow-up file nor an error toast is shown.
					final boolean closeManualy = mRendAsycTask == null;// 手动的结束得
					runOnUiThread(new Runnable(){
						@Override
						public void run() {
							findViewById(android.R.id.progress).setVisibility(View.GONE);
							if (!closeManualy) {
										if (fresult == DTC.E_END) {
											getCurrentFile();
											// Finds the next file by list order, which relies on
											// mSfi still being in the same list. For example, the
											// third of three files gives index 3, equal to size,
											// so playback ends with a toast.
											int index = mFiles.indexOf(mSfi) + 1;
											
											if (index == mFiles.size()) {
												
												Toast.makeText(ReplayActivity.this, 
														"文件播放结束", Toast.LENGTH_SHORT).show();
												mRendAsycTask = null;

											} else {
                                                StoredFileInfo sfi = mFiles.get(index);
												mRendAsycTask = new ReplayAsyncTask(sfi);
												mRendAsycTask.start();
											}
										} else {
											Toast.makeText(ReplayActivity.this, 
													String.format("播放视频不成功，系统信息:%s",DisplayFilter.translate(ReplayActivity.this, fresult)),
													Toast.LENGTH_SHORT).show();
											mRendAsycTask = null;

										}
										// A chained file keeps the box that its start checked.
										if (mRendAsycTask == null) {
											mPlayOrPause.setChecked(false);
										}
							}
					}});
				} 
			}

		}

	
	}
	//start a task to rend
	protected VAHelper.VABundle onBackgrondStartRend(Context context, TSRenderView render, StoredFileInfo sfi){
		// Creates the playback session for sfi on the render thread. This implementation returns
		// null.
		return null;
	}

	/**
	 * Starts playback of the file covering mDate. If no file covers it, shows a toast that there
	 * is no recording at that time and hides the progress indicator.
	 */
	protected void doRend(){
		StoredFileInfo sfi = getCurrentFile();
		if (sfi == null) {
			Toast.makeText(ReplayActivity.this, 
					"在这个时间段没有录像",
					Toast.LENGTH_SHORT).show();
			findViewById(android.R.id.progress).setVisibility(View.GONE);
		} else {
			mRendAsycTask  = new ReplayAsyncTask(sfi);
			mRendAsycTask.start();
		}
	}

	/**
	 * 根据当前时间在mFiles中查找要回放的文件
	 */
	protected StoredFileInfo getCurrentFile() {
		if (mFiles != null) {
				// Returns the first file whose half-open range [begin, end) contains mDate and
				// stores the start position in its mOffset.
				Iterator<StoredFileInfo> it  = mFiles.iterator();
				while (it.hasNext()) {
					StoredFileInfo info = it.next();
					try {
						long beginSecond = info.mBeginUTCSecond;
						long endSecond = info.mEndUTCSecond;
						
						final int currentSecond = (int) (mDate.getTimeInMillis()/1000);
						if (beginSecond <= currentSecond && endSecond>currentSecond) {
							// For example, begin 10:00:00 with mDate at 10:05:00 gives an offset
							// of 300 seconds.
							info.mOffset = (int)(currentSecond - beginSecond );
							return info;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
		} 
		return null;
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Losing the surface stops the query and joins the render thread, so no session keeps
		// drawing after the surface is gone.
		cancelQuery();
		if (mRendAsycTask != null) {
			try {
				mRendAsycTask.cancel(true);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mRendAsycTask = null;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
			menu.clear();
			getMenuInflater().inflate(R.menu.remote_file, menu);
			getMenuInflater().inflate(R.menu.rotate_screen, menu);
		return true;
	}
	
	/**
	 * Halves or doubles the session speed within 1/8 to 8. Halving happens only above 0.125 and
	 * doubling only below 8, so 0.25 becomes 0.125 and then stops. The label reads 正常播放 at 1, an
	 * integer multiplier above 1, and 1/n below 1, e.g. 1/4 for 0.25.
	 */
	public void onSetPlaySpeed(View view){
		if (mBundle != null) {
			float speed = VAHelper.getSpeed(mBundle);
			if (view.getId() == R.id.history_video_slower_forward) {
				if (speed > 0.125) {
					speed *= 0.5;
					VAHelper.setSpeed(mBundle,speed);
				}
			} else {
				if(speed < 8.0f){
					speed *= 2;
					VAHelper.setSpeed(mBundle,speed);
				}
			}
			TextView speedTV = (TextView) findViewById(R.id.history_video_forward_speed);
			if (speed == 1) {
				speedTV.setText("正常播放");
			} else if (speed >1) {
				speedTV.setText(String.format("%d倍速度",(int)speed));
			}else {
				speedTV.setText(String.format("1/%d速度",(int)(1/speed)));
			}
			// Stored as text, e.g. "2.0", so that the next ReplayAsyncTask can apply it again.
			speedTV.setTag(String.valueOf(speed));
		}
	}

	
	public void onReturnFromFullScreen(View view){
		// Forcing portrait leads to onConfigurationChanged, which restores the non-full-screen
		// layout.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
			int id = item.getItemId();
			// Up finishes the activity. Rotate forces landscape, which changeWithConfig turns into
			// full-screen playback.
			if (id == android.R.id.home) {
				finish();
			} else if (id == R.id.action_rotate_screen) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else if (id == R.id.action_set_query_date) {
				DatePickerDialog ddg = new DatePickerDialog(this, 
						new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						if (mQueryAsycTask!= null) {
							return;
						}
						if (mDate.get(Calendar.YEAR) == year
							&& mDate.get(Calendar.MONTH) ==  monthOfYear
							&& mDate.get(Calendar.DAY_OF_MONTH) == dayOfMonth) {
							return;
						}

						mDate.set(year, monthOfYear, dayOfMonth);
						mTimeDisplayer.setText(mSdf.format(mDate.getTime()));
						mDayDisplayer.setText(new SimpleDateFormat("yyyy-MM-dd").format(mDate.getTime()));
						
						if (mFiles != null) {
							mFiles.clear();
							mFiles = null;
						}
						doQueryOrRend();
					}
				},mDate.get(Calendar.YEAR), 
						mDate.get(Calendar.MONTH),
								mDate.get(Calendar.DAY_OF_MONTH));
				ddg.requestWindowFeature(Window.FEATURE_NO_TITLE);
				ddg.show();
			} 
		return true;
	}
}
