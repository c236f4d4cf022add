/*
 * Binds the server_picker_layout layout: a FrameLayout root, the TextView available_servers_text
 * and the LinearLayout server_picker_table. bind looks up the two children in order and throws a
 * NullPointerException naming the first one missing. The serverPicker field is not a separate
 * lookup but the root itself, so serverPicker and getRoot() return the same FrameLayout.
 */
package ru.quarezo.privacydot.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.quarezo.privacydot.R;

public final class ServerPickerLayoutBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView availableServersText;

  /**
   * Holds the same FrameLayout as rootView, taken from the root cast rather than from an id
   * search.
   */
  @NonNull
  public final FrameLayout serverPicker;

  @NonNull
  public final LinearLayout serverPickerTable;

  private ServerPickerLayoutBinding(@NonNull FrameLayout rootView,
      @NonNull TextView availableServersText, @NonNull FrameLayout serverPicker,
      @NonNull LinearLayout serverPickerTable) {
    this.rootView = rootView;
    this.availableServersText = availableServersText;
    this.serverPicker = serverPicker;
    this.serverPickerTable = serverPickerTable;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ServerPickerLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ServerPickerLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.server_picker_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ServerPickerLayoutBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.available_servers_text;
      TextView availableServersText = ViewBindings.findChildViewById(rootView, id);
      if (availableServersText == null) {
        break missingId;
      }

      // Taken by casting the root rather than by an id search. A root that is not a FrameLayout
      // throws ClassCastException here, before server_picker_table is checked.
      FrameLayout serverPicker = (FrameLayout) rootView;

      id = R.id.server_picker_table;
      // The lookup is typed by the assignment, so a view with this id that is not a LinearLayout
      // fails with ClassCastException rather than being reported missing.
      LinearLayout serverPickerTable = ViewBindings.findChildViewById(rootView, id);
      if (serverPickerTable == null) {
        break missingId;
      }

      return new ServerPickerLayoutBinding((FrameLayout) rootView, availableServersText,
          serverPicker, serverPickerTable);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
