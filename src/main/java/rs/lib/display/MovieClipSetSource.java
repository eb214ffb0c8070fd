/*
 * Hands out a MovieClip array: the first outstanding request gets the original and each later one
 * gets a copy from MovieClipUtil.cloneArray. request counts up and release counts down, so after
 * request, request, release, release the next request returns the original again. After dispose,
 * request throws.
 */
package rs.lib.display;

import rs.lib.D;
import rs.lib.pixi.MovieClip;

public class MovieClipSetSource {

	private MovieClip[] myOriginal;
	private int myCounter = 0;

	public MovieClipSetSource(MovieClip[] original) {
		myOriginal = original;
		if (myOriginal == null){
			throw new RuntimeException("myOriginal is null");
		}
	}

	public void dispose() {
		myCounter = 0;
		if (myOriginal != null) {
			for (int i = 0; i < myOriginal.length; i++) {
				myOriginal[i].dispose();
			}			
			myOriginal = null;
		}
	}

	public MovieClip[] request() {
		myCounter++;
		if (myOriginal == null){
			throw new RuntimeException("myOriginal is null");
		}
		return myCounter == 1 ? myOriginal : MovieClipUtil.cloneArray(myOriginal);
	}
	
	public void release() {
		if (myCounter == 0) {
			D.severe("MovieClipVectorSource.release(), myCounter = 0");
		} else {
			myCounter--;
		}
	}

    public interface Callback {
        void onReady(MovieClipSetSource mcSet);
    }
}
