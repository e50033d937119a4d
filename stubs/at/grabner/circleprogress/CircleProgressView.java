/*
 * Small replacement for the CircleProgressView library (not served by the registries here),
 * written from this app's calls alone: only the members MainActivity uses.
 */
package at.grabner.circleprogress;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/** A ring whose arc shows a value from 0 to 100, with a percent or a text in its middle. */
public class CircleProgressView extends View {

    public interface OnProgressChangedListener {
        void onProgressChanged(float value);
    }

    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF();

    private float value;
    private String text = "";
    private TextMode textMode = TextMode.PERCENT;
    private boolean unitVisible;
    private ValueAnimator animator;
    private OnProgressChangedListener progressListener;
    private AnimationStateChangedListener animationStateListener;

    /**
     * The attrs from a layout are only passed on to View, so stroke widths, colours and text size
     * are fixed here, whereas the library reads its own styled attributes from attrs.
     */
    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setStrokeWidth(12 * density);
        rimPaint.setColor(Color.LTGRAY);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeWidth(12 * density);
        barPaint.setStrokeCap(Paint.Cap.ROUND);
        barPaint.setColor(Color.DKGRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(36 * density);
        textPaint.setColor(Color.GRAY);
    }

    /** The bar is drawn in the first colour given. */
    public void setBarColor(int... colors) {
        if (colors.length > 0) {
            barPaint.setColor(colors[0]);
            textPaint.setColor(colors[0]);
            invalidate();
        }
    }

    public void setOnProgressChangedListener(OnProgressChangedListener listener) {
        progressListener = listener;
    }

    public void setOnAnimationStateChangedListener(AnimationStateChangedListener listener) {
        animationStateListener = listener;
    }

    /** This ring never spins, so there is no spinning text to show. */
    public void setShowTextWhileSpinning(boolean showTextWhileSpinning) {
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    public void setTextMode(TextMode textMode) {
        this.textMode = textMode;
        invalidate();
    }

    public void setUnitVisible(boolean unitVisible) {
        this.unitVisible = unitVisible;
        invalidate();
    }

    public float getValue() {
        return value;
    }

    /** Sets the value at once, stopping an animation that runs. */
    public void setValue(float value) {
        if (animator != null) {
            animator.cancel();
        }
        applyValue(value);
    }

    /** Animates from the shown value to the new one, telling the state listener. */
    public void setValueAnimated(float value) {
        if (animator != null) {
            animator.cancel();
        }
        // This stub only ever reports ANIMATING and then IDLE to the state listener, whereas the
        // library can also spin and then report spinning states.
        animator = ValueAnimator.ofFloat(this.value, value);
        animator.setDuration(900);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                applyValue((Float) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animator = null;
                setAnimationState(AnimationState.IDLE);
            }
        });
        setAnimationState(AnimationState.ANIMATING);
        animator.start();
    }

    private void applyValue(float newValue) {
        value = Math.max(0, Math.min(100, newValue));
        if (progressListener != null) {
            progressListener.onProgressChanged(value);
        }
        invalidate();
    }

    private void setAnimationState(AnimationState state) {
        if (animationStateListener != null) {
            animationStateListener.onAnimationStateChanged(state);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = rimPaint.getStrokeWidth();
        ring.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(ring, 0, 360, false, rimPaint);
        canvas.drawArc(ring, -90, value * 3.6f, false, barPaint);

        String shown = textMode == TextMode.TEXT ? text : Math.round(value) + (unitVisible ? "%" : "");
        float baseline = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(shown, getWidth() / 2f, baseline, textPaint);
    }
}
