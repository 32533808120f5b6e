/*
 * An offscreen pbuffer surface of an EglCore, which makes that core's context current.
 */
package com.pellavo.androidstatshelper.gles;

import android.opengl.EGL14;
import android.opengl.EGLSurface;

public class EglSurface {
  private final EglCore core;
  private EGLSurface surface;

  /**
   * The core must not be released yet, because its display and config create the pbuffer, which is
   * width by height pixels.
   */
  public EglSurface(EglCore core, int width, int height) {
    this.core = core;
    int[] attributes = {EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE};
    surface = EGL14.eglCreatePbufferSurface(core.display, core.config, attributes, 0);
    if (surface == null || surface == EGL14.EGL_NO_SURFACE) {
      throw new RuntimeException("unable to create a pbuffer surface");
    }
  }

  /**
   * Binds the pbuffer for both drawing and reading, together with the core's context, on the
   * calling thread.
   */
  public void makeCurrent() {
    if (!EGL14.eglMakeCurrent(core.display, surface, surface, core.context)) {
      throw new RuntimeException("eglMakeCurrent failed");
    }
  }

  /**
   * Destroys only this surface; the core's context and display stay alive until EglCore.release is
   * called.
   */
  public void release() {
    EGL14.eglDestroySurface(core.display, surface);
    surface = EGL14.EGL_NO_SURFACE;
  }
}
