/*
 * Draws coloured action buttons, each with an icon or a label, under a list item pushed left, and
 * turns taps on them into callbacks that receive the item's adapter position. The calls share
 * state. onChildDraw installs the release listener and remembers the view holder. The release
 * handler decides whether the buttons stay open. The press handler picks a button from
 * buttonRects, which drawButtons fills, and the lift handler runs its action and resets
 * everything. buttons and buttonActions are parallel arrays indexed by button number, while
 * hiddenEntries and nonSwipeablePositions filter per adapter position. convertToAbsoluteDirection
 * stops ItemTouchHelper from completing the swipe, and onSwiped is empty, so no item is removed
 * here.
 */
package app.info;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.model.IntValueListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reveals a row of buttons behind an item swiped to negative dX. A tap on a revealed button runs
 * its action with vh.getBindingAdapterPosition(). Touch handling passes between list listeners: release, then action on
 * press, then end on lift.
 */
public class SwipeActionCallback extends ItemTouchHelper.Callback {

  /**
   * Boxed adapter positions whose items get no swipe flags and no buttons; disableSwipe stores
   * each position at most once.
   */
  private final List nonSwipeablePositions = new ArrayList();
  /**
   * Pairs of (button number, adapter position) to leave out for that one item; lookups rely on
   * Pair equality, so freshly built pairs match stored ones.
   */
  private final List hiddenEntries = new ArrayList();
  /**
   * Default radius, rescaled in the constructor so it keeps the same ratio to the final button
   * width.
   */
  private float cornerRadius = 30;
  /**
   * Holds 170 only until the constructor has computed the radius ratio, then becomes a sixth of
   * the screen width.
   */
  private float buttonWidth  = 170;
  /**
   * Set by a lift or cancel after a swipe; while true, convertToAbsoluteDirection reports no
   * direction, so the gesture is not completed as a swipe.
   */
  private boolean wasDragged = false;
  /**
   * GONE while no buttons are shown; RIGHT_VISIBLE once a release passed the reveal threshold,
   * until the next lift resets it.
   */
  private DisplayMode swipeState = DisplayMode.GONE;
  /**
   * Screen rectangles of the drawn buttons, indexed by button number so they line up with
   * buttonActions; refreshed only while the buttons are revealed.
   */
  private RectF[] buttonRects = new RectF[0];
  /**
   * setButton keeps this the same length as buttons, so one index addresses both; slots may be
   * null.
   */
  private IntValueListener[] buttonActions = new IntValueListener[0];
  private SwipeButton[] buttons = new SwipeButton[0];
  private final Context context;

  /**
   * Item whose buttons drawSwipedItem paints; set when a swipe starts and cleared on the final
   * lift.
   */
  private RecyclerView.ViewHolder currentViewHolder = null;

  /**
   * Both sizes scale with the screen width: on a display 1080 pixels wide, buttonWidth becomes 180
   * and cornerRadius becomes 30 / 170 * 180, about 31.8.
   */
  public SwipeActionCallback(Activity ctx) {
    DisplayMetrics metrics = new DisplayMetrics();
    ctx.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    int width = metrics.widthPixels;

    this.context = ctx;
    // adjust cornerRadius relative to the standard-buttonWidth
    this.cornerRadius = (cornerRadius / buttonWidth) * (width / 6.0f);
    // Must come after the radius line above, which still needs the default width of 170.
    this.buttonWidth = width / 6.0f;
  }

