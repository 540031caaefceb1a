/*
 * Reports the GPU vendor and renderer strings to a handler once a GL surface exists. The renderer
 * draws nothing. When the surface is created on the GL thread, onSurfaceCreated reads both strings
 * into a map, logs them and sends the map as a message tagged
 * SimpleDownloader.GPU_TYPE_QUERY_FINISHED.
 */
package custom.downloader;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.HashMap;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class StubRenderer implements GLSurfaceView.Renderer {
    private Handler eventsHandler;
    public StubRenderer(Handler handler) {
        eventsHandler = handler;
    }
    @Override
    public void onDrawFrame(GL10 gl) {
    }


    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
    }
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Message newMessage = Message.obtain();
        HashMap<String, String> gpuType = new HashMap<String, String>();
        gpuType.put("VENDOR", gl.glGetString(GL10.GL_VENDOR));
        gpuType.put("RENDERER", gl.glGetString(GL10.GL_RENDERER));
        newMessage.obj = gpuType;
        newMessage.what = SimpleDownloader.GPU_TYPE_QUERY_FINISHED;
        Log.i("Installer StubView", "Video driver returned GPU VENDOR: " + gpuType.get("VENDOR"));
        Log.i("Installer StubView", "Video driver returned GPU RENDERER: " + gpuType.get("RENDERER"));
        // sendMessage queues the message on the handler's looper, so the receiver reads the map on
        // that thread rather than on the GL thread.
        eventsHandler.sendMessage(newMessage);
    }
}
