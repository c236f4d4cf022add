/*
 * Binds the server_list_header_premium layout to a ConstraintLayout root and one TextView. That
 * TextView uses the id available_server_header, the same id the available and unreachable headers
 * bind, so the field name matches theirs although the layout differs. bind throws a
 * NullPointerException naming the id when it finds no such view.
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

public final class ServerListHeaderPremiumBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView availableServerHeader;

  private ServerListHeaderPremiumBinding(@NonNull ConstraintLayout rootView,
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
  public static ServerListHeaderPremiumBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ServerListHeaderPremiumBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // When a parent is given, it is used here only for layout params. The view is added to it
    // afterwards only if attachToParent is true, and a null parent then throws at addView.
    View root = inflater.inflate(R.layout.server_list_header_premium, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ServerListHeaderPremiumBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.available_server_header;
      TextView availableServerHeader = ViewBindings.findChildViewById(rootView, id);
      if (availableServerHeader == null) {
        break missingId;
      }

      // The cast requires the layout root to be a ConstraintLayout.
      return new ServerListHeaderPremiumBinding((ConstraintLayout) rootView,
          availableServerHeader);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
