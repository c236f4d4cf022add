/*
 * Binds the server_list_item layout, a ConstraintLayout root with the TextViews server_flag,
 * server_name and server_ping. bind looks the three ids up in that order and returns a binding
 * only when all three exist. Otherwise it throws a NullPointerException naming the first id it
 * could not find.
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

public final class ServerListItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView serverFlag;

  @NonNull
  public final TextView serverName;

  @NonNull
  public final TextView serverPing;

  private ServerListItemBinding(@NonNull ConstraintLayout rootView, @NonNull TextView serverFlag,
      @NonNull TextView serverName, @NonNull TextView serverPing) {
    this.rootView = rootView;
    this.serverFlag = serverFlag;
    this.serverName = serverName;
    this.serverPing = serverPing;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ServerListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ServerListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false keeps the root's layout_ attributes without adding
    // the view. Only attachToParent true adds it, and then parent must be non-null.
    View root = inflater.inflate(R.layout.server_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ServerListItemBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // If server_flag and server_ping were both missing, the error would name server_flag, since
      // the search stops at the first null.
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

      id = R.id.server_ping;
      TextView serverPing = ViewBindings.findChildViewById(rootView, id);
      if (serverPing == null) {
        break missingId;
      }

      // All three TextViews are non-null here; the cast requires a ConstraintLayout root.
      return new ServerListItemBinding((ConstraintLayout) rootView, serverFlag, serverName,
          serverPing);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
