/*
 * An Android view that shows a photo under a pan-and-zoom matrix and lets the user paint selection
 * strokes over it, with undo, a horizon line, a two-step colour-kill selection and a blurred
 * preview. Each touch is mapped through the inverted draw matrix into an unscaled screen layout in
 * which the photo's top-left sits at the padding offset. Strokes go to UndoHolder or
 * ColorKillerHolder on finger up. buildEditorCache composites the photo and the red selection
 * buffer into myEditorCache, which onDraw paints through myDrawMatrix. setContext, setScreenWidth
 * and setScreenHeight must run before setPhoto, and setPhoto must run before touches or drawing
 * have any effect.
 */
package yo.skyeraser.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Toast;

import yo.skyeraser.OnColorKillListener;
import yo.skyeraser.core.model.ColorKillerHolder;
import yo.skyeraser.core.model.UndoHolder;
import yo.skyeraser.core.model.UndoHolderImplNew;
import yo.skyeraser.cv.ImageProcessing;

/**
 * Every change to myDrawMatrix in this class is followed by inverting it into
 * myInvertedDrawMatrix, so touch mapping always uses the current view transform.
 */
public class DrawingView extends View {
	//region class variables
	public static final int RED_CANVAS_ALPHA = 180;
	/**
	 * Stroke colours for the red buffer, one per brush. With the SRC transfer mode set on
	 * myDrawPaint, the all-zero eraser value makes strokes clear what they cover.
	 */
	private static final int SKY_BRUSH_COLOR = 0x800000FF;
	private static final int LAND_BRUSH_COLOR = 0x8000FF00;
	private static final int PEN_BRUSH_COLOR = 0xFFFF0000;
	private static final int ERASER_BRUSH_COLOR = 0x00000000;
	private static final int PROBLEM_ZONE_BRUSH_COLOR = 0x40FFFF00;
	/**
	 * Фоновый цвет "области с пиксельным сплошным кроем"
	 */
	private static final int FADE_COLOR = 0xE0000000;
	/**
	 * Bounds on the cumulative zoom; onScale drops any step that would leave this range.
	 */
	private static final float MIN_SCALE_FACTOR = 0.3f;
	private static final float MAX_SCALE_FACTOR = 100;
	/**
	 * Stroke widths in density-independent units; the touch handler divides them by the zoom so a
	 * stroke keeps the same on-screen thickness.
	 */
	private static final float PEN_STROKE_WIDTH = 50;
	private static final float PZ_STROKE_WIDTH = 70;
	/**
	 * Replaced with a fresh holder on every setPhoto call and null before the first one.
	 */
	public UndoHolder undoHolder;
	private Context context;
	private Paint myDrawPaint;
	private Paint myMaskPaint;
	private Path myDrawPath;
	/**
	 * Cumulative zoom: set by setPhoto and multiplied by each accepted pinch step.
	 */
	private float myScaleFactor = 1.0F;
	private Bitmap myEditorCache;
	/**
	 * Reused for each drag step and reset before it is filled.
	 */
	private Matrix myDragMatrix = new Matrix();
	private RectF myPathClipRect = new RectF();
	private Canvas myEditorCacheCanvas;
	private Bitmap myPhoto;
	private Paint myPzCanvasPathPaint;
	private boolean myIsInPzMode;
	private Paint myCanvasPhotoPaint;
	/**
	 * Screen centre remembered by onMeasure, so a later size change can be turned into a matrix
	 * shift.
	 */
	private Point myFocusPoint;
	private Paint myRedCanvasPathPaint;
	/**
	 * Битмап для рисования красным (маска выделения).
	 */
	private Bitmap myRedDrawBuffer = null;
	/**
	 * Канвас для рисования красным.
	 */
	private Canvas myRedDrawBufferCanvas = null;
	private GestureDetector myMoveGestureDetector;
	private ScaleGestureDetector myScaleDetector;
	/**
	 * Кешированное фото для отображения (обработанное блюром и т.д.)
	 */
	private Bitmap myCachedPreviewPhoto = null;
	private boolean myIsPreviewModeOn = false;
	private int myAmbientLight;
	private boolean hasPhoto = false;
	private boolean isInit = false;
	private View.OnClickListener myCutoutCallback;
	/**
	 * Offset of the photo's top-left in the unscaled screen layout, computed in setPhoto. It is
	 * negative when the photo is larger than the screen.
	 */
	private int myPaddingY;
	private int myPaddingX;
	/**
	 * Gesture state shared by onTouchEvent, handleDragGesture and ScaleListener; painting only
	 * happens in END.
	 */
	private MotionType myMotionType = MotionType.END;
	private final ScaleListener myScaleListener;
	private Paint myHorizonPaint;
	private Matrix myDrawMatrix = new Matrix();
	private Matrix myInvertedDrawMatrix = new Matrix();
	private int myPhotoHeight;
	private int myPhotoWidth;
	private float[] myScreenCenter;
	/**
	 * Photo row of the horizon, clamped by onTouchEvent to 0..myPhotoHeight-1.
	 */
	private int myHorizonLevel;
	private boolean myIsInHorizonMode = false;
	private HorizonChangeCallback myHorizonChangeCallback;
	private int myScreenHeight;
	private int myScreenWidth;
	private OnColorKillListener myColorKillerCallback;
	private float[] myGlobalFocusPoint = null;
	private Callback myOnColorKillUiCallback;
	private BrushType myBrushType;
	private State myState = State.SIMPLE_EDIT;
	private ColorKillerHint myColorKillerHint;
	private Bitmap myFadeBmp;
	private ColorsView myColorsView;
	private ColorKillerHolder myColorKillerHolder = new ColorKillerHolder();
	private static final int KERNEL_SIZE = 3;
	private static final double SIGMA = 0;
	private static final int UNDO_HOLDER_CAPACITY = 20;
	/**
	 * Last x seen by changeTimeHandler, used as the reference for the next move.
	 */
	private int myPrevMoveX = 0;
	/**
	 * True between a colour-kill touch down and its release; a drag clears it, so the release is
	 * then ignored.
	 */
	private boolean myShowColorKillerHint = false;
	//endregion

