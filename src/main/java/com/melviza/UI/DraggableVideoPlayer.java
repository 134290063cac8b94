/*
 * Hosts a WebView video player that can sit embedded under the toolbar, float as a draggable
 * picture-in-picture window, or fill the screen. setup loads the layout, builds the controls and
 * their tap and drag listener, and derives embedded and PiP geometry from the display.
 * changeStatus then applies the chosen geometry through CoordinatorLayout margins and size.
 * Playback is driven by injecting JavaScript into the page's first video element, and the page
 * reports duration and time back through the JavascriptInterface methods, which post UI updates to
 * a Handler. clipStart and clipEnd are shared by seeking, progress display and auto-pause.
 */
package com.melviza.UI;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.melviza.R;
import com.melviza.Utils;
import com.melviza.analytics.VideoTracker;

public class DraggableVideoPlayer extends LinearLayout {


	/**
	 * Values for status; changeStatus acts only on these three.
	 */
	public static int STATUS_EMBEDDED = 0;
	public static int STATUS_PIP = 1;
	public static int STATUS_FULLSCREEN = 2;
	public static final int EMBEDDED_MARGIN_TOP_DP = 63;
	public static final int EMBEDDED_HEIGHT_DP = 220;

	public int status = STATUS_EMBEDDED;
	/**
	 * Last status other than fullscreen, so toggleFullscreen can return to embedded or PiP.
	 */
	public int status_previous = status;
	public static String TAG = "DraggableVideoPlayer";
	public WebView videoPlayer = null;
	private DraggableTouchListener dragListener;
	private OnPlayerControlsListener controlsListener;


	private int embeddedX = -1;
	private int embeddedY = -1;
	private int embeddedWidth = -1;
	private int embeddedHeight = -1;
	/**
	 * Set once setVisibility has captured the embedded height and top margin, so later calls keep
	 * them.
	 */
	private boolean sizeDefined = false;

	public int pipWidth = -1;
	public int pipHeight = -1;
	public int pipX = -1;
	public int pipY = -1;

	public int defaultTopMargin = 100;
	public int statusBarHeight = 20;
	public float videoDuration = -1;

	public boolean playing = false;
	public boolean muted = false;
	public int clipStart = 0;
	/**
	 * Clip end in seconds; a value not above clipStart, such as the default -1, means play to the
	 * end.
	 */
	public int clipEnd = -1;
	public int calculatedDuration = 0;
	public int currentPosition = 0;
	/**
	 * PiP resize step, cycled 0, 1, 2 by double taps; 0 is the default PiP size.
	 */
	public int pipSize = 0;

	/**
	 * Created on the constructing thread; JavaScript callbacks post their view changes through it.
	 */
	Handler mHandler = new Handler();

	public interface OnPlayerControlsListener {

		void onPause();

		void onPlay();

		void onMuted();

		void onUnmuted();

		void onPIP();

		void onEmbedded();

		void onFullscreen();

		void onExit();
	}

	public void setOnPlayerControlsListener(OnPlayerControlsListener listener) {
		controlsListener = listener;
	}


	public DraggableVideoPlayer(Context context) {
		super(context);
		setup(context);
	}