  /**
   * Lays the visible buttons out leftward from the item's right edge, with index 0 rightmost; each
   * hidden button moves later ones one slot to the right. With right edge 1080, width 180 and
   * button 1 hidden, button 2 gets index 1 and spans 720 to 900.
   */
  private void drawButtons(final Canvas c,
                           final RecyclerView.ViewHolder vh) {

    // Each rect spans exactly one button.
    float offset = buttonWidth;

    final View view = vh.itemView;

    // One paint serves all buttons; drawText switches it to white and a larger text size, and the
    // setColor below restores the background colour for the next button.
    final Paint p = new Paint();

    int hiddenOffset = 0;
    for (int btnNum = 0; btnNum < buttons.length; btnNum++) {
      final SwipeButton btn = buttons[btnNum];
      if (btn == null) continue;

      Pair btnEntry = new Pair(btnNum, vh.getBindingAdapterPosition());

      if (hiddenEntries.contains(btnEntry)) {
        hiddenOffset++;
        continue;
      }

      int btnIndex = btnNum - hiddenOffset;
      c.save();

      float transX;

      // While the item is still pushed left, or no buttons are revealed, clipping starts at the
      // item's current right edge so only the uncovered strip shows; otherwise each button is
      // drawn whole.
      if ((view.getX() < 0) ||
          swipeState == DisplayMode.GONE)
        transX = view.getX() + (view.getRight() - view.getLeft());
      else
        transX = view.getRight() - btnIndex * buttonWidth - offset;

      // clip to the revealed area
      c.clipRect(new RectF(transX, view.getTop(),
                           view.getRight(), view.getBottom()));

      //Draw background
      final RectF buttonRect = new RectF(view.getRight() - btnIndex * buttonWidth - offset,
                                         view.getTop(),
                                         view.getRight() - btnIndex * buttonWidth,
                                         view.getBottom());

      p.setColor(buttons[btnNum].color);
      c.drawRoundRect(buttonRect, cornerRadius, cornerRadius, p);

      // drawIcon
      final int iconResId = buttons[btnNum].iconResId;
      // Falls back to the label when there is no positive icon id or the icon cannot be loaded.
      if (!(iconResId > 0 && drawIcon(iconResId, c, buttonRect, p)))
        drawText(buttons[btnNum].text, c, buttonRect, p);

      // Stored under btnNum rather than btnIndex so the press handler can pair each rect with
      // buttonActions; Arrays.copyOf keeps earlier entries while resizing.
      if (swipeState == DisplayMode.RIGHT_VISIBLE) {
        buttonRects = Arrays.copyOf(buttonRects, btnNum + 1);
        buttonRects[btnNum] = buttonRect;
      }

      c.restore();
    }
  }

  /**
   * BitmapFactory returns null for resources it cannot decode as a bitmap, so the drawable route
   * is tried next; false makes the caller draw text instead. The icon is a centred square two
   * thirds of the smaller button side: width 180 and height 150 give 100 pixels, placed 40 from
   * the left edge and 25 from the top.
   */
  private boolean drawIcon(final int iconResId, final Canvas c, final RectF buttonRect, Paint p) {
    Bitmap img = BitmapFactory.decodeResource(context.getResources(), iconResId);
    if (img == null)
      img = toBitmap(ResourcesCompat.getDrawable(context.getResources(), iconResId, context.getTheme()));
    if (img == null)
      return false;

    final float buttonHeight = buttonRect.bottom - buttonRect.top;

    // scale image to taken height / width
    final float bitmapDim = Math.min(buttonWidth, buttonHeight) * 2 / 3;
    final float offsetX = buttonRect.left + (buttonWidth / 2) - bitmapDim / 2;
    final float offsetY = buttonRect.top + (buttonHeight / 2) - bitmapDim / 2;
    final RectF dstRect = new RectF(offsetX, offsetY, offsetX + bitmapDim, offsetY + bitmapDim);
    c.drawBitmap(img, null, dstRect, p);
    return true;
  }

  /**
   * Wraps the text into a layout 20 pixels narrower than the button and centres it vertically.
   * Horizontally it moves left by half the single-line width, capped at the layout width, then 10
   * right: with width 180 and a 60-pixel label, the layout starts at centerX minus 20.
   */
  private void drawText(final String text,
                        final Canvas c,
                        final RectF button, Paint p) {

    p.setColor(Color.WHITE);
    p.setAntiAlias(true);
    p.setTextSize(40);

    final float textWidth = p.measureText(text);

    StaticLayout staticLayout = new StaticLayout(text,
                                                 new TextPaint(p),
                                                 (int) (buttonWidth - 2 * 10),
                                                 Layout.Alignment.ALIGN_NORMAL,
                                                 1.0F, 0.0F, false);

    c.save();

    c.translate(button.centerX() - Math.min(textWidth, buttonWidth - 2 * 10) / 2 + 10,
                button.centerY() - staticLayout.getHeight() / 2.0f);

    staticLayout.draw(c);

    c.restore();
  }

