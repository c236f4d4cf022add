/*
 * Binds the server_list_item_unavailable layout: a ConstraintLayout root with the TextViews
 * server_flag and server_name and, unlike server_list_item, no server_ping lookup. bind requires
 * both views, checks server_flag first, and otherwise throws a NullPointerException naming the
 * missing id. inflate only creates the tree and delegates to bind.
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

public final class ServerListItemUnavailableBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView serverFlag;

  @NonNull
  public final TextView serverName;

  private ServerListItemUnavailableBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView serverFlag, @NonNull TextView serverName) {
    this.rootView = rootView;
    this.serverFlag = serverFlag;
    this.serverName = serverName;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ServerListItemUnavailableBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ServerListItemUnavailableBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.server_list_item_unavailable, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ServerListItemUnavailableBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // Both ids are looked up under this root only, so the same ids in other row layouts do not
      // interfere.
      id = R.id.server_flag;
      TextView serverFlag = ViewBindings.findChildViewById(rootView, id);
      if (serverFlag == null) {
        break missingId;
      }

      id = R.id.server_name;
      TextView serverName = ViewBindings.findChildViewById(rootView, id);
      if (serverName == null) {
        break missingId;
      }

      // Reached only when neither lookup broke out; the root must be a ConstraintLayout or the
      // cast throws.
      return new ServerListItemUnavailableBinding((ConstraintLayout) rootView, serverFlag,
          serverName);
    }
    // id still holds the last value assigned, server_flag or server_name, whichever lookup
    // returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
