package com.dalrevex.echo.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Ambient orbit behind the memory core: a thin ring with one bright point travelling around it.
 * setActive turns the orbit on; setAnimationsSuspended pauses it while the core drawer covers the
 * stage. A self-posting ticker advances phase only while active, not suspended and shown.
 */
public class EchoOrbitView extends View {
    /**
     * One full turn of the orbit point.
     */
    private static final float CYCLE_MS = 6000f;
    private static final long FRAME_MS = 33L;

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private boolean active = false;
    private boolean animationsSuspended = false;
    private boolean ticking = false;
    private long lastFrameMs = 0L;
    private float phase = 0f;

    private final int ringColor = Color.argb(90, 155, 174, 255);
    private final int pointColor = Color.rgb(101, 255, 210);

    private final Runnable frameTick = new Runnable() {
        @Override
        public void run() {
            if (!ticking) return;
            if (!shouldAnimate()) {
                stop();
                return;
            }
            long now = SystemClock.uptimeMillis();
            if (lastFrameMs <= 0L) lastFrameMs = now;
            // Clamped like EchoCoreScanView: a stalled frame advances at most about three frames.
            long delta = Math.max(0L, Math.min(96L, now - lastFrameMs));
            lastFrameMs = now;
            // A 33 ms frame adds 33 / 6000 = 0.0055 of a turn; only the fraction matters.
            phase = (phase + delta / CYCLE_MS) % 1f;
            postInvalidateOnAnimation();
            postDelayed(this, FRAME_MS);
        }
    };

    public EchoOrbitView(Context context) {
        super(context);
        init();
    }

    public EchoOrbitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EchoOrbitView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(ringColor);
        pointPaint.setColor(pointColor);
        setWillNotDraw(false);
    }

    public void setActive(boolean active) {
        if (this.active == active) return;
        this.active = active;
        if (active) start();
        else stop();
        invalidate();
    }

    public void setAnimationsSuspended(boolean suspended) {
        if (animationsSuspended == suspended) return;
        animationsSuspended = suspended;
        if (animationsSuspended) stop();
        else if (active) start();
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (active && shouldAnimate()) start();
    }

    @Override
    protected void onDetachedFromWindow() {
        stop();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == VISIBLE && active && shouldAnimate()) start();
        else if (visibility != VISIBLE) stop();
    }

    private boolean shouldAnimate() {
        return active && !animationsSuspended && getVisibility() == VISIBLE && isShown();
    }

    private void start() {
        if (!shouldAnimate() || ticking) return;
        ticking = true;
        lastFrameMs = SystemClock.uptimeMillis();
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
        if (w <= 0 || h <= 0) return;
        float stroke = dp(1.5f);
        // The ring is an ellipse inset by the point's radius, so the point never leaves the view.
        float pointRadius = Math.min(dp(4f), Math.min(w, h) / 4f);
        float rx = w / 2f - pointRadius - stroke;
        float ry = h / 2f - pointRadius - stroke;
        ringPaint.setStrokeWidth(stroke);
        canvas.drawOval(w / 2f - rx, h / 2f - ry, w / 2f + rx, h / 2f + ry, ringPaint);
        if (!active) return;
        double angle = phase * Math.PI * 2.0;
        canvas.drawCircle(w / 2f + (float) (Math.cos(angle) * rx), h / 2f + (float) (Math.sin(angle) * ry), pointRadius, pointPaint);
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }
}