  /**
   * Utility method to convert a Drawable to a Bitmap. If the drawable is a BitmapDrawable,
   * it's simply cast and returned, in other cases it's drawn into a newly created Bitmap.
   */
  public static Bitmap toBitmap(final Drawable drawable) {
    if (drawable instanceof BitmapDrawable)
      return ((BitmapDrawable) drawable).getBitmap();

    // drawable must be non-null and report positive intrinsic dimensions, because
    // Bitmap.createBitmap rejects a width or height of zero or less.
    final Bitmap bmp = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
    final Canvas canvas = new Canvas(bmp);
    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
    drawable.draw(canvas);

    return bmp;
  }

  /**
   * Runs while the buttons are open. On a press it first hands later events to handleSwipeEnd. It
   * then stores in pressedIndex the first revealed rect that contains the touch and has an action,
   * or -1 if none does. It returns false so the RecyclerView still processes the event.
   */
  private boolean handleActionTouch(final Canvas c,
                                    final RecyclerView rv,
                                    final RecyclerView.ViewHolder vh,
                                    final float dX,
                                    final float dY,
                                    final int actionState,
                                    final boolean isActive,
                                    final View v,
                                    final MotionEvent event) {

    if (event.getAction() == MotionEvent.ACTION_DOWN) {
      attachEndTouch(c, rv, vh, dX, dY, actionState, isActive);

      // search pressed button
      pressedIndex = -1;
      for (int i = 0; i < buttonRects.length; i++) {
        final RectF rect = buttonRects[i];
        final IntValueListener action = buttonActions[i];
        if (rect != null &&
            rect.contains(event.getX(), event.getY()) &&
            action != null &&
            swipeState == DisplayMode.RIGHT_VISIBLE) {
          pressedIndex = i;
          break;
        }
      }
    }
    return false;
  }

  /**
   * On lift or cancel, keeps the buttons open only if the drag passed half the width of the
   * visible buttons. With width 180 and two visible, dX must be below -180. Null button slots
   * still count toward the visible number.
   */
  private boolean handleSwipeRelease(RecyclerView.ViewHolder vh,
                                     float dX,
                                     Canvas c,
                                     RecyclerView rv,
                                     float dY,
                                     int actionState,
                                     boolean isActive,
                                     View v,
                                     MotionEvent event) {
    // if user lifts his finger, we will check if the reveal threshold was met
    wasDragged = event.getAction() == MotionEvent.ACTION_CANCEL ||
        event.getAction() == MotionEvent.ACTION_UP;

    if (wasDragged) {
      int visibleButtons = buttons.length - countHidden(vh.getBindingAdapterPosition());

      if (dX < -(buttonWidth * visibleButtons) / 2)
        swipeState = DisplayMode.RIGHT_VISIBLE;
      if (swipeState != DisplayMode.GONE) {
        // attach to receive touch events outside of the swipe area
        attachActionTouch(c, rv, vh, dX, dY, actionState, isActive);
        // Turns off row click listeners so a tap on a revealed button does not also click the
        // item's content.
        setChildrenClickable(rv, false);
      }
    }
    return false;
  }

  /**
   * Always passes the event through, so the RecyclerView keeps its default touch handling until
   * the next swipe installs a listener.
   */
  private static boolean ignoreTouch(View v, MotionEvent event) {
    return false;
  }

  /**
   * Index into buttonRects and buttonActions chosen on press, or -1 when the press hit no button.
   */
  private int pressedIndex = -1;

  /**
   * Any lift closes the buttons, wherever it lands. The action runs only if the press selected a
   * button and the lift lands in that same rect.
   */
  private boolean handleSwipeEnd(Canvas c, RecyclerView rv, RecyclerView.ViewHolder vh, float dY, int actionState, boolean isActive, View v, MotionEvent event) {
    if (event.getAction() == MotionEvent.ACTION_UP) {
      // completely hide the swipe-view
      super.onChildDraw(c, rv, vh, 0, dY, actionState, isActive);

      // Replaces this listener so later touches no longer reach the swipe handlers.
      rv.setOnTouchListener((view, touchEvent) -> ignoreTouch(view, touchEvent));
      setChildrenClickable(rv, true);
      wasDragged = false;

      if (pressedIndex >= 0) {
        final RectF rect = buttonRects[pressedIndex];
        final IntValueListener action = buttonActions[pressedIndex];

        // The action runs only when the lift falls inside the same button that was pressed and
        // vh.getBindingAdapterPosition() is not negative.
        if (rect != null &&
            rect.contains(event.getX(), event.getY()) &&
            vh.getBindingAdapterPosition() >= 0) {
          action.onValue(vh.getBindingAdapterPosition());
        }
      }
      // Cleared so an old selection cannot fire on a later lift.
      pressedIndex = -1;

      swipeState = DisplayMode.GONE;
      this.currentViewHolder = null;
    }
    return false;
  }

