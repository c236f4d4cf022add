/*
 * Binds the settings_activity layout, a LinearLayout root with the FrameLayout settings_frame and
 * the Toolbar settings_toolbar. contentFrame is not looked up but is the root itself, so it and
 * getRoot() refer to the same view. bind searches for the frame first and then the toolbar, and
 * throws a NullPointerException naming whichever id it failed to find.
 */
package ru.quarezo.privacydot.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.quarezo.privacydot.R;

public final class SettingsActivityBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Holds the root LinearLayout, assigned in bind from the cast root rather than from an id
   * search.
   */
  @NonNull
  public final LinearLayout contentFrame;

  @NonNull
  public final FrameLayout settingsFrame;

  @NonNull
  public final Toolbar settingsToolbar;

  private SettingsActivityBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout contentFrame, @NonNull FrameLayout settingsFrame,
      @NonNull Toolbar settingsToolbar) {
    this.rootView = rootView;
    this.contentFrame = contentFrame;
    this.settingsFrame = settingsFrame;
    this.settingsToolbar = settingsToolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.settings_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingsActivityBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    LinearLayout contentFrame = (LinearLayout) rootView;

    // The root cast above runs before any lookup, so a root that is not a LinearLayout throws
    // ClassCastException ahead of any missing-view error.
    int id;
    missingId: {
      id = R.id.settings_frame;
      FrameLayout settingsFrame = ViewBindings.findChildViewById(rootView, id);
      if (settingsFrame == null) {
        break missingId;
      }

      id = R.id.settings_toolbar;
      // The Toolbar type comes from AppCompat; a view with this id of another class fails the
      // assignment with ClassCastException instead of being reported missing.
      Toolbar settingsToolbar = ViewBindings.findChildViewById(rootView, id);
      if (settingsToolbar == null) {
        break missingId;
      }

      return new SettingsActivityBinding((LinearLayout) rootView, contentFrame, settingsFrame,
          settingsToolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
