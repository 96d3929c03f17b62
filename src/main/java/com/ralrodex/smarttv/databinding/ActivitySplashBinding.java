/*
 * Wraps the activity_splash layout, a FrameLayout root plus eleven required descendants, in one
 * object of typed final fields, one of them the custom ParticleFieldView. The inflate and bind
 * flow matches the main binding: inflate builds the tree unattached, optionally adds it to a
 * parent, and bind resolves every child by id. bind throws naming the first child it cannot find,
 * so a constructed binding never holds a null view. The root is exposed twice, privately through
 * getRoot and publicly as splashRoot.
 */
package com.ralrodex.smarttv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ralrodex.smarttv.ParticleFieldView;
import com.ralrodex.smarttv.R;

public final class ActivitySplashBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final View accentLine;

  @NonNull
  public final TextView appNameText;

  @NonNull
  public final View flashSweep;

  @NonNull
  public final View glowView;

  @NonNull
  public final FrameLayout logoContainer;

  @NonNull
  public final ImageView logoImage;

  @NonNull
  public final ParticleFieldView particleField;

  @NonNull
  public final View pulseRing1;

  @NonNull
  public final View pulseRing2;

  @NonNull
  public final View revealOverlay;

  @NonNull
  public final View shineView;

  /**
   * Same object as rootView. It is taken from the root itself rather than found by id, because
   * findChildViewById searches only the root's children.
   */
  @NonNull
  public final FrameLayout splashRoot;

  private ActivitySplashBinding(@NonNull FrameLayout rootView, @NonNull View accentLine,
      @NonNull TextView appNameText, @NonNull View flashSweep, @NonNull View glowView,
      @NonNull FrameLayout logoContainer, @NonNull ImageView logoImage,
      @NonNull ParticleFieldView particleField, @NonNull View pulseRing1,
      @NonNull View pulseRing2, @NonNull View revealOverlay, @NonNull View shineView,
      @NonNull FrameLayout splashRoot) {
    this.rootView = rootView;
    this.accentLine = accentLine;
    this.appNameText = appNameText;
    this.flashSweep = flashSweep;
    this.glowView = glowView;
    this.logoContainer = logoContainer;
    this.logoImage = logoImage;
    this.particleField = particleField;
    this.pulseRing1 = pulseRing1;
    this.pulseRing2 = pulseRing2;
    this.revealOverlay = revealOverlay;
    this.shineView = shineView;
    this.splashRoot = splashRoot;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent and false give a detached root with no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the view. When attachToParent is true it is added manually, so
    // that case needs a non-null parent.
    View view = inflater.inflate(R.layout.activity_splash, parent, false);
    if (attachToParent) {
      parent.addView(view);
    }
    return bind(view);
  }

  @NonNull
  public static ActivitySplashBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // Lookups run in a fixed order and the first missing view ends the search. For example, if
    // glowView is absent, id is left as R.id.glowView and logoContainer and the views after it are
    // never checked.
    missingId: {
      id = R.id.accentLine;
      View accentLine = ViewBindings.findChildViewById(rootView, id);
      if (accentLine == null) {
        break missingId;
      }

      id = R.id.appNameText;
      TextView appNameText = ViewBindings.findChildViewById(rootView, id);
      if (appNameText == null) {
        break missingId;
      }

      id = R.id.flashSweep;
      View flashSweep = ViewBindings.findChildViewById(rootView, id);
      if (flashSweep == null) {
        break missingId;
      }

      id = R.id.glowView;
      View glowView = ViewBindings.findChildViewById(rootView, id);
      if (glowView == null) {
        break missingId;
      }

      id = R.id.logoContainer;
      FrameLayout logoContainer = ViewBindings.findChildViewById(rootView, id);
      if (logoContainer == null) {
        break missingId;
      }

      id = R.id.logoImage;
      ImageView logoImage = ViewBindings.findChildViewById(rootView, id);
      if (logoImage == null) {
        break missingId;
      }

      id = R.id.particleField;
      // The generic lookup is cast to ParticleFieldView on assignment. A view with this id of any
      // other type throws ClassCastException rather than reaching the missing-id report.
      ParticleFieldView particleField = ViewBindings.findChildViewById(rootView, id);
      if (particleField == null) {
        break missingId;
      }

      id = R.id.pulseRing1;
      View pulseRing1 = ViewBindings.findChildViewById(rootView, id);
      if (pulseRing1 == null) {
        break missingId;
      }

      id = R.id.pulseRing2;
      View pulseRing2 = ViewBindings.findChildViewById(rootView, id);
      if (pulseRing2 == null) {
        break missingId;
      }

      id = R.id.revealOverlay;
      View revealOverlay = ViewBindings.findChildViewById(rootView, id);
      if (revealOverlay == null) {
        break missingId;
      }

      id = R.id.shineView;
      View shineView = ViewBindings.findChildViewById(rootView, id);
      if (shineView == null) {
        break missingId;
      }

      // This cast has no id recorded for it. A root that is not a FrameLayout therefore fails with
      // ClassCastException, not with the missing-view message.
      FrameLayout splashRoot = (FrameLayout) rootView;

      return new ActivitySplashBinding((FrameLayout) rootView, accentLine, appNameText, flashSweep,
          glowView, logoContainer, logoImage, particleField, pulseRing1, pulseRing2, revealOverlay,
          shineView, splashRoot);
    }
    // id holds whichever lookup failed last, and its resource name in package:type/entry form is
    // put into the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
