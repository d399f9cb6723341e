package com.tencent.maxvideo.error;

/**
 * Routes device and codec errors to the screen that registered for them.
 */
public class ErrorCenter {
    private ErrorHandleCallback mCallback;

    public void setErrorCallback(ErrorHandleCallback callback) {
        mCallback = callback;
    }

    /**
     * @return true when a screen took the error and shows its dialog
     */
    public boolean handleError(Object sender, int errCode, String errMsg) {
        // The callback is read once into a local, so a recycle between the check and the call
        // cannot null it.
        ErrorHandleCallback callback = mCallback;
        if (callback == null) {
            return false;
        }
        // Always shows a dialog with reporting on; showToast is not called from here.
        callback.showErroDialog(errCode, errMsg, true);
        return true;
    }

    public void recycle() {
        mCallback = null;
    }

    public interface ErrorHandleCallback {
        void showToast(int errCode, String errMsg, boolean isReport);

        void showErroDialog(int errCode, String errMsg, boolean isReport);
    }
}
