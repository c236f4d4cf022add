/*
 * Binds the views of the application_info layout to typed fields: brand name, version and license
 * texts, an image and a top bar. The inflate overloads create the tree and pass its root to bind,
 * which requires all five children and throws an exception naming the first one absent.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.quarezo.privacydot.R;

public final class ApplicationInfoBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView brandName;

  @NonNull
  public final ImageView imageView3;

  @NonNull
  public final TextView licenseRights;

  @NonNull
  public final ConstraintLayout topBar;

  @NonNull
  public final TextView versionText;

  private ApplicationInfoBinding(@NonNull ConstraintLayout rootView, @NonNull TextView brandName,
      @NonNull ImageView imageView3, @NonNull TextView licenseRights,
      @NonNull ConstraintLayout topBar, @NonNull TextView versionText) {
    this.rootView = rootView;
    this.brandName = brandName;
    this.imageView3 = imageView3;
    this.licenseRights = licenseRights;
    this.topBar = topBar;
    this.versionText = versionText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ApplicationInfoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent only supplies layout parameters during inflation; the root is added separately and
   * only when attachToParent is true, which then needs a non-null parent for addView.
   */
  @NonNull
  public static ApplicationInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.application_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ApplicationInfoBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // Each lookup sets id first, so on failure id holds the view that was missing; with both
      // brand_name and versionText absent, brand_name is reported because it comes first.
      id = R.id.brand_name;
      TextView brandName = ViewBindings.findChildViewById(rootView, id);
      if (brandName == null) {
        break missingId;
      }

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

      // rootView must be a ConstraintLayout; this cast is reached only after all five lookups
      // succeed, so a wrong root type surfaces here as ClassCastException.
      return new ApplicationInfoBinding((ConstraintLayout) rootView, brandName, imageView3,
          licenseRights, topBar, versionText);
    }
    // The message shows the view's resource name rather than its integer id.
    String missingId = rootView.getResources().getResourceName(id);
    // Example message: "Missing required view with ID: ru.quarezo.privacydot:id/versionText".
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