	//region Life cycle
	public DrawingView(Context context, AttributeSet attrs) {
		// Uses no default style attribute.
		this(context, attrs, 0);
	}
	/**
	 * The context argument is not stored; setContext supplies the one that the touch handler and
	 * undo dialog use.
	 */
	public DrawingView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setupPaints();
		myScaleListener = new ScaleListener();
		myScaleDetector = new ScaleGestureDetector(context, myScaleListener);
	}
	//endregion

	//region Initialisation
	private void setupPaints() {
		myDrawPath = new Path();
		myDrawPaint = new Paint();
		myDrawPaint.setStyle(Paint.Style.STROKE);
		myDrawPaint.setStrokeJoin(Paint.Join.ROUND);
		myDrawPaint.setStrokeCap(Paint.Cap.ROUND);
		// SRC replaces buffer pixels instead of blending with them, which is what lets a
		// transparent brush erase.
		myDrawPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
		myMaskPaint = new Paint();
		myMaskPaint.setStyle(Paint.Style.STROKE);
		myMaskPaint.setStrokeJoin(Paint.Join.ROUND);
		myMaskPaint.setStrokeCap(Paint.Cap.ROUND);
		// Must follow the creation of both paints, because setBrushType colours them; it also sets
		// the initial brush to PEN.
		setBrushType(BrushType.PEN);//Для инициализации paint-ов
		myCanvasPhotoPaint = new Paint(Paint.DITHER_FLAG);
		myRedCanvasPathPaint = new Paint();
		myRedCanvasPathPaint.setAlpha(RED_CANVAS_ALPHA);
		myPzCanvasPathPaint = new Paint();
		myHorizonPaint = new Paint();
		myHorizonPaint.setStrokeWidth(1F);
		myHorizonPaint.setStyle(Paint.Style.FILL);
		myHorizonPaint.setColor(Color.TRANSPARENT);

	}
	//endregion

	//region Basic View overrides
	@SuppressWarnings("PointlessBooleanExpression")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean retValue = false;
		if (hasPhoto) {
			float x = event.getX();
			float y = event.getY();
			float[] point = {x, y};
			// Undoes the pan and zoom, giving a point in the same layout as myDrawPath and the
			// padding offsets.
			myInvertedDrawMatrix.mapPoints(point);
			float pathX = point[0];
			float pathY = point[1];
			// The scale detector sees every event first, so onScaleBegin and onScaleEnd can change
			// myMotionType before the branches below test it.
			myScaleDetector.onTouchEvent(event);
			// Any two-finger event while idle or dragging pans the view; a stroke already in
			// progress is discarded.
			if ((myMotionType == MotionType.END || myMotionType == MotionType.DRAG) && handleDragGesture(event)){
				myShowColorKillerHint = false;
				cancelDrawing();
				retValue = true;
			} else {
				// PRE_END becomes END only on the final finger up, so a leftover single finger
				// after a pinch does not start a stroke.
				if (myMotionType == MotionType.PRE_END && event.getAction() == MotionEvent.ACTION_UP) {
					myMotionType = MotionType.END;
				}
				//Пока идет скейл или перетаскивание, рисование отменяется
				if (myMotionType != MotionType.END) {
					cancelDrawing();
					retValue = true;
				} else if (myIsPreviewModeOn) {
					changeTimeHandler(event);
					retValue = true;
				} else if (myState == State.COLOR_KILL_PIXEL) {
					// Removing the padding gives photo pixel coordinates for the hint.
					int imageX = (int) (pathX - myPaddingX);
					int imageY = (int) (pathY - myPaddingY);
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						myShowColorKillerHint = true;
						myColorKillerHint.start((int) x, (int) y, imageX, imageY, myDrawMatrix);
					} else if (event.getAction() == MotionEvent.ACTION_UP && myShowColorKillerHint) {
						myColorKillerHint.end((int) x, (int) y);
						Point pointToKill = myColorKillerHint.getPointToKill();
						// The hint decides the final pixel; the listener is only called when that
						// pixel lies inside the buffer and is not already solid red.
						if (isKillPossible(pointToKill.x, pointToKill.y)) {
							myColorKillerCallback.onColorKill(pointToKill.x,
									pointToKill.y,
									myRedDrawBuffer);
						}
						myShowColorKillerHint = false;
					} else {
						myColorKillerHint.move((int) x, (int) y);
					}
					invalidate();
					retValue = true;
				} else if (myIsInHorizonMode) {
					int finalY = (int) pathY;
					int relativeY = finalY - myPaddingY;
					// Clamps to the photo rows. With a height of 1000, a relative y of -5 becomes
					// 0 and 1200 becomes 999.
					int newY = relativeY >= 0 ? relativeY >= myPhotoHeight ? myPhotoHeight - 1 : relativeY : 0;
					myHorizonLevel = newY;
					myHorizonChangeCallback.onChange(myHorizonLevel);
					buildEditorCache();
					invalidate();
					retValue = true;
				} else {
					if (myColorsView != null)
						myColorsView.setVisibility(View.INVISIBLE);
					float oldWidth = myIsInPzMode
							? PZ_STROKE_WIDTH
							: PEN_STROKE_WIDTH;
					float density = context.getResources().getDisplayMetrics().density;
					// Example: density 2 and zoom 0.5 give 50*2/0.5 = 200 photo pixels. The floor
					// of 1 keeps very deep zoom from producing a zero-width stroke.
					float newWidth = Math.max(1, oldWidth * density / myScaleFactor);
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							myDrawPath.moveTo(pathX, pathY);
							// A tiny segment makes a tap without movement produce a non-empty
							// path, so it still leaves a dot.
							myDrawPath.rLineTo(0.1f, 0.1f);
							// The width is fixed once at touch down for the whole stroke.
							myDrawPaint.setStrokeWidth(newWidth);
							myMaskPaint.setStrokeWidth(newWidth);
							break;
						//todo swipe нужно обрабатывать не только в myBrushType == BrushType.PEN
						case MotionEvent.ACTION_MOVE:
							myDrawPath.lineTo(pathX, pathY);
							break;
						case MotionEvent.ACTION_UP:
							// The path is saved before reset. In COLOR_KILL_AREA it goes to the
							// colour-kill holder instead of the undo history.
							if (!myDrawPath.isEmpty()) {
								if (myState != State.COLOR_KILL_AREA) {
									undoHolder.savePath(myDrawPath, myDrawPaint, myMaskPaint, myPaddingY, myPaddingX);
								} else {
									myColorKillerHolder.savePath(myDrawPath, myDrawPaint, myMaskPaint, myPaddingY, myPaddingX);
								}
								if (myState == State.SIMPLE_EDIT) {
									// Rebuilt while the path still holds the stroke, so it stays
									// drawn in the red buffer after the reset below.
									buildEditorCache();
								}
								myDrawPath.reset();
							}
							break;
						default:
							// Other actions, such as a second pointer going down, are left
							// unhandled and cause no redraw.
							return retValue;
					}
					// Down and move rebuild the cache on every event so the stroke shows live; up
					// has already rebuilt above.
					if ((myState == State.SIMPLE_EDIT) && (event.getAction() != MotionEvent.ACTION_UP)) {
						buildEditorCache();
					}
					invalidate();
					retValue = true;
				}
			}
		}
		return retValue;
	}
	//endregion

	private void cancelDrawing() {
		// Clearing the path and rebuilding makes drawRedPaths reload the red buffer from the undo
		// holder, which removes the partial stroke.
		if (!myDrawPath.isEmpty()) {
			myDrawPath.reset();
			buildEditorCache();
		}
	}

	/**
	 * In preview mode, tracks horizontal finger movement: x is recorded on down and on each move,
	 * and cleared on up.
	 */
	private void changeTimeHandler(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			myPrevMoveX = (int) event.getX();
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			float timeShift = context.getResources().getDisplayMetrics().density * (event.getX() - myPrevMoveX) * 0.01f;
			myPrevMoveX = (int) event.getX();
			invalidate();
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			myPrevMoveX = 0;
		}
	}

	//region switchPreviewMode
	public boolean isInPreviewMode() {
		return myIsPreviewModeOn;
	}

	/**
	 * While preview is on, the red paint clears pixels instead of tinting them and the photo paint
	 * is antialiased. onDraw drops the cached preview once it is off.
	 */
	public void switchPreviewMode() {
		myIsPreviewModeOn = !myIsPreviewModeOn;
		if (myIsPreviewModeOn) {
			myRedCanvasPathPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		} else {
			myRedCanvasPathPaint.setXfermode(null);
		}
		invalidate();
		if (myIsPreviewModeOn) {
			myCanvasPhotoPaint.setAntiAlias(true);
		} else {
			myCanvasPhotoPaint.setAntiAlias(false);
		}
	}
	//endregion

	public void undo() {
		// Ignored while a stroke is being drawn.
		if (!myDrawPath.isEmpty())
			return;
		System.out.println("Undo working...");
		if (myState == State.COLOR_KILL_AREA) {
			if (myColorKillerHolder.undo() == UndoStatus.NOTHING) {
				Toast.makeText(this.getContext(), "Список изменений пуст!", Toast.LENGTH_SHORT).show();
			}
		} else {
			if (undoHolder != null) {
				UndoStatus undoStatus = undoHolder.undo();
				// Undoing the auto cut needs confirmation; undoAutoCut and the rebuild run only
				// from the positive button.
				if (undoStatus == UndoStatus.WARNING_UNDO_AUTO) {
					new AlertDialog.Builder(context)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle("Warning")
									//todo сделать текст хорошим.
							.setMessage("Are you sure you want to undo auto cut?")
							.setPositiveButton("Undo", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									undoHolder.undoAutoCut();
									buildEditorCache();
									invalidate();
								}
							})
							.setNegativeButton("Cancel", null).show();
				} else if (undoStatus != UndoStatus.NOTHING) {
					buildEditorCache();
				}
			}
		}
		invalidate();
	}

	/**
	 * Always returns to SIMPLE_EDIT. Only COLOR_KILL_AREA draws the fade overlay into the cache,
	 * so a rebuild is needed only when leaving that state.
	 */
	public void disableColorKillerMode() {
		myColorKillerHolder.recycle();
		if (myColorsView != null) {
			myColorsView.setVisibility(View.INVISIBLE);
		}
		if (myState == State.COLOR_KILL_AREA) {
			myState = State.SIMPLE_EDIT;
			buildEditorCache();
		} else {
			myState = State.SIMPLE_EDIT;
		}
	}

	//region Touch
	private boolean isKillPossible(float pathX, float pathY) {
		// Takes photo pixel coordinates. The bounds test comes first because getPixel throws
		// outside the buffer. A pixel equal to Color.RED, the exact value PEN strokes write, is
		// refused.
		boolean retValue = false;
		int simX = (int) pathX;
		int simY = (int) pathY;
		int imageH = myRedDrawBuffer.getHeight();
		int imageW = myRedDrawBuffer.getWidth();
		//Точка может оказаться за границами буфера, тогда getPixel бросит исключение
		if (pathX < 0 || pathX >= imageW || pathY < 0 || pathY >= imageH) {
			Log.d("CUT_PIXEL", "DW reject. Reason - image dims");
		} else {
			if (myRedDrawBuffer.getPixel(simX, simY) == Color.RED) {
				Log.d("CUT_PIXEL", "DW reject. Reason - color");
			} else {
				retValue = true;
			}
		}
		return retValue;
	}

	/**
	 * END means idle, SCALE a pinch, DRAG a two-finger pan, and PRE_END a finished gesture still
	 * waiting for the last finger to lift.
	 */
	private enum MotionType {
		SCALE, DRAG, PRE_END, END
	}

	/**
	 * Returns true for every two-pointer event and false otherwise. Only the first pointer's
	 * position drives the pan, and a pointer lifting ends it with PRE_END.
	 */
	private boolean handleDragGesture(MotionEvent event) {
		boolean retValue = true;
		if (event.getPointerCount() != 2) {
			retValue = false;
		} else {
			float x = event.getX();
			float y = event.getY();

			if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
				myMotionType = MotionType.PRE_END;
			} else {
				switch (myMotionType) {
					case END:
						myScaleListener.myLastFocusX = x;
						myScaleListener.myLastFocusY = y;
						myMotionType = MotionType.DRAG;
						break;
					case DRAG:
						// The two translations net to a shift by the focus delta. Example: from
						// (100,200) to (110,195), the view moves by (10,-5).
						myDragMatrix.reset();
						myDragMatrix.postTranslate(-x, -y);
						float focusX = x;
						float focusY = y;
						float dx = focusX - myScaleListener.myLastFocusX;
						float dy = focusY - myScaleListener.myLastFocusY;
						myDragMatrix.postTranslate(dx + focusX, dy + focusY);
						myScaleListener.myLastFocusX = focusX;
						myScaleListener.myLastFocusY = focusY;
						myDrawMatrix.postConcat(myDragMatrix);
						myDrawMatrix.invert(myInvertedDrawMatrix);
						invalidate();
						break;
					default:
				}
			}
		}
		return retValue;
	}
	//endregion

	//region Basic View overrides
	@Override
	protected void onDraw(Canvas canvas) {
		// All content is drawn through the view matrix, with photo-sized bitmaps placed at the
		// padding offset.
		if (hasPhoto) {
			canvas.save();
			canvas.concat(myDrawMatrix);
			if (undoHolder != null) {
				Bitmap myPhoto = this.myPhoto;
				if (myIsPreviewModeOn) {
					if (myCachedPreviewPhoto == null) {
						// The blurred preview is built once and reused until preview is switched
						// off.
						myCachedPreviewPhoto = drawPreviewBlurredPhoto(myPhoto);
					}
					// Multiplies the RGB channels by the ambient light value, with nothing added.
					LightingColorFilter myFilter = new LightingColorFilter(myAmbientLight, 0);
					myCanvasPhotoPaint.setColorFilter(myFilter);
					canvas.drawBitmap(myCachedPreviewPhoto, myPaddingX, myPaddingY, myCanvasPhotoPaint);
					canvas.restore();
					return;
				} else {
					myCachedPreviewPhoto = null;
					myCanvasPhotoPaint.setColorFilter(null);
					if (myEditorCache != null)
						canvas.drawBitmap(myEditorCache, myPaddingX, myPaddingY, null);

					if (myState == State.COLOR_KILL_AREA) {
						// With no stroke in progress, the buffer is reloaded from the colour-kill
						// holder. The live path is then shifted to photo coordinates for drawing
						// and shifted back.
						if (myDrawPath.isEmpty()) {
							myRedDrawBuffer.eraseColor(Color.TRANSPARENT);
							myRedDrawBufferCanvas.drawBitmap(myColorKillerHolder.draw(), 0, 0, null);
						}
						myDrawPath.offset(-myPaddingX, -myPaddingY);
						myColorKillerHolder.drawPathInProgress(myRedDrawBuffer, myDrawPath, myDrawPaint);
						myDrawPath.offset(myPaddingX, myPaddingY);
						canvas.drawBitmap(myRedDrawBuffer, myPaddingX, myPaddingY, myRedCanvasPathPaint);
					}
				}
				if (myColorKillerHint != null && myShowColorKillerHint)
					myColorKillerHint.onDraw(canvas, myDrawMatrix, myPaddingX, myPaddingY);
			}
			canvas.restore();
		}
	}
	//endregion

	private void buildEditorCache() {
		// Order: photo, red buffer reload, live stroke in SIMPLE_EDIT, the buffer composited with
		// the red paint, and the fade in COLOR_KILL_AREA.
		if (myEditorCache == null || myEditorCache.getWidth() != myPhotoWidth
				|| myEditorCache.getHeight() != myPhotoHeight) {
			// Created lazily at photo size, and created again when a new photo has other
			// dimensions.
			myEditorCache = Bitmap.createBitmap(myPhotoWidth, myPhotoHeight, Bitmap.Config.ARGB_8888);
			myEditorCacheCanvas = new Canvas(myEditorCache);
		}
		myEditorCacheCanvas.drawBitmap(myPhoto, 0, 0, myCanvasPhotoPaint);
		drawRedPaths();
		if (myState == State.SIMPLE_EDIT) {
			// The path lives in the screen layout, so it is moved into photo coordinates and
			// restored afterwards.
			myDrawPath.offset(-myPaddingX, -myPaddingY);
			myRedDrawBufferCanvas.save();
			myDrawPath.computeBounds(myPathClipRect, true);
			// Widens the clip by the stroke width plus one. Example: bounds (10,10)-(50,50) at
			// width 20 give (-11,-11)-(71,71).
			float strokeWidth = myDrawPaint.getStrokeWidth() + 1;
			myPathClipRect.union(myPathClipRect.left - strokeWidth,
					myPathClipRect.top - strokeWidth,
					myPathClipRect.right + strokeWidth,
					myPathClipRect.bottom + strokeWidth);
			myRedDrawBufferCanvas.clipRect(myPathClipRect, Region.Op.REPLACE);
			myRedDrawBufferCanvas.drawPath(myDrawPath, myDrawPaint);
			myRedDrawBufferCanvas.restore();
			myDrawPath.offset(myPaddingX, myPaddingY);
		}
		myEditorCacheCanvas.drawBitmap(myRedDrawBuffer, 0, 0, myRedCanvasPathPaint);

		if (myState == State.COLOR_KILL_AREA && myFadeBmp != null) {
			myEditorCacheCanvas.drawBitmap(myFadeBmp, 0, 0, myPzCanvasPathPaint);
		}

	}

	//region private Methods
	private Bitmap drawPreviewBlurredPhoto(Bitmap photo) {
		// Halving then restoring the size with filtering blurs the image; for example 1001 pixels
		// wide becomes 500 and then 1001 again. Drawing the sharp copy with SRC_ATOP keeps the
		// blurred alpha, so only the selection edges soften. Intermediate bitmaps are recycled;
		// the caller owns the result.
		Bitmap photoWithRedSelectionZoneErased = drawPreviewPhoto(photo);

		Bitmap photoWithNotErasedRedSelectionZone = photoWithRedSelectionZoneErased
				.copy(photoWithRedSelectionZoneErased.getConfig(), true);


		int photoWidth = photoWithRedSelectionZoneErased.getWidth();
		int photoHeight = photoWithRedSelectionZoneErased.getHeight();
		//Размытие через уменьшение и обратное увеличение
		Bitmap tempBmp = Bitmap.createScaledBitmap(photoWithRedSelectionZoneErased, photoWidth / 2, photoHeight / 2, true);
		photoWithRedSelectionZoneErased.recycle();
		Bitmap blurredPhoto = Bitmap.createScaledBitmap(tempBmp, photoWidth, photoHeight, true);
		tempBmp.recycle();

		//Поверх размытого рисуется четкое фото
		Canvas c = new Canvas();
		c.setBitmap(blurredPhoto);

		Paint blurPhotoPaint = new Paint();
		blurPhotoPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));

		c.drawBitmap(photoWithNotErasedRedSelectionZone, 0, 0, blurPhotoPaint);
		photoWithNotErasedRedSelectionZone.recycle();
		return blurredPhoto;
	}

	/**
	 * Returns a new mutable copy. DST_OUT lowers the photo's alpha wherever the red buffer has
	 * alpha, in proportion to it.
	 */
	private Bitmap drawPreviewPhoto(Bitmap photo) {
		Bitmap result = photo.copy(photo.getConfig(), true);
		Canvas masterCanvas = new Canvas(result);


		Paint plotPaint = new Paint();

		//DST_OUT вырезает из фото области, закрашенные в красном буфере
		plotPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

		masterCanvas.drawBitmap(myRedDrawBuffer, 0, 0, plotPaint);
		return result;
	}

	/**
	 * While a stroke is in progress the buffer is kept, so the stroke is not wiped between
	 * rebuilds.
	 */
	private void drawRedPaths() {
		//todo перенести обновление кеша красного кенваса только тогда, когда меняется это
		if (myDrawPath.isEmpty()) {
			myRedDrawBuffer.eraseColor(Color.TRANSPARENT);
			Bitmap cachedRedBitmap = undoHolder.drawRedBitmap();
			myRedDrawBufferCanvas.drawBitmap(cachedRedBitmap, 0, 0, null);
		}
	}

	/**
	 * Acts only in COLOR_KILL_PIXEL and moves to COLOR_KILL_AREA, replacing any earlier fade
	 * bitmap before the rebuild shows it.
	 */
	private void initFadeBmp(Bitmap photo) {
		if (myState != State.COLOR_KILL_PIXEL)
			return;
		myState = State.COLOR_KILL_AREA;
		if (myFadeBmp != null)
			myFadeBmp.recycle();
		myFadeBmp = ImageProcessing.grayOut(photo, Color.RED, FADE_COLOR);
		buildEditorCache();
	}
	//endregion

	public void setBrushType(BrushType type) {
		invalidate();
		switch (type) {
			case LAND:
				myDrawPaint.setColor(LAND_BRUSH_COLOR);
				myMaskPaint.setARGB(255, 0, 0, 1);
				break;
			case SKY:
				myDrawPaint.setColor(SKY_BRUSH_COLOR);
				myMaskPaint.setARGB(255, 0, 0, 0);
				break;
			case ERASER:
				myDrawPaint.setColor(ERASER_BRUSH_COLOR);
				myMaskPaint.setARGB(255, 0, 0, 0);
				break;
			case PEN:
				myDrawPaint.setColor(PEN_BRUSH_COLOR);
				myMaskPaint.setARGB(255, 0, 0, 0);
				break;
			case COLOR_KILLER:
				myState = State.COLOR_KILL_PIXEL;
				break;
			case PROBLEM_ZONE:
				myDrawPaint.setColor(PROBLEM_ZONE_BRUSH_COLOR);
				myMaskPaint.setARGB(255, 0, 0, 1);
				break;
			case PROBLEM_ZONE_ERASER:
				myDrawPaint.setColor(ERASER_BRUSH_COLOR);
				myMaskPaint.setARGB(255, 0, 0, 0);
				break;
			default:
				break;
		}
		myIsInHorizonMode = type == BrushType.HORIZON;
		Log.d("BRUSH TYPE", "is set to " + type);
		myBrushType = type;
		invalidate();
	}

	/**
	 * Acts only in COLOR_KILL_AREA. The holder's drawing is committed when its size exceeds one,
	 * the same test isSkySelected uses, and the mode is left either way.
	 */
	public void commitColorKill() {
		if (myState == State.COLOR_KILL_AREA) {
			if (myColorKillerHolder.getSize() > 1)
				undoHolder.commitColorKill(myColorKillerHolder.draw());
			disableColorKillerMode();
		}
	}

	//region Accesors?
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		Log.d(getClass().getCanonicalName(), String.format("onMeasure w: %d h: %d; scale: %f", width, height, myScaleFactor));

		// Nothing to align before a photo exists.
		if (myPhoto == null)
			return;
		// The first measure after a photo stores the current centre, so dx and dy are zero then.
		// Example: a stored (540,960) with a new centre (960,540) shifts the matrix by (420,-420).
		if (myFocusPoint == null)
			myFocusPoint = new Point(width / 2, height / 2);
		int centerX = width / 2;
		int centerY = height / 2;
		int currenCenterX = myFocusPoint.x;
		int currenCenterY = myFocusPoint.y;
		// Moves the stored focus to the new centre and shifts the matrix by the same offset. The
		// offset is in screen units, as postTranslate expects.
		int dx = currenCenterX - centerX;
		int dy = currenCenterY - centerY;
		myFocusPoint.x -= dx;
		myFocusPoint.y -= dy;

		myDrawMatrix.postTranslate(-dx, -dy);
		myDrawMatrix.invert(myInvertedDrawMatrix);
	}

	public void setPhoto(Bitmap bmp) {
		// The previous holder's bitmaps are recycled before the pan, zoom and scale-focus state is
		// reset.
		if (undoHolder != null) {
			undoHolder.recycleBitmaps();
		}
		undoHolder = new UndoHolderImplNew();
		myDrawMatrix = new Matrix();
		myInvertedDrawMatrix = new Matrix();
		myScaleListener.reset();
		// The blank bitmap goes to the undo holder as its initial red bitmap below, while the view
		// draws into a separate mutable copy.
		Bitmap mRedDrawBuffer = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
		myRedDrawBuffer = mRedDrawBuffer.copy(Bitmap.Config.ARGB_8888, true);
		myRedDrawBufferCanvas = new Canvas(myRedDrawBuffer);

		int sY = myScreenHeight;
		int sX = myScreenWidth;

		myScaleFactor = ImageProcessing.getScaleFactor(bmp, sX, sY);
		myScreenCenter = new float[]{sX / 2f, sY / 2f};

		// Zooms around the screen centre by the factor from ImageProcessing.
		myDrawMatrix.postScale(myScaleFactor, myScaleFactor, sX / 2, sY / 2);

		myDrawMatrix.invert(myInvertedDrawMatrix);

		myPhoto = bmp;

		undoHolder.initRedBitmap(mRedDrawBuffer);

		// Centres the unscaled photo. Example: screen 1080x1920 and photo 4000x3000 give paddingX
		// -1460 and paddingY -540.
		myPaddingY = (myScreenHeight - bmp.getHeight()) / 2;
		myPaddingX = (myScreenWidth - bmp.getWidth()) / 2;
		myPhotoHeight = bmp.getHeight();
		myPhotoWidth = bmp.getWidth();
		Log.d("SkyEraser", "Photo width: " + myPhotoWidth + " height: " + myPhotoHeight);

		myColorKillerHint = new ColorKillerHint(bmp, myRedDrawBuffer, Color.RED, RED_CANVAS_ALPHA);

		// Must be set before buildEditorCache and before touches are accepted. requestLayout leads
		// to onMeasure, which then aligns the centre.
		hasPhoto = true;
		buildEditorCache();
		requestLayout();
		invalidate();
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public BrushType getBrushType() {
		return myBrushType;
	}

	public void setScreenHeight(int screenHeight) {
		myScreenHeight = screenHeight;
	}

	public void setScreenWidth(int screenWidth) {
		myScreenWidth = screenWidth;
	}

	public boolean hasPhoto() {
		return this.hasPhoto;
	}

	public float getPhotoY() {
		return myPaddingY;
	}

	public float getPhotoX() {
		return myPaddingX;
	}

	/**
	 * Maps (myPhotoWidth, myPhotoHeight) through the draw matrix and returns the y; the padding
	 * offset is not added first.
	 */
	public float getPhotoHeight() {
		float[] point = new float[2];
		point[0] = myPhotoWidth;
		point[1] = myPhotoHeight;
		myDrawMatrix.mapPoints(point, point);
		return point[1];
	}

	public void setCutoutCallback(View.OnClickListener cutoutCallback) {
		myCutoutCallback = cutoutCallback;
	}

	public void setColorKillerCallback(OnColorKillListener colorKillerCallback) {
		myColorKillerCallback = colorKillerCallback;
	}

	public void setPzMode(boolean isPzCanvas) {
		myIsInPzMode = isPzCanvas;
	}

	public boolean isInPzMode() {
		return myIsInPzMode;
	}

	/**
	 * The same value that isKillPossible refuses.
	 */
	public int getMaskColor() {
		return PEN_BRUSH_COLOR;
	}
	@SuppressWarnings("UnusedDeclaration")
	public boolean isInColorKillerAreaState() {
		return myState == State.COLOR_KILL_AREA;
	}

	public Bitmap getPhoto() {
		return myPhoto;
	}

	/**
	 * Builds a new bitmap on each call.
	 */
	public Bitmap getReleasePhoto() {
		return drawPreviewPhoto(myPhoto);
	}

	/**
	 * Returns the live buffer, so later edits change it.
	 */
	public Bitmap getReleaseMask() {
		return myRedDrawBuffer;
	}

	public void setColorsView(ColorsView colorsView) {
		myColorsView = colorsView;
	}

	/**
	 * Keeps the old centre, swaps its x and y, maps the swapped point through the inverse matrix
	 * and pans by its difference from the old centre. Example: a centre of (540,960) becomes
	 * (960,540).
	 */
	public void adjustPhoto() {
		if (!hasPhoto())
			return;
		myGlobalFocusPoint = myScreenCenter.clone();
		myScreenCenter = new float[]{myScreenCenter[1], myScreenCenter[0]};
		float[] dif = myScreenCenter.clone();
		myInvertedDrawMatrix.mapPoints(dif, dif);
		dif[0] = dif[0] - myGlobalFocusPoint[0];
		dif[1] = dif[1] - myGlobalFocusPoint[1];
		myDrawMatrix.postTranslate(dif[0], dif[1]);
		myDrawMatrix.invert(myInvertedDrawMatrix);
	}

	/**
	 * A null mask is ignored; otherwise the undo holder caches it and the cache is rebuilt.
	 */
	public void setDefaultMask(Bitmap defaultMask) {
		if (defaultMask != null) {
			undoHolder.setCachedRedBitmap(defaultMask);
			buildEditorCache();
		}
	}

	public void setColorKillerUiCallback(Callback onColorKillerStateChanged) {
		myOnColorKillUiCallback = onColorKillerStateChanged;
	}

	/**
	 * Takes effect on the next preview draw, as the lighting filter's multiplier.
	 */
	public void setAbmbientLight(int ambientLight) {
		myAmbientLight = ambientLight;
	}

	public float getPhotoWidth() {
		float[] point = new float[2];
		point[0] = myPhotoWidth;
		point[1] = myPhotoHeight;
		myDrawMatrix.mapPoints(point, point);
		return point[0];
	}

	public void setHorizonLevel(int horizonLevel) {
		myHorizonLevel = horizonLevel;
	}

	public void setHorizonChangeCallback(HorizonChangeCallback onHorizonChangeCallback) {
		myHorizonChangeCallback = onHorizonChangeCallback;
	}

	/**
	 * The holder is always initialised, but COLOR_KILL_AREA is only entered from COLOR_KILL_PIXEL.
	 * The UI callback must be set first because it is called unchecked.
	 */
	public void turnIntoColorKillerMode(Bitmap photo) {
		myColorKillerHolder.init(photo);
		initFadeBmp(photo);
		myOnColorKillUiCallback.onSelectAreaModeEnabled();
		if (myColorsView != null)
			myColorsView.setVisibility(View.VISIBLE);
	}

	public State getState() {
		return myState;
	}

	public ColorsView getColorsView() {
		return myColorsView;
	}
	//endregion
	@SuppressWarnings("unused")
	public interface Callback {
		void onSelectAreaModeEnabled();

		void onSelectAreaModeDisabled();
	}

	@SuppressWarnings("unused")
	public enum BrushType {
		SKY, LAND, COLOR_KILLER, PROBLEM_ZONE, PEN, ERASER, PROBLEM_ZONE_ERASER, HORIZON
	}

	/**
	 * SIMPLE_EDIT becomes COLOR_KILL_PIXEL through setBrushType(COLOR_KILLER), then
	 * COLOR_KILL_AREA through turnIntoColorKillerMode. commitColorKill or disableColorKillerMode
	 * returns it to SIMPLE_EDIT.
	 */
	public enum State {
		SIMPLE_EDIT,
		COLOR_KILL_PIXEL,
		COLOR_KILL_AREA;
	}
	/**
	 * True only in COLOR_KILL_AREA once the holder's size exceeds one.
	 */
	public boolean isSkySelected() {
		return myState == State.COLOR_KILL_AREA && myColorKillerHolder != null && myColorKillerHolder.getSize() > 1;
	}
	//region Scale Listener
	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		private float myLastFocusX = 0;
		private float myLastFocusY = 0;

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			float scaleFactor = detector.getScaleFactor();
			float newScaleFactor = myScaleFactor * scaleFactor;
			// Still returns true, so the detector treats the step as consumed and a rejected step
			// is dropped rather than accumulated.
			if (newScaleFactor < MIN_SCALE_FACTOR || newScaleFactor > MAX_SCALE_FACTOR)
				return true;
			myScaleFactor = newScaleFactor;

			float focusX = detector.getFocusX();
			float focusY = detector.getFocusY();
			Matrix scaleMatrix = new Matrix();
			// Scales about the focus and pans by how far the focus moved. Example: factor 2 with a
			// fixed focus (100,100) sends (150,100) to (200,100).
			scaleMatrix.postTranslate(-focusX, -focusY);
			scaleMatrix.postScale(scaleFactor, scaleFactor);
			float dx = focusX - myLastFocusX;
			float dy = focusY - myLastFocusY;
			scaleMatrix.postTranslate(dx + focusX, dy + focusY);
			myLastFocusX = focusX;
			myLastFocusY = focusY;
			myDrawMatrix.postConcat(scaleMatrix);
			myDrawMatrix.invert(myInvertedDrawMatrix);
			invalidate();
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			myMotionType = MotionType.PRE_END;
			Log.d("SCALE", "MotionType has been set to PRE_END");
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			// Entering SCALE makes onTouchEvent skip both drag and paint. The starting focus is
			// recorded so the first step has no pan.
			myMotionType = MotionType.SCALE;
			Log.d("SCALE", "MotionType has been set to SCALE");
			myLastFocusX = detector.getFocusX();
			myLastFocusY = detector.getFocusY();
			return super.onScaleBegin(detector);
		}

		/**
		 * Called by setPhoto so a new photo starts from a zero focus.
		 */
		public void reset() {
			myLastFocusX = 0;
			myLastFocusY = 0;
		}
	}
	//endregion
}
