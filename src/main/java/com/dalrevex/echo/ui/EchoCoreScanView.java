/*
 * Draws an animated scan display: a hexagonal reactor with a progress arc in the center, seven
 * orbiting nodes linked to it by lines, and background rays, lanes, a grid and footer text.
 * Callers push state through setCoreStates, setPressureMode, setScanState and
 * setAnimationsSuspended. These update fields and start or stop frameTick, a self-reposting
 * Runnable that advances phase and requests redraws. onDraw reads the shared fields (powered,
 * running, paused, progress, activeStage, phase and the palette colors). The helpers share three
 * Paint objects, one oval and two Paths, so each helper overwrites the paint and path state it
 * uses before drawing.
 */
package com.dalrevex.echo.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.util.Locale;

public class EchoCoreScanView extends View {
    /**
     * Indices into powered, and the keys used by nodePoint, colorForCore, codeFor and
     * isActiveCore. Index 0 is also the fallback branch in those lookups.
     */
    private static final int CORE_INDEX = 0;
    private static final int CORE_TEXT = 1;
    private static final int CORE_VISION = 2;
    private static final int CORE_OBJECTS = 3;
    private static final int CORE_SIMILAR = 4;
    private static final int CORE_CATEGORY = 5;
    private static final int CORE_YOU = 6;

    /**
     * Milliseconds per whole unit of phase: phase grows by delta divided by one of these. It
     * reaches 1.0 after 4.4 s of frames while running, and after 5.2 s while paused. Frames are
     * reposted every 33 ms, about 30 per second.
     */
    private static final float CYCLE_MS_RUNNING = 4400f;
    private static final float CYCLE_MS_PAUSED = 5200f;
    private static final long FRAME_MS = 33L;

    /**
     * The only values setPressureMode keeps after trimming and lowercasing; any other input falls
     * back to balanced.
     */
    private static final String MODE_BALANCED = "balanced";
    private static final String MODE_APEX = "apex";
    private static final String MODE_TURBO = "turbo";
    private static final String MODE_QUIET = "quiet";

    /**
     * Shared by every draw helper, so color, width, style and shader must be set right before each
     * draw call, and shaders are set back to null afterwards.
     */
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused scratch geometry: path is overwritten by makeHexPath, drawHex and drawDiamond, so any
     * caller must rebuild it immediately before drawing it.
     */
    private final RectF oval = new RectF();
    private final Path path = new Path();
    private final Path shardPath = new Path();

    /**
     * Power flag per core, in CORE_* order; by default index, text, vision and you are on.
     */
    private final boolean[] powered = new boolean[] {true, true, true, false, false, false, true};

    private boolean running = false;
    private boolean paused = false;
    private boolean animationsSuspended = false;
    /**
     * True while frameTick is posted; start() checks it so repeated starts never queue a second
     * tick loop.
     */
    private boolean ticking = false;
    private int progress = 0;
    private long lastFrameMs = 0L;
    /**
     * Animation clock in cycle units; draw code multiplies it into degrees or fractions.
     */
    private float phase = 0f;
    private String activeStage = "Core";
    private String pressureMode = MODE_BALANCED;

    private int primary = Color.rgb(101, 255, 210);
    private int secondary = Color.rgb(155, 174, 255);
    private int tertiary = Color.rgb(255, 203, 125);
    private int danger = Color.rgb(255, 122, 200);
    private int dark = Color.rgb(5, 8, 18);

    /**
     * Runs on the view's message queue, advancing phase by elapsed uptime and reposting itself
     * every FRAME_MS until stop() clears ticking or shouldAnimate() fails.
     */
    private final Runnable frameTick = new Runnable() {
        @Override
        public void run() {
            // Guards against a run that was already dispatched when stop() cleared the flag.
            if (!ticking) return;
            if (!shouldAnimate()) {
                stop();
                return;
            }

            long now = SystemClock.uptimeMillis();
            // A zero timestamp means the loop just (re)started, so the first frame adds no time.
            if (lastFrameMs <= 0L) lastFrameMs = now;
            // Clamps the step to 0..96 ms so a stalled thread doesn't jump the animation; after a
            // 500 ms gap while running, phase advances only 96/4400 ≈ 0.022.
            long delta = Math.max(0L, Math.min(96L, now - lastFrameMs));
            lastFrameMs = now;
            phase += delta / (paused ? CYCLE_MS_PAUSED : CYCLE_MS_RUNNING);
            // Keeps phase small so float precision stays fine enough for per-frame increments of
            // about 0.0075.
            if (phase > 20000f) phase = phase % 1f;
            // Schedules a redraw on the next display frame, then re-queues this tick 33 ms later.
            postInvalidateOnAnimation();
            postDelayed(this, FRAME_MS);
        }
    };

