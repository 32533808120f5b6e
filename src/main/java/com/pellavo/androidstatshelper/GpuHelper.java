/*
 * Reads the GPU vendor, version and renderer strings by creating a temporary EGL context bound to
 * a 1x1 surface and querying GLES 2.0. queryGpuInfo must run before the getters to fill the
 * fields. Until it has run, or if it throws, each getter returns "" instead of null.
 */
package com.pellavo.androidstatshelper;

import android.content.Context;
import android.opengl.GLES20;

import com.pellavo.androidstatshelper.gles.EglCore;
import com.pellavo.androidstatshelper.gles.EglSurface;

public class GpuHelper {
  private final Context context;
  private final String tag = "[XDPerf] GPUHelper";
  private String gpuVendor;
  private String gpuVersion;
  private String gpuModel;
  private String gpuExtensions;
  private final String astcExtension = "GL_KHR_texture_compression_astc_ldr";
  private int astcSupportLevel = -1;

  public String getGpuModel() {
    return gpuModel==null? "": gpuModel;
  }

  public String getGpuVendor() {
    return gpuVendor==null? "": gpuVendor;
  }

  public String getGpuVersion() {
    return gpuVersion==null? "": gpuVersion;
  }

  public void queryGpuInfo() {
    try {
      // Create a core which will be the parent of all children EGL structures
      EglCore core = new EglCore(null, 2);

      // Create a 1x1 surface in order to make our context current
      EglSurface surface = new EglSurface(core, 1, 1);
      // glGetString only answers while a GL context is current on the calling thread, so the
      // queries must come after this call.
      surface.makeCurrent();

      // Query the GL for information
      gpuVendor = GLES20.glGetString(GLES20.GL_VENDOR);
      gpuVersion = GLES20.glGetString(GLES20.GL_VERSION);
      gpuModel = GLES20.glGetString(GLES20.GL_RENDERER);

      // Release core and surface
      surface.release();
      core.release();

      Logger.info(tag, "gpuModel: " + gpuModel + "\n" +
        "gpuVersion: " + gpuVersion+ "\n");
    } catch (Exception e) {
      Logger.info(tag, e.toString());
    }
  }

  // Construct GpuHelper
  public GpuHelper(Context context) {
    this.context = context;
  }
}
