/*
 * FrameLayout that paints a scrim drawable over the edge strips covered by system window insets.
 * fitSystemWindows stores a copy of the insets and turns drawing on, and draw then paints the
 * drawable into the top, bottom, left and right bands after the children. The drawable is the
 * first attribute of the ScrimInsetsFrameLayout styleable and is tied to the view only while
 * attached.
 */
package net.mivorio.dev260045.app804495;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {
  private Drawable scrimDrawable;

  private Rect scrimBounds = new Rect();

  private Rect insets;

  private InsetsCallback insetsCallback;

  public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    applyAttributes(context, attrs, 0);
  }

  public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defAttrStyle) {
    super(context, attrs, defAttrStyle);
    applyAttributes(context, attrs, defAttrStyle);
  }

  private void applyAttributes(Context context, AttributeSet attrs, int defAttrStyle) {
    TypedArray attributes = context.obtainStyledAttributes(attrs, AppResources.Styleable.ScrimInsetsFrameLayout, defAttrStyle, 0);

    if (null != attributes) {
      scrimDrawable = attributes.getDrawable(0);
      attributes.recycle();

      // Drawing stays off until insets arrive; fitSystemWindows turns it on when a drawable
      // exists.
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
      // Translating by the scroll offset keeps the bands on the visible edges when the content is
      // scrolled.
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

  @Override
  protected boolean fitSystemWindows(Rect insets) {
    // Copying keeps a stable value even if the caller reuses the passed Rect.
    this.insets = new Rect(insets);
    setWillNotDraw(scrimDrawable == null);
    android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

    // Returning true marks the insets as consumed, so they are not applied to the children.
    return true;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();

    if(scrimDrawable != null) {
      // The callback lets the drawable request redraws of this view; it is cleared again on
      // detach.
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