    public EchoCoreScanView(Context context) {
        super(context);
        init();
    }

    public EchoCoreScanView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EchoCoreScanView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * setWillNotDraw(false) makes sure onDraw is called, and applyPalette sets colors for the
     * current (initially balanced) mode.
     */
    private void init() {
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
        setWillNotDraw(false);
        applyPalette();
    }

    /**
     * Updates all seven power flags at once and only repaints; the tick loop is left as it is.
     */
    public void setCoreStates(boolean index,
                              boolean text,
                              boolean vision,
                              boolean objects,
                              boolean similar,
                              boolean category,
                              boolean you) {
        powered[CORE_INDEX] = index;
        powered[CORE_TEXT] = text;
        powered[CORE_VISION] = vision;
        powered[CORE_OBJECTS] = objects;
        powered[CORE_SIMILAR] = similar;
        powered[CORE_CATEGORY] = category;
        powered[CORE_YOU] = you;
        invalidate();
    }

    /**
     * Normalizes input, e.g. " TURBO " becomes "turbo", while null or "fast" become "balanced".
     * Returns early when unchanged to skip a palette rebuild and repaint.
     */
    public void setPressureMode(String mode) {
        String clean = mode == null ? MODE_BALANCED : mode.trim().toLowerCase(Locale.US);
        if (!MODE_APEX.equals(clean) && !MODE_TURBO.equals(clean) && !MODE_QUIET.equals(clean)) {
            clean = MODE_BALANCED;
        }
        if (clean.equals(pressureMode)) return;
        pressureMode = clean;
        applyPalette();
        invalidate();
    }

    /**
     * Suspending stops the loop at once; resuming restarts it only if a scan is running or paused,
     * and start() still rechecks visibility.
     */
    public void setAnimationsSuspended(boolean suspended) {
        if (animationsSuspended == suspended) return;
        animationsSuspended = suspended;
        if (animationsSuspended) stop();
        else if (running || paused) start();
        invalidate();
    }

    /**
     * Clamps progress (130 becomes 100, -5 becomes 0) and keeps the previous stage when the new
     * one is null or blank. When both flags are false, stop() also resets phase to 0.
     */
    public void setScanState(boolean running, boolean paused, int progress, String activeStage) {
        this.running = running;
        this.paused = paused;
        this.progress = Math.max(0, Math.min(100, progress));
        if (activeStage != null && !activeStage.trim().isEmpty()) this.activeStage = activeStage.trim();
        if (running || paused) {
            if (shouldAnimate()) start();
            else stop();
        } else {
            stop();
        }
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts the loop that onDetachedFromWindow stopped, if a scan is still in progress.
        if ((running || paused) && shouldAnimate()) start();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removes the pending tick before detaching so no callback stays queued on this view.
        stop();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Also fires when an ancestor's visibility changes; shouldAnimate then checks isShown so
        // the loop only resumes when the whole chain is visible.
        if (visibility == VISIBLE && (running || paused) && shouldAnimate()) start();
        else if (visibility != VISIBLE) stop();
    }

    /**
     * isShown() also requires every ancestor to be visible and the view attached, which
     * getVisibility() alone doesn't check.
     */
    private boolean shouldAnimate() {
        return !animationsSuspended
                && getVisibility() == VISIBLE
                && isShown();
    }

    /**
     * Sets lastFrameMs to now so the first tick's delta covers only the posting delay.
     */
    private void start() {
        if (!shouldAnimate() || ticking) return;
        ticking = true;
        lastFrameMs = SystemClock.uptimeMillis();
        removeCallbacks(frameTick);
        post(frameTick);
    }

    /**
     * phase survives a stop while a scan is running or paused, so resuming continues from the same
     * pose; an idle view resets to 0.
     */
    private void stop() {
        ticking = false;
        removeCallbacks(frameTick);
        lastFrameMs = 0L;
        if (!running && !paused) phase = 0f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        if (w <= 0f || h <= 0f) return;

        // The layout switches below 130 dp on the shorter side. At density 1, a 400×300 px view
        // has base 300 and is not compact: orbitR 111, coreR 57, nodeR max(19, 17.4) = 19.
        boolean compact = Math.min(w, h) < dp(130f);
        float cx = w / 2f;
        float cy = h / 2f;
        float base = Math.min(w, h);
        float orbitR = base * (compact ? 0.30f : 0.37f);
        float coreR = base * (compact ? 0.205f : 0.190f);
        float nodeR = Math.max(compact ? dp(8f) : dp(19f), base * (compact ? 0.054f : 0.058f));

        // Drawn back to front: atmosphere and grid behind, links under the reactor, and nodes last
        // so they cover link ends. Footer text is skipped in compact mode.
        drawPressureAtmosphere(canvas, cx, cy, w, h, base, compact);
        drawDimensionalGrid(canvas, cx, cy, base, compact);
        drawEnergyLanes(canvas, cx, cy, orbitR, compact);
        drawDataLinks(canvas, cx, cy, orbitR, nodeR, compact);
        drawCoreReactor(canvas, cx, cy, coreR, compact);
        drawCoreNodes(canvas, cx, cy, orbitR, nodeR, compact);
        if (!compact) drawFooterTelemetry(canvas, cx, cy, coreR);
    }