  private void setChildrenClickable(final RecyclerView rv,
                                    final boolean clickable) {

    for (int i = 0; i < rv.getChildCount(); i++) {
      setClickableRecursive(rv.getChildAt(i), clickable);
    }
  }

  /**
   * Each attach method replaces the RecyclerView's single touch listener, so only one stage
   * handles events at a time. The lambdas capture the canvas and the draw arguments that were
   * current when the stage was installed.
   */
  private void attachActionTouch(final Canvas c,
                                 final RecyclerView rv,
                                 final RecyclerView.ViewHolder vh,
                                 final float dX,
                                 final float dY,
                                 final int actionState,
                                 final boolean isActive) {

    rv.setOnTouchListener((v, event) -> {
      return handleActionTouch(c, rv, vh, dX, dY, actionState, isActive, v, event);
    });
  }

  private void attachReleaseTouch(final Canvas c,
                                  final RecyclerView rv,
                                  final RecyclerView.ViewHolder vh,
                                  final float dX,
                                  final float dY,
                                  final int actionState,
                                  final boolean isActive) {

    rv.setOnTouchListener((v, event) -> {
      return handleSwipeRelease(vh, dX, c, rv, dY, actionState, isActive, v, event);
    });
  }

  private void attachEndTouch(final Canvas c,
                              final RecyclerView rv,
                              final RecyclerView.ViewHolder vh,
                              final float dX,
                              final float dY,
                              final int actionState,
                              final boolean isActive) {

    rv.setOnTouchListener((v, event) -> {
      return handleSwipeEnd(c, rv, vh, dY, actionState, isActive, v, event);
    });
  }

