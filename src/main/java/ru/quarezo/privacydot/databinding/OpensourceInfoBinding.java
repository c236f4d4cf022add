/*
 * Binds the views of the opensource_info layout to typed fields: a RecyclerView list, a heading,
 * version and license texts, an image and a top bar. The inflate overloads produce the tree, and
 * bind looks up all six children in order and throws on the first one absent. Nothing here sets an
 * adapter or layout manager on opensourceList; whoever uses the binding must set them before the
 * list shows anything.
 */
package ru.quarezo.privacydot.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.quarezo.privacydot.R;

public final class OpensourceInfoBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView imageView3;

  @NonNull
  public final TextView licenseRights;

  @NonNull
  public final TextView opensource;

  @NonNull
  public final RecyclerView opensourceList;

  @NonNull
  public final ConstraintLayout topBar;

  @NonNull
  public final TextView versionText;

  private OpensourceInfoBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView imageView3,
      @NonNull TextView licenseRights, @NonNull TextView opensource,
      @NonNull RecyclerView opensourceList, @NonNull ConstraintLayout topBar,
      @NonNull TextView versionText) {
    this.rootView = rootView;
    this.imageView3 = imageView3;
    this.licenseRights = licenseRights;
    this.opensource = opensource;
    this.opensourceList = opensourceList;
    this.topBar = topBar;
    this.versionText = versionText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OpensourceInfoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent only supplies layout parameters during inflation; the root is added separately and
   * only when attachToParent is true, so true with a null parent makes addView throw a
   * NullPointerException.
   */
  @NonNull
  public static OpensourceInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.opensource_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OpensourceInfoBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // id tracks the view being looked up; if both opensource and opensource_list are absent, the
      // exception names opensource because it is checked first.
      id = R.id.imageView3;
      ImageView imageView3 = ViewBindings.findChildViewById(rootView, id);
      if (imageView3 == null) {
        break missingId;
      }

      id = R.id.license_rights;
      TextView licenseRights = ViewBindings.findChildViewById(rootView, id);
      if (licenseRights == null) {
        break missingId;
      }

      id = R.id.opensource;
      TextView opensource = ViewBindings.findChildViewById(rootView, id);
      if (opensource == null) {
        break missingId;
      }

      id = R.id.opensource_list;
      RecyclerView opensourceList = ViewBindings.findChildViewById(rootView, id);
      if (opensourceList == null) {
        break missingId;
      }

      id = R.id.top_bar;
      ConstraintLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.versionText;
      TextView versionText = ViewBindings.findChildViewById(rootView, id);
      if (versionText == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout; this cast runs only after all six lookups succeed, so
      // a wrong root type surfaces here as ClassCastException.
      return new OpensourceInfoBinding((ConstraintLayout) rootView, imageView3, licenseRights,
          opensource, opensourceList, topBar, versionText);
    }
    // The message shows the view's resource name rather than its integer id.
    String missingId = rootView.getResources().getResourceName(id);
    // Example message: "Missing required view with ID:
    // ru.quarezo.privacydot:id/opensource_list".
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
