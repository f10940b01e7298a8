/*
 * LinearLayout that paints a scrim drawable over the edge strips covered by system window insets.
 * fitSystemWindows keeps a copy of the insets and enables drawing, after which draw paints the
 * drawable into four bands, top, bottom, left and right, on top of the children. The drawable is
 * read from the first attribute of the ScrimInsetsFrameLayout styleable and acts on the view only
 * while attached.
 */
package net.mivorio.dev260045.app804495;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {

  private Drawable scrimDrawable;

  private Rect scrimBounds = new Rect();

  private Rect insets;

  private InsetsCallback insetsCallback;

  public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    applyAttributes(context, attrs, 0);
  }

  public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defAttrStyle) {
    super(context, attrs, defAttrStyle);
    applyAttributes(context, attrs, defAttrStyle);
  }

  private void applyAttributes(Context context, AttributeSet attrs, int defAttrStyle) {
    TypedArray attributes = context.obtainStyledAttributes(attrs, AppResources.Styleable.ScrimInsetsFrameLayout, defAttrStyle, 0);

    if (null != attributes) {
      scrimDrawable = attributes.getDrawable(0);
      attributes.recycle();

      // No drawing happens until insets arrive; fitSystemWindows enables it only when a drawable
      // was found.
      setWillNotDraw(true);
    }
  }

  @Override
  public void draw(Canvas canvas) {
    super.draw(canvas);

    int width = getWidth();
    int height = getHeight();
    if(insets != null && scrimDrawable != null) {
      final int sc = canvas.save();
      // The scroll offset is added so the bands stay on the visible edges of scrolled content.
      canvas.translate(getScrollX(), getScrollY());

      // Top
      scrimBounds.set(0, 0, width, insets.top);
      scrimDrawable.setBounds(scrimBounds);
      scrimDrawable.draw(canvas);

      // Bottom
      scrimBounds.set(0, height - insets.bottom, width, height);
      scrimDrawable.setBounds(scrimBounds);
      scrimDrawable.draw(canvas);

      // Left
      scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
      scrimDrawable.setBounds(scrimBounds);
      scrimDrawable.draw(canvas);

      // Right
      scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
      scrimDrawable.setBounds(scrimBounds);
      scrimDrawable.draw(canvas);

      canvas.restoreToCount(sc);
    }
  }

  @SuppressWarnings("deprecation")
  @Override
  protected boolean fitSystemWindows(Rect insets) {
    // A copy keeps the stored insets stable even if the caller reuses the passed Rect.
    this.insets = new Rect(insets);
    setWillNotDraw(scrimDrawable == null);
    android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

    // Returning true consumes the insets, so the children do not get them applied.
    return true;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();

    if(scrimDrawable != null) {
      // Setting the callback lets the drawable request redraws of this view; detaching clears it.
      scrimDrawable.setCallback(this);
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();

    if(scrimDrawable != null) {
      scrimDrawable.setCallback(null);
    }
  }

  public void setOnInsetsCallback(InsetsCallback insetsCallback) {
    this.insetsCallback = insetsCallback;
  }

  public static interface InsetsCallback {
  }
}
