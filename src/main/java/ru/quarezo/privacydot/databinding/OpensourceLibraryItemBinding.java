/*
 * Binds the image and text of the opensource_library_item layout, a LinearLayout row, to typed
 * fields. The three-argument inflate accepts a parent, so the row can take layout parameters from
 * it without being attached.
 */
package ru.quarezo.privacydot.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.quarezo.privacydot.R;

public final class OpensourceLibraryItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView opensourceLibraryItemImage;

  @NonNull
  public final TextView opensourceLibraryItemText;

  private OpensourceLibraryItemBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView opensourceLibraryItemImage, @NonNull TextView opensourceLibraryItemText) {
    this.rootView = rootView;
    this.opensourceLibraryItemImage = opensourceLibraryItemImage;
    this.opensourceLibraryItemText = opensourceLibraryItemText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OpensourceLibraryItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passing a parent with attachToParent false gives the row the parent's layout parameters
   * without adding it; true adds it at once and then needs a non-null parent for addView.
   */
  @NonNull
  public static OpensourceLibraryItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.opensource_library_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OpensourceLibraryItemBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // If the image is absent, the text is never looked up, and the image's id is the one
      // reported.
      id = R.id.opensource_library_item_image;
      ImageView opensourceLibraryItemImage = ViewBindings.findChildViewById(rootView, id);
      if (opensourceLibraryItemImage == null) {
        break missingId;
      }

      id = R.id.opensource_library_item_text;
      TextView opensourceLibraryItemText = ViewBindings.findChildViewById(rootView, id);
      if (opensourceLibraryItemText == null) {
        break missingId;
      }

      // The root is cast only after both children are found; a root that is not a LinearLayout
      // throws ClassCastException here.
      return new OpensourceLibraryItemBinding((LinearLayout) rootView, opensourceLibraryItemImage,
          opensourceLibraryItemText);
    }
    // The message names the view by its resource name rather than its integer id.
    String missingId = rootView.getResources().getResourceName(id);
    // Example message: "Missing required view with ID:
    // ru.quarezo.privacydot:id/opensource_library_item_text".
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