    private void drawPressureAtmosphere(Canvas canvas, float cx, float cy, float w, float h, float base, boolean compact) {
        fillPaint.setStyle(Paint.Style.FILL);
        // The glow is brighter while running. In compact mode the gradient ends at 0.52·base, so
        // the outer band of the 0.72·base circle is clamped transparent.
        fillPaint.setShader(new RadialGradient(
                cx,
                cy,
                base * (compact ? 0.52f : 0.72f),
                new int[] {
                        withAlpha(primary, running ? 94 : 44),
                        withAlpha(secondary, running ? 58 : 28),
                        withAlpha(dark, compact ? 45 : 90),
                        Color.TRANSPARENT
                },
                new float[] {0f, 0.38f, 0.72f, 1f},
                Shader.TileMode.CLAMP
        ));
        canvas.drawCircle(cx, cy, base * 0.72f, fillPaint);
        fillPaint.setShader(null);

        int rayCount = compact ? 10 : 18;
        strokePaint.setStrokeWidth(dp(compact ? 0.8f : 1.1f));
        for (int i = 0; i < rayCount; i++) {
            float t = i / (float) rayCount;
            // Rays turn 26° per phase unit, and only while running and not paused.
            float angle = t * 360f + (running && !paused ? phase * 26f : 0f);
            double rad = Math.toRadians(angle);
            float inner = base * (compact ? 0.16f : 0.18f);
            float outer = base * (compact ? 0.42f : 0.58f);
            float x1 = cx + (float) Math.cos(rad) * inner;
            // y is scaled by 0.72 so the rays fan out in an ellipse rather than a circle.
            float y1 = cy + (float) Math.sin(rad) * inner * 0.72f;
            float x2 = cx + (float) Math.cos(rad) * outer;
            float y2 = cy + (float) Math.sin(rad) * outer * 0.72f;
            int color = i % 3 == 0 ? primary : (i % 3 == 1 ? secondary : tertiary);
            strokePaint.setColor(withAlpha(color, running ? 38 : 18));
            canvas.drawLine(x1, y1, x2, y2, strokePaint);
        }

        if (!compact) {
            fillPaint.setStyle(Paint.Style.FILL);
            for (int i = 0; i < 24; i++) {
                // Multiples of 0.618 taken mod 1 spread the 24 specks across the width. Even ones
                // drift right and odd ones left; Java's % can return a negative value, hence the
                // +w wrap into [0, w).
                float seed = ((i * 0.618f) % 1f);
                float x = (seed * w + phase * w * (i % 2 == 0 ? 0.05f : -0.035f)) % w;
                if (x < 0f) x += w;
                // Vertical position depends only on the index, so specks slide horizontally and
                // never move up or down.
                float y = (float) ((Math.sin(i * 8.31f) * 0.5 + 0.5) * h);
                int color = i % 3 == 0 ? primary : (i % 3 == 1 ? secondary : tertiary);
                fillPaint.setColor(withAlpha(color, running ? 54 : 22));
                canvas.drawRect(x, y, x + dp(1.2f), y + dp(1.2f), fillPaint);
            }
        }
    }

    private void drawDimensionalGrid(Canvas canvas, float cx, float cy, float base, boolean compact) {
        if (compact) return;
        strokePaint.setStrokeWidth(dp(0.7f));
        strokePaint.setColor(withAlpha(Color.WHITE, running ? 22 : 12));
        float left = cx - base * 0.58f;
        float right = cx + base * 0.58f;
        float top = cy - base * 0.44f;
        float bottom = cy + base * 0.44f;
        float skew = dp(26f);
        // Eight evenly spaced slanted lines, each leaning by skew (26 dp) from bottom to top.
        for (int i = 0; i <= 7; i++) {
            float t = i / 7f;
            float x = left + (right - left) * t;
            canvas.drawLine(x - skew, bottom, x + skew, top, strokePaint);
        }
        // Six horizontal lines, each rising by 0.45·skew from left to right.
        for (int i = 0; i <= 5; i++) {
            float t = i / 5f;
            float y = top + (bottom - top) * t;
            canvas.drawLine(left, y, right, y - skew * 0.45f, strokePaint);
        }
    }

