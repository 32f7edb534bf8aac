/*
 * Draws a dim bar across the whole view and, while active, a bright block a quarter of the width
 * wide that sweeps right and back. A self-reposting Runnable turns elapsed uptime into a phase
 * from 0 to 1 and asks for a redraw, and onDraw maps that phase to the block's left edge.
 * setActive, attach, detach and visibility changes all go through start and stop, which keep the
 * ticking flag, the queued callback and the last frame time in step. start only runs the ticker
 * while the view is active, visible and shown.
 */
package com.dalrevex.echo.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Busy indicator: a bar with a bright pulse that sweeps across it and back. setActive starts and
 * stops the sweep; it animates only while active and shown, and draws a dim idle bar otherwise.
 */
public class EchoSignalPulseView extends View {
    /**
     * One sweep across and back.
     */
    private static final float CYCLE_MS = 1600f;
    /**
     * Repost delay of about 30 frames a second; the phase advances by measured time, so a late
     * repost still moves the pulse at real speed.
     */
    private static final long FRAME_MS = 33L;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pulsePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Starts true, so a view inflated from layout animates once attached and shown, without a
     * setActive call.
     */
    private boolean active = true;
    private boolean ticking = false;
    private long lastFrameMs = 0L;
    private float phase = 0f;

    private final Runnable frameTick = new Runnable() {
        @Override
        public void run() {
            // A run that starts after stop has cleared ticking does nothing and does not repost
            // itself.
            if (!ticking) return;
            if (!shouldAnimate()) {
                stop();
                return;
            }
            long now = SystemClock.uptimeMillis();
            // stop zeroes lastFrameMs, so a restarted ticker measures from now and its first delta
            // is 0.
            if (lastFrameMs <= 0L) lastFrameMs = now;
            // Clamps elapsed time to 0..96 ms, so a stalled frame moves the pulse at most 96 /
            // 1600 = 0.06 of a cycle, and a clock reading behind the last frame never moves it
            // backwards.
            long delta = Math.max(0L, Math.min(96L, now - lastFrameMs));
            lastFrameMs = now;
            // A 33 ms frame adds 33 / 1600 ≈ 0.021 of a cycle; the modulo keeps phase in [0, 1).
            phase = (phase + delta / CYCLE_MS) % 1f;
            postInvalidateOnAnimation();
            postDelayed(this, FRAME_MS);
        }
    };

    public EchoSignalPulseView(Context context) {
        super(context);
        init();
    }

    public EchoSignalPulseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EchoSignalPulseView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        trackPaint.setColor(Color.argb(70, 155, 174, 255));
        pulsePaint.setColor(Color.rgb(101, 255, 210));
        setWillNotDraw(false);
    }

    public void setActive(boolean active) {
        // Repeating the current value returns early, so no second tick chain is started and no
        // redraw is requested.
        if (this.active == active) return;
        this.active = active;
        if (active) start();
        else stop();
        // Redraws at once, so the pulse appears or vanishes without waiting for a tick.
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (shouldAnimate()) start();
    }

    @Override
    protected void onDetachedFromWindow() {
        stop();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // This callback also fires when an ancestor's visibility changes; shouldAnimate's isShown
        // check covers the ancestors.
        if (visibility == VISIBLE && shouldAnimate()) start();
        else if (visibility != VISIBLE) stop();
    }

    private boolean shouldAnimate() {
        return active && getVisibility() == VISIBLE && isShown();
    }

    private void start() {
        // The ticking check keeps a second chain of frameTick from running, which would double the
        // sweep speed.
        if (!shouldAnimate() || ticking) return;
        ticking = true;
        lastFrameMs = SystemClock.uptimeMillis();
        // Removing first leaves at most one pending frameTick in the queue.
        removeCallbacks(frameTick);
        post(frameTick);
    }

    private void stop() {
        ticking = false;
        removeCallbacks(frameTick);
        lastFrameMs = 0L;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        // Before layout the size is zero and nothing is drawn.
        if (w <= 0 || h <= 0) return;
        canvas.drawRect(0f, 0f, w, h, trackPaint);
        if (!active) return;
        // The pulse is a quarter of the bar wide; phase 0..0.5 sweeps right, 0.5..1 sweeps back.
        float pulseWidth = w / 4f;
        // Phase 0.25 gives travel 0.5 and phase 0.75 gives (1 − 0.75) × 2 = 0.5; on a 400 px bar
        // the pulse is 100 px wide and its left edge sits at 0.5 × 300 = 150.
        float travel = phase < 0.5f ? phase * 2f : (1f - phase) * 2f;
        float left = travel * (w - pulseWidth);
        canvas.drawRect(left, 0f, left + pulseWidth, h, pulsePaint);
    }
}
