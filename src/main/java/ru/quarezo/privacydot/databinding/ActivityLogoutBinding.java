/*
 * Binds the views of the activity_logout layout to typed fields, so callers reach its two buttons,
 * image and text without repeated lookups. Either inflate overload builds the view tree and passes
 * its root to bind, which checks each required child and returns one holder whose fields are
 * final; bind can also be called on a tree inflated elsewhere.
 */
package ru.quarezo.privacydot.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.quarezo.privacydot.R;

public final class ActivityLogoutBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Holds the same object as rootView, since both come from casting the view passed to bind.
   */
  @NonNull
  public final ConstraintLayout activityLogin;

  @NonNull
  public final Button cancelLogoutBtn;

  @NonNull
  public final ImageView imageView2;

  @NonNull
  public final TextView logoText;

  @NonNull
  public final Button logoutBtn;

  private ActivityLogoutBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout activityLogin, @NonNull Button cancelLogoutBtn,
      @NonNull ImageView imageView2, @NonNull TextView logoText, @NonNull Button logoutBtn) {
    this.rootView = rootView;
    this.activityLogin = activityLogin;
    this.cancelLogoutBtn = cancelLogoutBtn;
    this.imageView2 = imageView2;
    this.logoText = logoText;
    this.logoutBtn = logoutBtn;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLogoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent only supplies layout parameters during inflation, because attachToRoot is always
   * false there; the root is added afterwards and only when attachToParent is true, so true with a
   * null parent makes addView throw a NullPointerException.
   */
  @NonNull
  public static ActivityLogoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_logout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLogoutBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // This cast runs before any lookup, so a root that is not a ConstraintLayout fails with
      // ClassCastException instead of the missing-view error.
      ConstraintLayout activityLogin = (ConstraintLayout) rootView;

      // id always holds the last id searched, so when several views are absent the first one in
      // this order is named in the exception.
      id = R.id.cancel_logout_btn;
      Button cancelLogoutBtn = ViewBindings.findChildViewById(rootView, id);
      if (cancelLogoutBtn == null) {
        break missingId;
      }

      id = R.id.imageView2;
      ImageView imageView2 = ViewBindings.findChildViewById(rootView, id);
      if (imageView2 == null) {
        break missingId;
      }

      id = R.id.logo_text;
      TextView logoText = ViewBindings.findChildViewById(rootView, id);
      if (logoText == null) {
        break missingId;
      }

      id = R.id.logout_btn;
      Button logoutBtn = ViewBindings.findChildViewById(rootView, id);
      if (logoutBtn == null) {
        break missingId;
      }

      return new ActivityLogoutBinding((ConstraintLayout) rootView, activityLogin, cancelLogoutBtn,
          imageView2, logoText, logoutBtn);
    }
    // The numeric id is turned into its full resource name so the message names the view rather
    // than a number.
    String missingId = rootView.getResources().getResourceName(id);
    // Example message: "Missing required view with ID: ru.quarezo.privacydot:id/logout_btn".
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