    private void drawEnergyLanes(Canvas canvas, float cx, float cy, float orbitR, boolean compact) {
        // tilt squashes each orbit's vertical radius into an ellipse.
        float tilt = compact ? 0.68f : 0.70f;
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        // Three lanes at 0.72, 1.0 and 1.28 of orbitR pulse at different speeds. A negative speed
        // gives a negative remainder, which still yields a valid pulse because sine is periodic.
        drawLane(canvas, cx, cy, orbitR * 0.72f, tilt, primary, 0.90f, compact);
        drawLane(canvas, cx, cy, orbitR * 1.00f, tilt, secondary, -1.25f, compact);
        drawLane(canvas, cx, cy, orbitR * 1.28f, tilt, tertiary, 0.56f, compact);

        // A gradient arc beyond the outer lane, shown only while running and not paused. It starts
        // at phase·360 − 110°, so it makes one full turn per phase unit.
        if (running && !paused) {
            float r = orbitR * 1.48f;
            oval.set(cx - r, cy - r * tilt, cx + r, cy + r * tilt);
            strokePaint.setStrokeWidth(dp(compact ? 2.2f : 3.8f));
            strokePaint.setShader(new SweepGradient(cx, cy,
                    new int[] {Color.TRANSPARENT, primary, secondary, Color.TRANSPARENT},
                    null));
            canvas.drawArc(oval, phase * 360f - 110f, compact ? 42f : 62f, false, strokePaint);
            strokePaint.setShader(null);
        }
    }

    private void drawLane(Canvas canvas, float cx, float cy, float radius, float tilt, int color, float speed, boolean compact) {
        // The pulse maps alpha into 0.56..0.86. While running at peak pulse, the ring alpha is
        // 150·0.86 = 129.
        float p = pulse((phase * speed) % 1f, 0.10f);
        float alpha = 0.56f + 0.30f * p;
        strokePaint.setColor(withAlpha(color, (int) ((running ? 150 : 70) * alpha)));
        strokePaint.setStrokeWidth(dp(compact ? 1.1f : 1.45f));
        oval.set(cx - radius, cy - radius * tilt, cx + radius, cy + radius * tilt);
        canvas.drawOval(oval, strokePaint);
        if (!compact) {
            strokePaint.setColor(withAlpha(color, (int) ((running ? 90 : 34) * alpha)));
            strokePaint.setStrokeWidth(dp(0.8f));
            float skew = radius * 0.20f;
            // Adds an S-shaped curve across each lane, in non-compact mode only.
            path.reset();
            path.moveTo(cx - radius * 0.90f, cy - skew * 0.20f);
            path.cubicTo(cx - radius * 0.45f, cy - radius * 0.52f,
                    cx + radius * 0.40f, cy + radius * 0.50f,
                    cx + radius * 0.90f, cy + skew * 0.15f);
            canvas.drawPath(path, strokePaint);
        }
    }

    private void drawDataLinks(Canvas canvas, float cx, float cy, float orbitR, float nodeR, boolean compact) {
        strokePaint.setStrokeWidth(dp(compact ? 0.9f : 1.15f));
        for (int i = 0; i < powered.length; i++) {
            Point p = nodePoint(cx, cy, orbitR, i);
            boolean on = powered[i];
            // A link is bright (190) when its core matches the active stage, dim (74) when
            // powered, and slate gray when off.
            boolean active = isActiveCore(i);
            int color = colorForCore(i);
            strokePaint.setColor(on
                    ? withAlpha(color, active ? 190 : 74)
                    : withAlpha(Color.rgb(83, 96, 120), 46));
            canvas.drawLine(cx, cy, p.x, p.y, strokePaint);

            if (running && on && !paused) {
                // travel is the fraction of the way from the center to the node, 0..1. Per-index
                // offsets keep blips on different links out of step.
                float travel = active ? pulse(phase * 0.62f, i * 0.061f) : pulse(phase * 0.34f, i * 0.137f);
                // Active links always show a blip. Inactive ones show it only while travel is
                // under 0.28, so it flickers near the center.
                if (active || travel < 0.28f) {
                    float size = active ? (compact ? dp(5f) : dp(7f)) : (compact ? dp(3f) : dp(4f));
                    float px = cx + (p.x - cx) * travel;
                    float py = cy + (p.y - cy) * travel;
                    drawDiamond(canvas, px, py, size, color, active ? 230 : 150, true);
                }
            }
        }
    }

