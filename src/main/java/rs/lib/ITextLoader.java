package rs.lib;

import rs.lib.task.Task;

/**
 * Contract for an asynchronous text load reporting through Task listeners.
 */
public interface ITextLoader {
    void setUrlRequest(String request);

    public String getUrlRequest();

    /**
     * @return true if loading is running
     */
    public boolean isRunning();

    /**
     * True once loading was cancelled, regardless of running state.
     */
    public boolean getCancelled();

    /**
     * @return Error object, if loading is unsuccessful.
     */
    public Exception getError();

    /**
     * @return Loaded data as string
     */
    public String getData();

    /**
     * Attach on finish listener.
     */
    public void setOnFinish(Task.OnFinishListener listener);

    public Task.OnFinishListener getOnFinish();

    /**
     * Attach on progress listener.
     */
    public void setOnProgress(Task.OnProgressListener listener);

    public Task.OnProgressListener getOnProgress();

    /**
     * Starts loading.
     */
    public void start();

    /**
     * Stops a running load.
     */
    public void cancel();
}
