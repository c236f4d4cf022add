/*
 * Binds the server_list_header_unreachable layout, giving callers its ConstraintLayout root and
 * the TextView found under available_server_header. The two inflate overloads differ only in
 * whether a parent is passed; both return the result of bind on the freshly inflated root.
 */
package ru.quarezo.privacydot.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.quarezo.privacydot.R;

public final class ServerListHeaderUnreachableBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView availableServerHeader;

  private ServerListHeaderUnreachableBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView availableServerHeader) {
    this.rootView = rootView;
    this.availableServerHeader = availableServerHeader;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ServerListHeaderUnreachableBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ServerListHeaderUnreachableBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.server_list_header_unreachable, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ServerListHeaderUnreachableBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // Only one view is required, so when the error path below runs, id can only name
      // available_server_header.
      id = R.id.available_server_header;
      TextView availableServerHeader = ViewBindings.findChildViewById(rootView, id);
      if (availableServerHeader == null) {
        break missingId;
      }

      return new ServerListHeaderUnreachableBinding((ConstraintLayout) rootView,
          availableServerHeader);
    }
    // The message carries the full resource name of the missing id, taken from the root's
    // Resources, which ties the failure to this layout's view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