    private void drawCoreReactor(Canvas canvas, float cx, float cy, float coreR, boolean compact) {
        // Reactor rotation in degrees; it is frozen at 0 unless running and not paused.
        float spin = running && !paused ? phase * 360f : 0f;
        // Three concentric hexes turn at 0.08, −0.12 and 0.16 of the spin, so layers move against
        // each other.
        drawHex(canvas, cx, cy, coreR * 1.86f, spin * 0.08f, primary, running ? 42 : 20, true);
        drawHex(canvas, cx, cy, coreR * 1.58f, 30f - spin * 0.12f, secondary, running ? 62 : 28, false);
        drawHex(canvas, cx, cy, coreR * 1.33f, spin * 0.16f, tertiary, running ? 76 : 34, false);

        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setShader(new RadialGradient(cx, cy, coreR * 1.22f,
                new int[] {
                        withAlpha(Color.WHITE, 242),
                        withAlpha(primary, 218),
                        withAlpha(secondary, 146),
                        withAlpha(Color.rgb(8, 12, 28), 255)
                },
                new float[] {0f, 0.22f, 0.58f, 1f},
                Shader.TileMode.CLAMP));
        // Builds the core hexagon into path, then uses it for both the gradient fill and the
        // outline below.
        makeHexPath(path, cx, cy, coreR, 30f + spin * 0.10f);
        canvas.drawPath(path, fillPaint);
        fillPaint.setShader(null);

        strokePaint.setStrokeWidth(dp(compact ? 2.0f : 2.8f));
        strokePaint.setColor(withAlpha(primary, running ? 245 : 172));
        canvas.drawPath(path, strokePaint);

        // Six shards, with even ones turning one way and odd ones the other.
        for (int i = 0; i < 6; i++) {
            float angle = i * 60f + 30f + spin * (i % 2 == 0 ? 0.34f : -0.24f);
            drawShard(canvas, cx, cy, coreR * 0.25f, coreR * 0.96f, angle, i % 2 == 0 ? primary : secondary, running ? 94 : 48);
        }

        float ringR = coreR * 1.18f;
        oval.set(cx - ringR, cy - ringR, cx + ringR, cy + ringR);
        strokePaint.setStrokeWidth(dp(compact ? 2.2f : 3.5f));
        strokePaint.setColor(withAlpha(paused ? tertiary : primary, !running && !paused ? 95 : 230));
        // The progress arc starts at 12 o'clock and sweeps 3.6° per percent, so 50 gives 180°
        // clockwise. It is tertiary when paused and faint (alpha 95) when idle.
        canvas.drawArc(oval, -90f, progress * 3.6f, false, strokePaint);
        if (running && !paused) {
            strokePaint.setColor(withAlpha(secondary, 215));
            // A moving secondary segment shows activity on top of the progress arc.
            canvas.drawArc(oval, -90f + phase * 360f, compact ? 32f : 46f, false, strokePaint);
        }

        textPaint.setFakeBoldText(true);
        textPaint.setColor(withAlpha(dark, 238));
        textPaint.setTextSize(compact ? dp(8.4f) : dp(13.2f));
        // Labels use the dark color so they read against the white-hot center of the core fill.
        canvas.drawText("ECHO", cx, cy - (compact ? dp(1.0f) : dp(3.0f)), textPaint);
        textPaint.setTextSize(compact ? dp(6.2f) : dp(9.1f));
        textPaint.setColor(withAlpha(dark, 210));
        canvas.drawText("CORE", cx, cy + (compact ? dp(8f) : dp(11f)), textPaint);
    }

