/*
 * Binds the views of the activity_main layout to typed fields: a top bar with a version chip,
 * connection buttons, status and address texts, an indicator layout and a server picker button.
 * The inflate overloads build the tree and hand its root to bind, which looks up each child in a
 * fixed order and throws on the first required one that is absent. InitiateConnection is looked up
 * without a check, so it is the only field that may be null; every other field is non-null once
 * bind returns.
 */
package ru.quarezo.privacydot.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.chip.Chip;

import ru.quarezo.privacydot.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Returned by getRoot; it is the view that was passed to bind.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * May be null after bind, so code that uses it must check first, unlike
   * InitiateConnectionCompact, which bind requires.
   */
  @Nullable
  public final Button InitiateConnection;

  @NonNull
  public final Button InitiateConnectionCompact;

  @NonNull
  public final Button connectionSettingsButton;

  @NonNull
  public final TextView connectionStatus;

  @NonNull
  public final LinearLayout connectionUnavailableIndicator;

  @NonNull
  public final ConstraintLayout constraintLayout;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final ImageView imageView4;

  @NonNull
  public final TextView ipAddress;

  @NonNull
  public final TextView logoText;

  @NonNull
  public final Button serverPickerButton;

  @NonNull
  public final ConstraintLayout topBar;

  @NonNull
  public final Chip versionIndicator;

  private ActivityMainBinding(@NonNull ConstraintLayout rootView,
      @Nullable Button InitiateConnection, @NonNull Button InitiateConnectionCompact,
      @NonNull Button connectionSettingsButton, @NonNull TextView connectionStatus,
      @NonNull LinearLayout connectionUnavailableIndicator,
      @NonNull ConstraintLayout constraintLayout, @NonNull ImageView imageView,
      @NonNull ImageView imageView4, @NonNull TextView ipAddress, @NonNull TextView logoText,
      @NonNull Button serverPickerButton, @NonNull ConstraintLayout topBar,
      @NonNull Chip versionIndicator) {
    this.rootView = rootView;
    this.InitiateConnection = InitiateConnection;
    this.InitiateConnectionCompact = InitiateConnectionCompact;
    this.connectionSettingsButton = connectionSettingsButton;
    this.connectionStatus = connectionStatus;
    this.connectionUnavailableIndicator = connectionUnavailableIndicator;
    this.constraintLayout = constraintLayout;
    this.imageView = imageView;
    this.imageView4 = imageView4;
    this.ipAddress = ipAddress;
    this.logoText = logoText;
    this.serverPickerButton = serverPickerButton;
    this.topBar = topBar;
    this.versionIndicator = versionIndicator;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent only supplies layout parameters during inflation; adding happens separately and
   * only when attachToParent is true, so passing true with a null parent makes addView throw a
   * NullPointerException.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // Optional view: not present in every layout variant
      Button InitiateConnection = ViewBindings.findChildViewById(rootView, R.id.InitiateConnection);

      // Every break below comes after id is assigned, which Java's definite-assignment rule needs
      // before id is read after the block; with both logo_text and top_bar absent, logo_text is
      // the one reported because it is checked first.
      id = R.id.InitiateConnectionCompact;
      Button InitiateConnectionCompact = ViewBindings.findChildViewById(rootView, id);
      if (InitiateConnectionCompact == null) {
        break missingId;
      }

      id = R.id.connection_settings_button;
      Button connectionSettingsButton = ViewBindings.findChildViewById(rootView, id);
      if (connectionSettingsButton == null) {
        break missingId;
      }

      id = R.id.connectionStatus;
      TextView connectionStatus = ViewBindings.findChildViewById(rootView, id);
      if (connectionStatus == null) {
        break missingId;
      }

      id = R.id.connection_unavailable_indicator;
      LinearLayout connectionUnavailableIndicator = ViewBindings.findChildViewById(rootView, id);
      if (connectionUnavailableIndicator == null) {
        break missingId;
      }

      id = R.id.constraintLayout;
      ConstraintLayout constraintLayout = ViewBindings.findChildViewById(rootView, id);
      if (constraintLayout == null) {
        break missingId;
      }

      id = R.id.imageView;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.imageView4;
      ImageView imageView4 = ViewBindings.findChildViewById(rootView, id);
      if (imageView4 == null) {
        break missingId;
      }

      id = R.id.ipAddress;
      TextView ipAddress = ViewBindings.findChildViewById(rootView, id);
      if (ipAddress == null) {
        break missingId;
      }

      id = R.id.logo_text;
      TextView logoText = ViewBindings.findChildViewById(rootView, id);
      if (logoText == null) {
        break missingId;
      }

      id = R.id.server_picker_button;
      Button serverPickerButton = ViewBindings.findChildViewById(rootView, id);
      if (serverPickerButton == null) {
        break missingId;
      }

      id = R.id.top_bar;
      ConstraintLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.version_indicator;
      Chip versionIndicator = ViewBindings.findChildViewById(rootView, id);
      if (versionIndicator == null) {
        break missingId;
      }

      // rootView is cast only here, after all required lookups succeed, so a root of another type
      // surfaces as ClassCastException only once every required child was found.
      return new ActivityMainBinding((ConstraintLayout) rootView, InitiateConnection,
          InitiateConnectionCompact, connectionSettingsButton, connectionStatus,
          connectionUnavailableIndicator, constraintLayout, imageView, imageView4, ipAddress,
          logoText, serverPickerButton, topBar, versionIndicator);
    }
    // The numeric id is turned into its full resource name so the message identifies the view
    // rather than showing a number.
    String missingId = rootView.getResources().getResourceName(id);
    // Example: a layout without top_bar throws "Missing required view with ID:
    // ru.quarezo.privacydot:id/top_bar".
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
