package custom.downloader;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;

/**
 * OpenGL ES doesn't actually draw anything, just get the driver info
 */
public class StubView extends GLSurfaceView {
    public StubView(Context context, Handler eventsHandler) {
        super(context);
        // Setting the renderer starts the GL thread, so the driver report arrives soon after the
        // view is built.
        setRenderer(new StubRenderer(eventsHandler));
    }
}