    private void drawCoreNodes(Canvas canvas, float cx, float cy, float orbitR, float nodeR, boolean compact) {
        for (int i = 0; i < powered.length; i++) {
            Point p = nodePoint(cx, cy, orbitR, i);
            boolean on = powered[i];
            boolean active = isActiveCore(i);
            int color = colorForCore(i);
            // Even nodes turn one way and odd nodes the other, at slightly different rates.
            float spin = running && !paused ? phase * (i % 2 == 0 ? 74f : -64f) : 0f;

            // A powered node gets a filled glow hex plus an outlined hex, both larger when active.
            // An unpowered node gets a gray hex with crossed lines.
            if (on) {
                drawHex(canvas, p.x, p.y, nodeR * (active ? 2.05f : 1.62f), 30f + spin, color, active ? 70 : (running ? 34 : 16), true);
                drawHex(canvas, p.x, p.y, nodeR * (active ? 1.52f : 1.20f), -spin * 0.32f, color, active ? 116 : 60, false);
            } else {
                drawHex(canvas, p.x, p.y, nodeR * 1.48f, 30f, Color.rgb(85, 98, 121), 32, true);
                drawBrokenPowerOffNode(canvas, p.x, p.y, nodeR, compact);
            }

            // Rebuilt here because the drawHex calls above overwrote path.
            makeHexPath(path, p.x, p.y, nodeR * (active ? 1.04f : 0.92f), 30f + spin * 0.22f);
            fillPaint.setStyle(Paint.Style.FILL);
            if (on) {
                fillPaint.setShader(new RadialGradient(p.x, p.y, nodeR * 1.55f,
                        new int[] {withAlpha(Color.WHITE, active ? 245 : 198), withAlpha(color, active ? 226 : 158), withAlpha(Color.rgb(8, 13, 27), 252)},
                        new float[] {0f, 0.38f, 1f}, Shader.TileMode.CLAMP));
            } else {
                fillPaint.setShader(new RadialGradient(p.x, p.y, nodeR * 1.40f,
                        new int[] {withAlpha(Color.rgb(103, 115, 139), 116), withAlpha(Color.rgb(24, 32, 50), 154), withAlpha(Color.rgb(6, 9, 18), 238)},
                        new float[] {0f, 0.44f, 1f}, Shader.TileMode.CLAMP));
            }
            canvas.drawPath(path, fillPaint);
            fillPaint.setShader(null);

            strokePaint.setStrokeWidth(dp(active ? (compact ? 1.8f : 2.4f) : (compact ? 1.1f : 1.5f)));
            strokePaint.setColor(on ? withAlpha(color, active ? 255 : 150) : withAlpha(Color.rgb(97, 111, 137), 92));
            canvas.drawPath(path, strokePaint);

            if (!compact) drawNodeCode(canvas, p.x, p.y, nodeR, i, on, active);
        }
    }

    private void drawNodeCode(Canvas canvas, float x, float y, float nodeR, int index, boolean on, boolean active) {
        textPaint.setFakeBoldText(true);
        textPaint.setColor(on ? withAlpha(Color.WHITE, active ? 255 : 222) : withAlpha(Color.rgb(132, 145, 168), 136));
        textPaint.setTextSize(dp(8.4f));
        // Places the three-letter code roughly centered in the node, with a status word below the
        // node at ACTIVE, POWER or OFF.
        canvas.drawText(codeFor(index), x, y + dp(3f), textPaint);
        textPaint.setTextSize(dp(7.6f));
        textPaint.setColor(on ? withAlpha(colorForCore(index), active ? 244 : 170) : withAlpha(Color.rgb(90, 103, 126), 132));
        canvas.drawText(on ? (active ? "ACTIVE" : "POWER") : "OFF", x, y + nodeR + dp(15f), textPaint);
    }

    private void drawFooterTelemetry(Canvas canvas, float cx, float cy, float coreR) {
        // The stage text is chosen in order: "Paused" first, then the active stage while running,
        // otherwise "Ready".
        String stage = paused ? "Paused" : (running ? activeStage : "Ready");
        String mode = modeLabel();
        float y = cy + coreR + dp(47f);
        textPaint.setColor(withAlpha(Color.rgb(246, 249, 255), 222));
        textPaint.setTextSize(dp(10.4f));
        canvas.drawText("ECHO CORE", cx, y, textPaint);
        textPaint.setColor(withAlpha(primary, 206));
        textPaint.setTextSize(dp(8.4f));
        // Produces text such as "TURBO • OCR TEXT • 42%".
        canvas.drawText(mode.toUpperCase(Locale.US) + " • " + stage.toUpperCase(Locale.US) + " • " + progress + "%", cx, y + dp(14f), textPaint);
    }

    private void drawBrokenPowerOffNode(Canvas canvas, float x, float y, float r, boolean compact) {
        strokePaint.setStrokeWidth(dp(compact ? 0.9f : 1.2f));
        strokePaint.setColor(withAlpha(Color.rgb(95, 109, 134), 110));
        // Two crossing strokes sized to the node radius mark an unpowered node.
        float s = r * 0.48f;
        canvas.drawLine(x - s, y - s * 0.55f, x + s, y + s * 0.55f, strokePaint);
        canvas.drawLine(x + s * 0.25f, y - s * 0.68f, x - s * 0.35f, y + s * 0.60f, strokePaint);
    }