	public DraggableVideoPlayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup(context);
	}

	@Override
	protected void finalize() throws Throwable {
		// Ends video tracking when the view is garbage collected.
		VideoTracker.INSTANCE.finalizeTracking();
		super.finalize();
	}

	/**
	 * Called by the page's durationchange handler through the "android" bridge on a WebView
	 * thread, so view changes go through mHandler. Example: duration "120.4" with clipStart 10
	 * gives 110; with clipEnd 50 it gives 40, which becomes the SeekBar maximum.
	 */
	@android.webkit.JavascriptInterface
	public void onVideoDuration(final String duration) {
		Log.v(TAG, "onVideoDuration : " + duration);

		try {
			videoDuration = Float.valueOf(duration);
			calculatedDuration = Math.round(videoDuration) - clipStart;
			if (clipEnd > clipStart)
				calculatedDuration = clipEnd - clipStart;
			if (videoDuration > 0) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (status != STATUS_PIP)
							findViewById(R.id.controls_default_progress_layout).setVisibility(VISIBLE);
						((SeekBar) findViewById(R.id.controls_default_progress)).setMax(calculatedDuration);
					}
				});
			}

		} catch (Exception e) {
			findViewById(R.id.controls_default_progress_layout).setVisibility(GONE);
			e.printStackTrace();
		}
	}

	/**
	 * Called on each timeupdate. Example: "55.6" rounds to 56; with a clip of 10 to 50 that is
	 * past the end, so playback pauses and the bar is pinned at its maximum, otherwise the bar
	 * shows 56 - clipStart.
	 */
	@android.webkit.JavascriptInterface
	public void onProgressChange(final String time) {
		try {
			Float position = Float.valueOf(time);
			currentPosition = Math.round(position);
			if (currentPosition > clipEnd && clipEnd > clipStart) {
				//auto pause when we reach the clip end time
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						stopVideo();
						((SeekBar) findViewById(R.id.controls_default_progress)).setProgress(calculatedDuration);
					}
				});
			} else if (position > 0) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						((SeekBar) findViewById(R.id.controls_default_progress)).setProgress(currentPosition - clipStart);
					}
				});
			}
			VideoTracker.INSTANCE.trackVideoDuration(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setup(Context context) {

		View.inflate(context, R.layout.videoplayer, this);
		videoPlayer = findViewById(R.id.videoplayer_webview);

		WebSettings videoPlayerSettings = videoPlayer.getSettings();

		videoPlayer.setBackgroundColor(0x00000000);
		videoPlayer.loadUrl("javascript:document.body.style.backgroundColor='#000'");

		videoPlayer.setWebViewClient(new WebViewClient() {
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// The clip start is applied once the new page and its video exist.
				view.loadUrl("javascript:document.getElementsByTagName('video')[0].currentTime = " + clipStart);
				// Order after seeking: start playback, hide the native controls, then hook the
				// duration and time callbacks; this runs on every finished page load, so each new
				// URL gets the same hooks.
				playVideo();
				view.loadUrl("javascript:document.getElementsByTagName('video')[0].controls=false");
				view.loadUrl("javascript:document.getElementsByTagName('video')[0].ondurationchange = function (){ var duration = document.getElementsByTagName('video')[0].duration;android.onVideoDuration(duration);}");
				view.loadUrl("javascript:document.getElementsByTagName('video')[0].ontimeupdate = function (){ var time = document.getElementsByTagName('video')[0].currentTime;android.onProgressChange(time);}");
			}
		});

		videoPlayerSettings.setJavaScriptEnabled(true);
		// Exposes this object to page scripts as "android"; the injected handlers call
		// onVideoDuration and onProgressChange through it.
		videoPlayer.addJavascriptInterface(this, "android");

		// Must run before changeStatus below, which uses the dragListener created here.
		setupControls();

		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);

		embeddedX = 0;
		embeddedY = Utils.dpToPx(context, EMBEDDED_MARGIN_TOP_DP);

		// Uses the platform status bar height when that resource exists; otherwise the default 20
		// px stays.
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0)
			statusBarHeight = getResources().getDimensionPixelSize(resourceId);

		defaultTopMargin = embeddedY;
		embeddedWidth = size.x;
		if (getVisibility() == VISIBLE && getLayoutParams() != null) {
			embeddedHeight = ((CoordinatorLayout.LayoutParams) getLayoutParams()).height;
			embeddedY = ((CoordinatorLayout.LayoutParams) getLayoutParams()).topMargin;
		}

		// This replaces any height read from the layout params. Example: a 1080x1920 screen with a
		// 63 px status bar gives 640 - 63 = 577.
		embeddedHeight = size.y / 3 - statusBarHeight;

		// PiP is as wide as the embedded player is tall and keeps the embedded aspect: 577 * 577 /
		// 1080 = 308 in integer math, centred at (540 - 288, 960 - 154) = (252, 806).
		pipWidth = embeddedHeight;
		pipHeight = pipWidth * pipWidth / embeddedWidth;

		pipX = size.x / 2 - pipWidth / 2;
		pipY = size.y / 2 - pipHeight / 2;

		// Without layout params changeStatus only records the status, so dragging is disabled here
		// explicitly.
		changeStatus(STATUS_EMBEDDED);
		dragListener.setDraggable(false);

	}

	/**
	 * Starts from transparent so the fade-in shows even if the view was already visible.
	 */
	private void showControls(View controls) {
		controls.setAlpha(0);
		controls.setVisibility(View.VISIBLE);
		controls.animate().alpha(1).setDuration(300);
	}

	/**
	 * Only fades; the tap handler sets GONE after the 300 ms fade.
	 */
	private void hideControls(View controls) {
		controls.animate().alpha(0).setDuration(300);
	}

	public void setupControls() {
		final View controls = findViewById(R.id.controls_default);
		final View top_controls = findViewById(R.id.controls_top);

		dragListener = new DraggableTouchListener(this, getContext(), new DraggableTouchListener.OnTapListener() {
			@Override
			public void onTap(MotionEvent event) {
				// Taps while the controls are showing do nothing, so only one hide cycle runs at a
				// time.
				if (controls.getVisibility() == View.GONE) {

					showControls(controls);
					if (status == STATUS_PIP)
						showControls(top_controls);
					// Fade out after 3 s, then set GONE 300 ms later once the fade has ended,
					// which lets the next tap show them again.
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							hideControls(controls);
							hideControls(top_controls);
						}
					}, 3000);
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							top_controls.setVisibility(View.GONE);
							controls.setVisibility(View.GONE);
						}
					}, 3000 + 300);
				}
			}

			@Override
			public void onDoubleTap(MotionEvent event) {
				// Sizes 1 and 2 each grow the window by about 1%; 0 shrinks it back to the default
				// PiP size.
				if (status == STATUS_PIP) {
					pipSize += 1;
					if (pipSize > 2)
						pipSize = 0;
					startAnimation(getResizeAnimation());
					requestLayout();
				}
			}
		});
		// The listener moves this whole player, not the WebView, so drags on the video move the
		// player.
		videoPlayer.setOnTouchListener(dragListener);


		findViewById(R.id.controls_default_play).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (playing) {
					stopVideo();
				} else {
					playVideo();
				}
			}
		});

		findViewById(R.id.controls_default_volume).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleVolume();
			}
		});

		findViewById(R.id.controls_default_fullscreen).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleFullscreen();
			}
		});

		findViewById(R.id.controls_top_exit).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (controlsListener != null)
					controlsListener.onExit();
			}
		});

		findViewById(R.id.controls_default_pip).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (status == STATUS_PIP)
					changeStatus(STATUS_EMBEDDED);
				else
					changeStatus(STATUS_PIP);
			}
		});

		((SeekBar) findViewById(R.id.controls_default_progress)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (videoPlayer != null) {
					// Only user drags seek, so the setProgress calls from onProgressChange do not
					// seek on every time update; progress is relative to the clip, so clipStart is
					// added back.
					if (fromUser) {
						currentPosition = progress + clipStart;
						videoPlayer.loadUrl("javascript:document.getElementsByTagName('video')[0].currentTime = " + currentPosition);
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});
	}

	/**
	 * Builds a 500 ms animation that rewrites the current layout params on each frame. Example:
	 * width 577 grows to (int) 582.77 = 582, a 5 px step.
	 */
	public Animation getResizeAnimation() {
		final CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) getLayoutParams();

		int finalW = 0;
		int finalH = 0;

		//increase size by 1%
		if (pipSize > 0) {
			finalW = (int) (params.width * 1.01f) - params.width;
			finalH = (int) (params.height * 1.01f) - params.height;
		}

		final int finalW2 = finalW;
		final int finalH2 = finalH;
		final int startW = params.width;
		final int startH = params.height;

		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				if (pipSize > 0) {
					params.width = startW + (int) (finalW2 * interpolatedTime);
					params.height = startH + (int) (finalH2 * interpolatedTime);
				} else {
					//return to the default PiP size
					int toSubtractW = params.width - pipWidth;
					int toSubtractH = params.height - pipHeight;

					params.width -= (int) (toSubtractW * interpolatedTime);
					params.height -= (int) (toSubtractH * interpolatedTime);
				}
				setLayoutParams(params);
			}
		};
		a.setDuration(500);
		return a;

	}

	/**
	 * Applies geometry and control visibility for a status and notifies the listener. Fullscreen
	 * leaves status_previous unchanged. Without layout params only the status fields change.
	 */
	public void changeStatus(int status_) {
		status = status_;
		if (status != STATUS_FULLSCREEN)
			status_previous = status;
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) getLayoutParams();
		if (layoutParams == null)
			return;

		if (status == STATUS_PIP) {
			if (controlsListener != null)
				controlsListener.onPIP();
			dragListener.setDraggable(true);
			findViewById(R.id.controls_default_pip).setVisibility(View.VISIBLE);
			findViewById(R.id.controls_default_progress_layout).setVisibility(GONE);

			layoutParams.topMargin = pipY;
			layoutParams.leftMargin = pipX;
			layoutParams.width = pipWidth;
			layoutParams.height = pipHeight;
			((ImageView) findViewById(R.id.controls_default_pip)).setImageResource(R.drawable.ic_pip_exit);

			showControls(findViewById(R.id.controls_top));
		} else if (status == STATUS_EMBEDDED) {
			if (controlsListener != null)
				controlsListener.onEmbedded();

			layoutParams = reset();
		} else if (status == STATUS_FULLSCREEN) {
			if (controlsListener != null)
				controlsListener.onFullscreen();
			dragListener.setDraggable(false);
			findViewById(R.id.controls_default_pip).setVisibility(View.GONE);
			findViewById(R.id.controls_default_progress_layout).setVisibility(VISIBLE);

			// A negative top margin moves the player up over the status bar area.
			layoutParams.topMargin = 0 - statusBarHeight;
			layoutParams.leftMargin = 0;
			layoutParams.width = size.x;
			layoutParams.height = size.y;

			((ImageView) findViewById(R.id.controls_default_pip)).setImageResource(R.drawable.ic_pip_enter);

		}

		setLayoutParams(layoutParams);

	}

	/**
	 * Sets the params to the stored embedded geometry and disables dragging; it returns them
	 * without applying, and changeStatus applies them.
	 */
	public CoordinatorLayout.LayoutParams reset() {

		dragListener.setDraggable(false);
		findViewById(R.id.controls_default_pip).setVisibility(View.VISIBLE);
		findViewById(R.id.controls_default_progress_layout).setVisibility(View.VISIBLE);

		CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) getLayoutParams();
		layoutParams.topMargin = embeddedY;
		layoutParams.leftMargin = embeddedX;
		layoutParams.width = embeddedWidth;
		layoutParams.height = embeddedHeight;
		((ImageView) findViewById(R.id.controls_default_pip)).setImageResource(R.drawable.ic_pip_enter);
		return layoutParams;

	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

	}

	public void loadUrl(String url) {
		loadUrl(url, 0, -1);
	}

	/**
	 * start and end are seconds of the clip; an end not above start plays to the end, and the bar
	 * restarts at 0.
	 */
	public void loadUrl(String url, int start, int end) {
		clipStart = start;
		clipEnd = end;
		currentPosition = clipStart;
		if (videoPlayer != null) {
			videoPlayer.loadUrl(url);
			((SeekBar) findViewById(R.id.controls_default_progress)).setProgress(0);
			videoPlayer.loadUrl("javascript:document.getElementsByTagName('video')[0].currentTime = " + clipStart);

		}
	}

	public void playVideo() {
		if (videoPlayer != null) {
			// Example: with a clip of 10 to 50 and currentPosition 56 nothing happens; with
			// clipEnd -1 play always proceeds.
			if (currentPosition < clipEnd || clipEnd <= clipStart) {
				if (controlsListener != null)
					controlsListener.onPlay();
				videoPlayer.loadUrl("javascript:document.getElementsByTagName('video')[0].style.width=\"100%\"; document.getElementsByTagName('video')[0].play()");
				playing = true;
				((ImageView) findViewById(R.id.controls_default_play)).setImageResource(R.drawable.ic_pause);
				VideoTracker.INSTANCE.trackVideoPlay();
			}
		}
	}

	public void stopVideo() {
		if (videoPlayer != null) {
			if (controlsListener != null)
				controlsListener.onPause();
			videoPlayer.loadUrl("javascript:document.getElementsByTagName('video')[0].pause()");
			playing = false;
			((ImageView) findViewById(R.id.controls_default_play)).setImageResource(R.drawable.ic_play);
			VideoTracker.INSTANCE.trackVideoPause();
		}
	}

	public void toggleVolume() {
		if (videoPlayer != null) {
			if (muted) {
				if (controlsListener != null)
					controlsListener.onUnmuted();
				videoPlayer.loadUrl("javascript:document.getElementsByTagName('video')[0].muted=false");
				muted = false;
				((ImageView) findViewById(R.id.controls_default_volume)).setImageResource(R.drawable.ic_speaker_loud);
			} else {
				if (controlsListener != null)
					controlsListener.onMuted();
				videoPlayer.loadUrl("javascript:document.getElementsByTagName('video')[0].muted=true");
				muted = true;
				((ImageView) findViewById(R.id.controls_default_volume)).setImageResource(R.drawable.ic_speaker);
			}

		}
	}

	/**
	 * Leaves PiP for embedded, or leaves fullscreen for the previous status; an embedded player is
	 * left as is.
	 */
	public void close() {
		if (status == STATUS_PIP)
			changeStatus(STATUS_EMBEDDED);
		else if (status == STATUS_FULLSCREEN)
			toggleFullscreen();
	}


	/**
	 * Recomputes geometry for the new screen size: PiP is recentred at its current size, and
	 * embedded takes a third of the height minus the status bar.
	 */
	public void orientationChanged() {
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);

		int leftMargin = 0;
		int topMargin = 0;

		int width = size.x;
		int height = Utils.dpToPx(getContext(), EMBEDDED_HEIGHT_DP);
		// Stored as the embedded geometry that reset applies later: full screen width and 220 dp.
		embeddedWidth = width;
		embeddedHeight = height;

		if (status == STATUS_PIP) {
			leftMargin = size.x / 2 - pipWidth / 2;
			topMargin = size.y / 2 - pipHeight / 2;

			width = pipWidth;
			height = pipHeight;

		} else if (status == STATUS_EMBEDDED) {
			leftMargin = 0;
			topMargin = defaultTopMargin;

			width = size.x;
			height = size.y / 3 - statusBarHeight;

		} else if (status == STATUS_FULLSCREEN) {
			leftMargin = 0;
			topMargin = 0 - statusBarHeight;

			width = size.x;
			height = size.y;

		}

		CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) getLayoutParams();
		if (embeddedHeight == -1)
			embeddedHeight = layoutParams.height;
		layoutParams.leftMargin = leftMargin;
		layoutParams.topMargin = topMargin;
		layoutParams.width = width;
		layoutParams.height = height;
	}

	public void toggleFullscreen() {
		if (status == STATUS_FULLSCREEN) {
			status = status_previous;
			// Requires the context to be an AppCompatActivity; the toolbar is hidden in fullscreen
			// and shown again on leaving it.
			Utils.setToolbarVisible((AppCompatActivity) getContext(), true);
			((ImageView) findViewById(R.id.controls_default_fullscreen)).setImageResource(R.drawable.ic_expand);
		} else {
			status = STATUS_FULLSCREEN;
			Utils.setToolbarVisible((AppCompatActivity) getContext(), false);
			((ImageView) findViewById(R.id.controls_default_fullscreen)).setImageResource(R.drawable.ic_shrink);

		}
		changeStatus(status);
		invalidate();
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);

		// The first time the player becomes visible, its layout height and top margin become the
		// embedded geometry; this needs CoordinatorLayout params at that point.
		if (visibility == VISIBLE && !sizeDefined) {
			embeddedHeight = ((CoordinatorLayout.LayoutParams) getLayoutParams()).height;
			embeddedY = ((CoordinatorLayout.LayoutParams) getLayoutParams()).topMargin;
			sizeDefined = true;
		}
	}
}