  @Override
  public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
  }

  /**
   * After a release it reports no direction, so ItemTouchHelper does not treat the gesture as a
   * completed swipe. wasDragged then stays true only while the buttons are revealed. With them
   * closed, only this one call returns 0 and later calls use the default.
   */
  @Override
  public int convertToAbsoluteDirection(int flags, int layoutDirection) {
    if (wasDragged) {
      wasDragged = swipeState != DisplayMode.GONE;
      return 0;
    }
    return super.convertToAbsoluteDirection(flags, layoutDirection);
  }

  /**
   * Counts every hidden button of the position.
   */
  private int countHidden(int adapterPosition) {
    int hiddenCount = 0;
    // Counts over every button number, null slots included, matching how visible counts are
    // derived elsewhere.
    for (int i = 0; i < buttons.length; i++) {
      Pair btnEntry = new Pair(i, adapterPosition);

      if (hiddenEntries.contains(btnEntry))
        hiddenCount++;
    }
    return hiddenCount;
  }

  /**
   * Allows only left swipes and no dragging; disabled positions get no flags, so they can be
   * neither dragged nor swiped.
   */
  @Override
  public int getMovementFlags(RecyclerView recyclerView,
                              RecyclerView.ViewHolder viewHolder) {

    if (nonSwipeablePositions.contains(viewHolder.getBindingAdapterPosition()))
      return ItemTouchHelper.Callback.makeMovementFlags(0, 0);

    return ItemTouchHelper.Callback.makeMovementFlags(0, ItemTouchHelper.LEFT);
  }

  @Override
  public boolean onMove(RecyclerView recyclerView,
                        RecyclerView.ViewHolder current,
                        RecyclerView.ViewHolder target) {
    // Never reorders; no drag flags are granted anyway.
    return false;
  }

  /**
   * Draws the buttons of the currently swiped item.
   */
  public void drawSwipedItem(final Canvas c) {
    // Draws nothing until a swipe has set currentViewHolder, and nothing for a disabled position.
    if (currentViewHolder != null &&
        !nonSwipeablePositions.contains(currentViewHolder.getBindingAdapterPosition())) {
      drawButtons(c, currentViewHolder);
    }
  }

  @Override
  public void onChildDraw(Canvas c,
                RecyclerView rv,
                RecyclerView.ViewHolder vh,
                float dX,
                float dY,
                int actionState,
                boolean isActive) {

    // Disabled items are drawn at dX 0, so they never move sideways.
    if (nonSwipeablePositions.contains(vh.getBindingAdapterPosition())) {
      // nach links wischen ist nicht erlaubt -> widersprechen
      super.onChildDraw(c, rv, vh, 0, dY, actionState, isActive);
      return;
    }

    // While revealed, Math.min against the negative total width of the visible buttons keeps the
    // item at least fully open: width 180 and two visible buttons give -360, so dX -100 becomes
    // -360 and -500 stays -500.
    if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && swipeState != DisplayMode.GONE) {
      float buttonMaxWidth = -(buttonWidth * (buttons.length - countHidden(vh.getBindingAdapterPosition())));
      if (swipeState == DisplayMode.RIGHT_VISIBLE) {
        dX = Math.min(dX, buttonMaxWidth);
      }

      super.onChildDraw(c, rv, vh, dX, dY, actionState, isActive);

    } else if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
      // First frame of a new swipe: installs the release listener and remembers the holder for
      // drawSwipedItem.
      attachReleaseTouch(c, rv, vh, dX, dY, actionState, isActive);
      this.currentViewHolder = vh;
      setChildrenClickable(rv, true);
    }
    // With the buttons closed, the item follows the finger unclamped.
    if (swipeState == DisplayMode.GONE)
      super.onChildDraw(c, rv, vh, dX, dY, actionState, isActive);
  }

  /**
   * Appends at the next free number and returns it for use as btnNum in markHidden or setButton.
   */
  public int addButton(final int color,
                       final String text,
                       final int iconResId,
                       final IntValueListener action) {

    final int btnNum = buttons.length;
    setButton(btnNum, color, text, iconResId, action);
    return btnNum;
  }

  /**
   * Replaces or adds the button at btnNum and grows both arrays together; a number past the end
   * leaves null gaps, which drawButtons skips.
   */
  public void setButton(final int btnNum,
                        final int color,
                        final String text,
                        final int iconResId,
                        final IntValueListener action) {

    this.buttonActions = Arrays.copyOf(buttonActions, Math.max(buttonActions.length, btnNum + 1));
    this.buttons = Arrays.copyOf(buttons, Math.max(buttons.length, btnNum + 1));

    this.buttonActions[btnNum] = action;
    this.buttons[btnNum] = new SwipeButton(color, text, iconResId);
  }

  public void disableSwipe(final int pos) {
    if (!nonSwipeablePositions.contains(pos))
      nonSwipeablePositions.add(pos);
  }

  /**
   * Accepts only numbers of buttons already added, so call it after addButton; duplicates are
   * ignored.
   */
  public void markHidden(final int btnNum,
                         final int position) {
    Pair btnEntry = new Pair(btnNum, position);

    if (!hiddenEntries.contains(btnEntry) && btnNum < buttons.length) {
      hiddenEntries.add(btnEntry);
    }
  }

  /**
   * Toggles only views that have click listeners and recurses through every ViewGroup child; a
   * null view is ignored.
   */
  public void setClickableRecursive(final View v, final boolean clickable) {
    if (v == null) return;

    if (v.hasOnClickListeners())
      v.setClickable(clickable);

    if (v instanceof ViewGroup) {
      final ViewGroup vg = (ViewGroup) v;
      for (int i = 0; i < vg.getChildCount(); i++) {
        setClickableRecursive(vg.getChildAt(i), clickable);
      }
    }
  }

  /**
   * Holds what drawButtons paints: a background colour passed to Paint.setColor, the label, and an
   * icon resource id that is tried only when positive.
   */
  class SwipeButton {
    int color;
    String text;
    int iconResId;

    public SwipeButton(int color, String text, int iconResId) {
      this.color = color;
      this.text = text;
      this.iconResId = iconResId;
    }
  }
}
