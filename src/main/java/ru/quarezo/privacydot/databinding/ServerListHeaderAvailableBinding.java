/*
 * Binds the server_list_header_available layout, exposing its ConstraintLayout root and the one
 * TextView with id available_server_header. inflate creates the view tree and hands it to bind,
 * which fails with a NullPointerException naming the id if that TextView is absent.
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

public final class ServerListHeaderAvailableBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView availableServerHeader;

  private ServerListHeaderAvailableBinding(@NonNull ConstraintLayout rootView,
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
  public static ServerListHeaderAvailableBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater cannot build layout params for the root, so its layout_
    // attributes are lost. Callers must attach the root themselves.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ServerListHeaderAvailableBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.server_list_header_available, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ServerListHeaderAvailableBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.available_server_header;
      // findChildViewById searches the root's descendants for the id. A null result breaks out of
      // the labelled block to the error below instead of returning.
      TextView availableServerHeader = ViewBindings.findChildViewById(rootView, id);
      if (availableServerHeader == null) {
        break missingId;
      }

      return new ServerListHeaderAvailableBinding((ConstraintLayout) rootView,
          availableServerHeader);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