    private void drawHex(Canvas canvas, float cx, float cy, float r, float rotation, int color, int alpha, boolean fill) {
        makeHexPath(path, cx, cy, r, rotation);
        if (fill) {
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(withAlpha(color, alpha));
            canvas.drawPath(path, fillPaint);
        } else {
            strokePaint.setStyle(Paint.Style.STROKE);
            // Stroke width grows with size but is never below 0.9 dp; with r = 100 px it is 5.5
            // px.
            strokePaint.setStrokeWidth(Math.max(dp(0.9f), r * 0.055f));
            strokePaint.setColor(withAlpha(color, alpha));
            canvas.drawPath(path, strokePaint);
        }
    }

    private void drawShard(Canvas canvas, float cx, float cy, float inner, float outer, float angle, int color, int alpha) {
        // A thin triangle: tip at the inner radius on angle, base at the outer radius spanning
        // ±9°. The gradient runs from the tip to one base corner, with the white highlight alpha
        // capped at 140.
        double a = Math.toRadians(angle);
        double left = Math.toRadians(angle - 9f);
        double right = Math.toRadians(angle + 9f);
        float x0 = cx + (float) Math.cos(a) * inner;
        float y0 = cy + (float) Math.sin(a) * inner;
        float x1 = cx + (float) Math.cos(left) * outer;
        float y1 = cy + (float) Math.sin(left) * outer;
        float x2 = cx + (float) Math.cos(right) * outer;
        float y2 = cy + (float) Math.sin(right) * outer;
        shardPath.reset();
        shardPath.moveTo(x0, y0);
        shardPath.lineTo(x1, y1);
        shardPath.lineTo(x2, y2);
        shardPath.close();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setShader(new LinearGradient(x0, y0, x2, y2,
                new int[] {withAlpha(Color.WHITE, Math.min(140, alpha + 30)), withAlpha(color, alpha), Color.TRANSPARENT},
                new float[] {0f, 0.52f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawPath(shardPath, fillPaint);
        fillPaint.setShader(null);
    }

    /**
     * A square rotated 45° with half-diagonal r, either filled or stroked at 1 dp.
     */
    private void drawDiamond(Canvas canvas, float cx, float cy, float r, int color, int alpha, boolean fill) {
        path.reset();
        path.moveTo(cx, cy - r);
        path.lineTo(cx + r, cy);
        path.lineTo(cx, cy + r);
        path.lineTo(cx - r, cy);
        path.close();
        if (fill) {
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(withAlpha(color, alpha));
            canvas.drawPath(path, fillPaint);
        } else {
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setColor(withAlpha(color, alpha));
            strokePaint.setStrokeWidth(dp(1.0f));
            canvas.drawPath(path, strokePaint);
        }
    }

    /**
     * Places vertices every 60° from rotationDegrees. Screen y points down, so a rotation of 30
     * puts vertices at 90° and 270°, the bottom and top.
     */
    private void makeHexPath(Path out, float cx, float cy, float r, float rotationDegrees) {
        out.reset();
        for (int i = 0; i < 6; i++) {
            double a = Math.toRadians(rotationDegrees + (i * 60));
            float x = cx + (float) Math.cos(a) * r;
            float y = cy + (float) Math.sin(a) * r;
            if (i == 0) out.moveTo(x, y);
            else out.lineTo(x, y);
        }
        out.close();
    }

    private Point nodePoint(float cx, float cy, float orbitR, int index) {
        // Fixed screen-space angles per core; 270° is straight up. Index and you are pulled in to
        // about 0.72 of the orbit. Running nodes drift +11° or −10° per phase unit by parity.
        float[] angles = new float[] {270f, 218f, 322f, 158f, 38f, 91f, 19f};
        float radiusMul = index == CORE_YOU ? 0.72f : (index == CORE_INDEX ? 0.73f : 1f);
        float drift = running && !paused ? phase * (index % 2 == 0 ? 11f : -10f) : 0f;
        // The index is clamped so out-of-range values reuse the first or last angle. y is scaled
        // by 0.70 to sit roughly on the tilted lanes.
        double a = Math.toRadians(angles[Math.max(0, Math.min(index, angles.length - 1))] + drift);
        float r = orbitR * radiusMul;
        return new Point(cx + (float) Math.cos(a) * r, cy + (float) Math.sin(a) * r * 0.70f);
    }

    /**
     * Matches lowercase substrings of activeStage, so several cores can be active at once: "Saving
     * categories" activates both the index core ("saving") and the category core ("cat"). The
     * default "Core" stage activates the index node. It always returns false while idle.
     */
    private boolean isActiveCore(int index) {
        String stage = activeStage == null ? "" : activeStage.toLowerCase(Locale.US);
        if (!running && !paused) return false;
        if (index == CORE_TEXT) return stage.contains("text") || stage.contains("ocr");
        if (index == CORE_VISION) return stage.contains("vision") || stage.contains("label");
        if (index == CORE_OBJECTS) return stage.contains("object");
        if (index == CORE_SIMILAR) return stage.contains("similar") || stage.contains("embed");
        if (index == CORE_CATEGORY) return stage.contains("category") || stage.contains("class") || stage.contains("cat");
        if (index == CORE_YOU) return stage.contains("you") || stage.contains("train") || stage.contains("profile");
        return stage.contains("index") || stage.contains("saving") || stage.contains("save") || stage.contains("lane") || stage.contains("core") || stage.contains("build");
    }

    /**
     * Similar is primary mixed 42% toward secondary. In balanced mode, (101,255,210) and
     * (155,174,255) give (123,220,228) after truncation.
     */
    private int colorForCore(int index) {
        if (index == CORE_TEXT) return primary;
        if (index == CORE_VISION) return secondary;
        if (index == CORE_OBJECTS) return tertiary;
        if (index == CORE_SIMILAR) return mix(primary, secondary, 0.42f);
        if (index == CORE_CATEGORY) return danger;
        if (index == CORE_YOU) return mix(primary, Color.rgb(160, 255, 128), 0.50f);
        return primary;
    }

    private String codeFor(int index) {
        if (index == CORE_TEXT) return "TXT";
        if (index == CORE_VISION) return "VIS";
        if (index == CORE_OBJECTS) return "OBJ";
        if (index == CORE_SIMILAR) return "SIM";
        if (index == CORE_CATEGORY) return "CAT";
        if (index == CORE_YOU) return "YOU";
        return "IDX";
    }

    /**
     * The balanced mode's label is "Balance".
     */
    private String modeLabel() {
        if (MODE_APEX.equals(pressureMode)) return "Apex";
        if (MODE_TURBO.equals(pressureMode)) return "Turbo";
        if (MODE_QUIET.equals(pressureMode)) return "Quiet";
        return "Balance";
    }

    /**
     * Rebuilds the four accent colors for the current mode; dark is left unchanged. The balanced
     * branch repeats the field initializers.
     */
    private void applyPalette() {
        if (MODE_APEX.equals(pressureMode)) {
            primary = Color.rgb(255, 84, 220);
            secondary = Color.rgb(93, 235, 255);
            tertiary = Color.rgb(255, 222, 96);
            danger = Color.rgb(255, 120, 148);
        } else if (MODE_TURBO.equals(pressureMode)) {
            primary = Color.rgb(255, 120, 64);
            secondary = Color.rgb(83, 238, 255);
            tertiary = Color.rgb(255, 196, 78);
            danger = Color.rgb(255, 93, 146);
        } else if (MODE_QUIET.equals(pressureMode)) {
            primary = Color.rgb(116, 184, 255);
            secondary = Color.rgb(132, 255, 206);
            tertiary = Color.rgb(172, 186, 255);
            danger = Color.rgb(150, 166, 208);
        } else {
            primary = Color.rgb(101, 255, 210);
            secondary = Color.rgb(155, 174, 255);
            tertiary = Color.rgb(255, 203, 125);
            danger = Color.rgb(255, 122, 200);
        }
    }

    /**
     * Linear interpolation per channel with t clamped to 0..1. Results are truncated toward zero,
     * and the output is always opaque.
     */
    private int mix(int from, int to, float t) {
        float clamped = Math.max(0f, Math.min(1f, t));
        int r = (int) (Color.red(from) + (Color.red(to) - Color.red(from)) * clamped);
        int g = (int) (Color.green(from) + (Color.green(to) - Color.green(from)) * clamped);
        int b = (int) (Color.blue(from) + (Color.blue(to) - Color.blue(from)) * clamped);
        return Color.rgb(r, g, b);
    }

    @SuppressWarnings("unused")
    private float phaseForNode(int index) {
        return (phase + index * 0.137f) % 1f;
    }

    /**
     * Maps any t+offset onto a sine wave in 0..1: t = 0 gives 0.5, and t = 0.25 gives 1.0.
     */
    private float pulse(float t, float offset) {
        return (float) (0.5 + 0.5 * Math.sin((((t + offset) % 1f) * Math.PI * 2.0)));
    }

    /**
     * Converts dp to pixels with the display density; at density 2.0, dp(8) is 16 px.
     */
    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    /**
     * Replaces the color's alpha with one clamped to 0..255, so 300 becomes 255 and −4 becomes 0.
     */
    private int withAlpha(int color, int alpha) {
        return Color.argb(Math.max(0, Math.min(255, alpha)), Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Immutable x/y pair returned by nodePoint; a new one is made for each node on every draw.
     */
    private static final class Point {
        final float x;
        final float y;

        Point(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }
}
