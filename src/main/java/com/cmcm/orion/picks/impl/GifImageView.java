/*
 * Shows either a static Bitmap or an animated GIF decoded from an InputStream. For a GIF,
 * setSource reads the stream into a GifDecoder on the calling thread and starts a background
 * thread running run(). That thread advances frames, posts each one to the main thread through
 * updateFrameTask, and sleeps for the frame's delay. running and needsFrame keep the loop alive.
 * clear(), called on detach or on a touch when enabled, stops the loop, interrupts the sleep and
 * posts recycleTask to drop the decoder and frame on the main thread.
 */
package com.cmcm.orion.picks.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.io.InputStream;

public class GifImageView extends ImageView implements View.OnTouchListener, Runnable {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdLoader.AdLoadCallback frameOverride = null;
    private long fixedDelay = -1L;
    private AdLoader.AdLoadCallback primaryCallback = null;
    private AdLoader.AdLoadCallback secondaryCallback = null;

    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Null and any type other than Bitmap or InputStream are ignored. A stream that fails to
     * decode leaves gifDecoder null, so startPlayback starts no thread even though running becomes
     * true.
     */
    public final void setSource(Object source) {
        if (source != null) {
            if (source instanceof Bitmap) {
                setImageBitmap((Bitmap) source);
                // FIT_XY stretches the bitmap to the view's bounds, ignoring its aspect ratio.
                setScaleType(ScaleType.FIT_XY);
            } else if (source instanceof InputStream) {
                InputStream is = (InputStream) source;
                this.gifDecoder = new GifDecoder();
                boolean decoded = true;
                try {
                    this.gifDecoder.read(is);
                } catch (Exception e) {
                    this.gifDecoder = null;
                    e.getMessage();
                    decoded = false;
                }
                if (decoded) {
                    if (this.running) {
                        startPlayback();
                    } else if (this.gifDecoder.getFrameIndex() != 0 && this.gifDecoder.rewind() && !this.running) {
                        this.needsFrame = true;
                        startPlayback();
                    }
                }
                if (!this.running) {
                    this.running = true;
                    startPlayback();
                }
            }
        }
    }

    private void clear() {
        this.running = false;
        this.needsFrame = false;
        // Makes the play thread post recycleTask again when it exits, in case the first post ran
        // while the thread was still using these fields.
        this.pendingRecycle = true;
        this.running = false;
        if (this.playThread != null) {
            // The interrupt wakes the thread from Thread.sleep, so it sees running is false and
            // exits without waiting out the frame delay.
            this.playThread.interrupt();
            this.playThread = null;
        }
        this.handler.post(this.recycleTask);
    }

    @Override
    public void run() {
        // recycleTask may clear the field on the main thread meanwhile, so the loop keeps its own
        // reference. needsFrame lets one frame be drawn even when not running, e.g. after a rewind.
        final GifDecoder decoder = this.gifDecoder;
        while (this.running || this.needsFrame) {
            long elapsedTime = 0;
            // advance is checked only after the frame is posted, so the last frame is still shown
            // before the loop stops.
            boolean advance = decoder.advance();
            try {
                long startTime = System.nanoTime();
                this.currentFrame = decoder.getNextFrame();
                if (this.frameOverride != null) {
                    this.currentFrame = this.frameOverride.getFrame();
                }
                elapsedTime = (System.nanoTime() - startTime) / 1000000;
                this.handler.post(this.updateFrameTask);
            } catch (ArrayIndexOutOfBoundsException e) {
            } catch (IllegalArgumentException e2) {
            }
            this.needsFrame = false;
            if (!this.running || !advance) {
                this.running = false;
                break;
            }
            try {
                // Decode time counts against the frame delay: a 100 ms frame that took 30 ms to
                // decode sleeps 70 ms, and one that took 100 ms or more does not sleep.
                int delay = (int) (((long) decoder.getNextDelay()) - elapsedTime);
                if (delay > 0) {
                    Thread.sleep(this.fixedDelay > 0 ? this.fixedDelay : (long) delay);
                }
            } catch (InterruptedException e3) {
            }
            if (!this.running) {
                break;
            }
        }
        if (this.pendingRecycle) {
            this.handler.post(this.recycleTask);
        }
        // Cleared on exit so startPlayback can start a new thread.
        this.playThread = null;
    }

    private final Runnable updateFrameTask = new Runnable() {
        @Override
        public final void run() {
            // Skips a frame that was recycled, or cleared by recycleTask, before this ran.
            if (GifImageView.this.currentFrame != null && !GifImageView.this.currentFrame.isRecycled()) {
                GifImageView.this.setImageBitmap(GifImageView.this.currentFrame);
            }
        }
    };

    private final Runnable recycleTask = new Runnable() {
        @Override
        public final void run() {
            GifImageView.this.currentFrame = null;
            GifImageView.this.gifDecoder = null;
            GifImageView.this.playThread = null;
            GifImageView.this.pendingRecycle = false;
        }
    };
    Thread playThread;
    GifDecoder gifDecoder;
    Bitmap currentFrame;
    private boolean running;
    private boolean needsFrame;
    boolean pendingRecycle;
    private boolean clearOnTouch;

    public final void enableClearOnTouch() {
        this.clearOnTouch = true;
        setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // 0 is the down action, so playback stops on the first touch; returning false lets the
        // touch go on to other handlers.
        if (event.getAction() == 0 && this.clearOnTouch) {
            clear();
        }
        return false;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        clear();
    }

    private void startPlayback() {
        // Keeps to one play thread: a call while one exists, with no decoder, or with neither
        // running nor needsFrame set does nothing.
        if ((this.running || this.needsFrame) && this.gifDecoder != null && this.playThread == null) {
            this.playThread = new Thread(this);
            this.playThread.start();
        }
    }
}
