/*
 * Wraps single Android, Material and java.nio constructors and member calls in static functions
 * that forward their arguments and return the platform result as is. No state is shared between
 * the functions, and they can be called in any order. Those taking a view only read from it or
 * pass data to it.
 */
package kotlin.io.path

object LinkFollowingApiModelOutline0 {
    @JvmStatic
    fun newAudioTrackBuilder(): android.media.AudioTrack.Builder? {
        // Each call creates a new builder; nothing is cached or reused.
        return android.media.AudioTrack.Builder()
    }

    @JvmStatic
    fun newPerformancePoint(width: Int, height: Int, frameRate: Int): android.media.MediaCodecInfo.VideoCapabilities.PerformancePoint? {
        // Arguments keep their order, so (1920, 1080, 30) describes a 1920x1080 point at 30 frames
        // per second.
        return android.media.MediaCodecInfo.VideoCapabilities.PerformancePoint(width, height, frameRate)
    }

    @JvmStatic
    fun getWindowInsets(snackbarBaseLayout: com.google.android.material.snackbar.BaseTransientBottomBar.SnackbarBaseLayout): android.view.WindowInsets? {
        // Reads the insets last dispatched to the layout's root view, which is null while the view
        // is not attached.
        return snackbarBaseLayout.rootWindowInsets
    }

    @JvmStatic
    fun getAutofillId(textInputLayout: com.google.android.material.textfield.TextInputLayout): android.view.autofill.AutofillId? {
        return textInputLayout.autofillId
    }

    @JvmStatic
    fun newFileSystemException(file: String?): java.nio.file.FileSystemException? {
        // The exception is only created and returned, not thrown, so the caller decides whether to
        // throw it.
        return java.nio.file.FileSystemException(file)
    }

    @JvmStatic
    fun doNothing() {
    }

    @JvmStatic
    fun setKeyboardNavigationCluster(appBarLayout: com.google.android.material.appbar.AppBarLayout, cluster: Boolean) {
        appBarLayout.setKeyboardNavigationCluster(cluster)
    }

    @JvmStatic
    fun provideAutofillStructure(textInputLayout: com.google.android.material.textfield.TextInputLayout, structure: android.view.ViewStructure?, flags: Int) {
        // Structure and flags reach the layout's own autofill handling unchanged.
        textInputLayout.onProvideAutofillStructure(structure, flags)
    }

    @JvmStatic
    fun doNothingOne() {
    }

    @JvmStatic
    fun provideAutofillVirtualStructure(textInputLayout: com.google.android.material.textfield.TextInputLayout, structure: android.view.ViewStructure?, flags: Int) {
        textInputLayout.onProvideAutofillVirtualStructure(structure, flags)
    }

    @JvmStatic
    fun doNothingTwo() {
    }
}
