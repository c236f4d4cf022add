/*
 * Binds the views of the activity_server_selector layout to typed fields: a back button, a
 * swipe-refresh container with a scroll view, several LinearLayout lists, a heading text and a
 * CoordinatorLayout. The inflate overloads build the tree and pass its root to bind, which
 * requires every listed child and throws on the first missing one. The root is a FrameLayout and
 * is exposed twice, through getRoot and through serverPicker, which hold the same object.
 */
package ru.quarezo.privacydot.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.quarezo.privacydot.R;

public final class ActivityServerSelectorBinding implements ViewBinding {
  /**
   * Backs getRoot and is the view that was passed to bind.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout availableServersList;

  @NonNull
  public final TextView availableServersText;

  @NonNull
  public final ScrollView availableServersView;

  @NonNull
  public final Button backServerSelector;

  @NonNull
  public final CoordinatorLayout bottomSheetPremiumRequired;

  @NonNull
  public final LinearLayout downServersList;

  @NonNull
  public final LinearLayout premiumServersList;

  /**
   * Same object as rootView, taken from a cast in bind rather than from a lookup by id.
   */
  @NonNull
  public final FrameLayout serverPicker;

  @NonNull
  public final LinearLayout serverPickerTable;

  @NonNull
  public final LinearLayout serversList;

  @NonNull
  public final SwipeRefreshLayout swipeContainerAvailableServersView;

  private ActivityServerSelectorBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout availableServersList, @NonNull TextView availableServersText,
      @NonNull ScrollView availableServersView, @NonNull Button backServerSelector,
      @NonNull CoordinatorLayout bottomSheetPremiumRequired,
      @NonNull LinearLayout downServersList, @NonNull LinearLayout premiumServersList,
      @NonNull FrameLayout serverPicker, @NonNull LinearLayout serverPickerTable,
      @NonNull LinearLayout serversList,
      @NonNull SwipeRefreshLayout swipeContainerAvailableServersView) {
    this.rootView = rootView;
    this.availableServersList = availableServersList;
    this.availableServersText = availableServersText;
    this.availableServersView = availableServersView;
    this.backServerSelector = backServerSelector;
    this.bottomSheetPremiumRequired = bottomSheetPremiumRequired;
    this.downServersList = downServersList;
    this.premiumServersList = premiumServersList;
    this.serverPicker = serverPicker;
    this.serverPickerTable = serverPickerTable;
    this.serversList = serversList;
    this.swipeContainerAvailableServersView = swipeContainerAvailableServersView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityServerSelectorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent only supplies layout parameters during inflation; the root is added separately and
   * only when attachToParent is true, so true with a null parent makes addView throw a
   * NullPointerException.
   */
  @NonNull
  public static ActivityServerSelectorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_server_selector, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityServerSelectorBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // Lookups run in field order and id is reassigned before each, so with both
      // down_servers_list and servers_list absent the exception names down_servers_list.
      id = R.id.available_servers_list;
      LinearLayout availableServersList = ViewBindings.findChildViewById(rootView, id);
      if (availableServersList == null) {
        break missingId;
      }

      id = R.id.available_servers_text;
      TextView availableServersText = ViewBindings.findChildViewById(rootView, id);
      if (availableServersText == null) {
        break missingId;
      }

      id = R.id.available_servers_view;
      ScrollView availableServersView = ViewBindings.findChildViewById(rootView, id);
      if (availableServersView == null) {
        break missingId;
      }

      id = R.id.back_server_selector;
      Button backServerSelector = ViewBindings.findChildViewById(rootView, id);
      if (backServerSelector == null) {
        break missingId;
      }

      id = R.id.bottom_sheet_premium_required;
      CoordinatorLayout bottomSheetPremiumRequired = ViewBindings.findChildViewById(rootView, id);
      if (bottomSheetPremiumRequired == null) {
        break missingId;
      }

      id = R.id.down_servers_list;
      LinearLayout downServersList = ViewBindings.findChildViewById(rootView, id);
      if (downServersList == null) {
        break missingId;
      }

      id = R.id.premium_servers_list;
      LinearLayout premiumServersList = ViewBindings.findChildViewById(rootView, id);
      if (premiumServersList == null) {
        break missingId;
      }

      // The root itself is used here instead of a lookup, so it is never checked by id; a root
      // that is not a FrameLayout throws ClassCastException at this point, but only after the
      // seven lookups above pass, so an absent earlier view is reported first.
      FrameLayout serverPicker = (FrameLayout) rootView;

      id = R.id.server_picker_table;
      LinearLayout serverPickerTable = ViewBindings.findChildViewById(rootView, id);
      if (serverPickerTable == null) {
        break missingId;
      }

      id = R.id.servers_list;
      LinearLayout serversList = ViewBindings.findChildViewById(rootView, id);
      if (serversList == null) {
        break missingId;
      }

      id = R.id.swipeContainer_available_servers_view;
      SwipeRefreshLayout swipeContainerAvailableServersView = ViewBindings.findChildViewById(rootView, id);
      if (swipeContainerAvailableServersView == null) {
        break missingId;
      }

      // This second cast of rootView cannot fail, because the cast for serverPicker on the same
      // object already succeeded.
      return new ActivityServerSelectorBinding((FrameLayout) rootView, availableServersList,
          availableServersText, availableServersView, backServerSelector, bottomSheetPremiumRequired,
          downServersList, premiumServersList, serverPicker, serverPickerTable, serversList,
          swipeContainerAvailableServersView);
    }
    // The message carries the resource name of the id held when the block was left, not its
    // integer value.
    String missingId = rootView.getResources().getResourceName(id);
    // Example message: "Missing required view with ID: ru.quarezo.privacydot:id/servers_list".
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
