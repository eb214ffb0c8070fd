/*
 * Loads the pixels for a BaseTexture as a Task and finishes once the texture has a PixelBuffer.
 * doStart finishes at once when the texture already holds pixels, or when BitmapManager has the
 * bitmap cached. Otherwise it starts a BitmapRequestLoadTask and waits for onBitmapLoadFinish,
 * which attaches the bitmap, releases it, fails or cancels depending on the outcome. doCancel
 * detaches from and cancels a request that is still pending.
 */
package rs.lib.pixi;

import rs.lib.D;
import rs.lib.bitmap.BitmapManager;
import rs.lib.bitmap.BitmapRequestLoadTask;
import rs.lib.bitmap.PixelBuffer;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.task.Task;
import rs.lib.task.TaskEvent;

public class BaseTextureLoadTask extends Task {
   public final BaseTexture myBaseTexture;

   private BitmapRequestLoadTask myBitmapRequestTask;
   

	public BaseTextureLoadTask(PixiRenderer renderer, String path) {
		this(renderer, path, true);
	}

	public BaseTextureLoadTask(PixiRenderer renderer, String path, boolean inAssets) {
		super();
		// The renderer builds the texture from the path, and this task then fills it with pixels.
		myBaseTexture = renderer.createTexture(path, inAssets);
	}

	public BaseTextureLoadTask(BaseTexture texture) {
		super();
		myBaseTexture = texture;
	}

	@Override
	protected void doStart() {
		if (D.TRACE_TEXTURE_MANAGEMENT)
			D.p("BaseTextureLoadTask.doStart(), path=" + myBaseTexture.getPath());
		if (myBaseTexture.getPixelBuffer() != null) {
			done();
		} else {
			String path = myBaseTexture.getPath();
			boolean inAssets = myBaseTexture.isAssetsPath();
			// A bitmap that is already cached lets the task finish synchronously without starting
			// a request.
			PixelBuffer bitmapData = BitmapManager.geti().getBitmap(path, inAssets);
			if (bitmapData != null) {
				BitmapManager.geti().requestBitmap(path, inAssets); // добавляем в рабочий список требуемых битмапов
				myBaseTexture.setPixelBuffer(bitmapData);
				done();
			} else {
				myBitmapRequestTask = new BitmapRequestLoadTask(path, inAssets);
				myBitmapRequestTask.onFinishSignal.add(onBitmapLoadFinish);
				myBitmapRequestTask.start();
			}
		}
	}

	/**
	 * The field is cleared first so that a later doCancel does not touch a request that has
	 * already finished.
	 */
	private final EventListener onBitmapLoadFinish = new EventListener() {
		@Override
		public void onEvent(Event event) {
			myBitmapRequestTask = null;
			BitmapRequestLoadTask task = (BitmapRequestLoadTask) ((TaskEvent) event).getTask();
			// The listener removes itself so this task is not called again by the same request.
			task.onFinishSignal.remove(this);
			if (task.isCancelled()) {
				cancel();
			} else {
				PixelBuffer bitmapData = task.getBitmap();
				if (bitmapData == null) {
					String message = "BaseTextureLoadTask.onBitmapLoadFinish(), bitmap missing, path=" + myBaseTexture.getPath() + ", error=" + task.getError()
							+ ", cancelled=" + task.isCancelled() + ", finished=" + task.isFinished();
					D.severe(message);
					// The bitmap is released on every path where the texture does not keep it:
					// when it is missing, and when the texture is disposed or already has pixels.
					task.releaseBitmap();
					errorFinish(new Exception(message));
				} else if (myBaseTexture.isDisposed() || myBaseTexture.getPixelBuffer() != null) {
					task.releaseBitmap();
					done();
				} else {
					myBaseTexture.setPixelBuffer(bitmapData);
					done();
				}
			}
		}
	};

	@Override
	protected void doFinish(TaskEvent event) {
	}

	@Override
	protected void doCancel() {
		if (myBitmapRequestTask != null) {
			// The listener is removed before the request is cancelled, so the request's own finish
			// cannot call back into this task.
			myBitmapRequestTask.onFinishSignal.remove(onBitmapLoadFinish);
			myBitmapRequestTask.cancel();
			myBitmapRequestTask = null;
		}
	}

	public BaseTexture getTexture() {
		return myBaseTexture;
	}
}
