/*
 * Binds the three text views of the autoserver_description layout, whose root is a LinearLayout,
 * to typed fields. Inflate creates the tree, and bind looks up each text in order and throws an
 * exception naming the first one missing.
 */
package ru.quarezo.privacydot.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.quarezo.privacydot.R;

public final class AutoserverDescriptionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView autoserverDescriptionText1;

  @NonNull
  public final TextView autoserverDescriptionText2;

  @NonNull
  public final TextView autoserverDescriptionText3;

  private AutoserverDescriptionBinding(@NonNull LinearLayout rootView,
      @NonNull TextView autoserverDescriptionText1, @NonNull TextView autoserverDescriptionText2,
      @NonNull TextView autoserverDescriptionText3) {
    this.rootView = rootView;
    this.autoserverDescriptionText1 = autoserverDescriptionText1;
    this.autoserverDescriptionText2 = autoserverDescriptionText2;
    this.autoserverDescriptionText3 = autoserverDescriptionText3;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AutoserverDescriptionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent only supplies layout parameters during inflation; the root is added separately and
   * only when attachToParent is true, which then needs a non-null parent for addView.
   */
  @NonNull
  public static AutoserverDescriptionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.autoserver_description, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AutoserverDescriptionBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // id is set before each lookup, so if text1 is present but text2 and text3 are not, the
      // break leaves id at autoserver_description_text2 and that is the name reported.
      id = R.id.autoserver_description_text1;
      TextView autoserverDescriptionText1 = ViewBindings.findChildViewById(rootView, id);
      if (autoserverDescriptionText1 == null) {
        break missingId;
      }

      id = R.id.autoserver_description_text2;
      TextView autoserverDescriptionText2 = ViewBindings.findChildViewById(rootView, id);
      if (autoserverDescriptionText2 == null) {
        break missingId;
      }

      id = R.id.autoserver_description_text3;
      TextView autoserverDescriptionText3 = ViewBindings.findChildViewById(rootView, id);
      if (autoserverDescriptionText3 == null) {
        break missingId;
      }

      // The root is cast only after all three texts are found; a root that is not a LinearLayout
      // throws ClassCastException here.
      return new AutoserverDescriptionBinding((LinearLayout) rootView, autoserverDescriptionText1,
          autoserverDescriptionText2, autoserverDescriptionText3);
    }
    // The resource name of the id held at the break makes the message name the view rather than a
    // number.
    String missingId = rootView.getResources().getResourceName(id);
    // Example message: "Missing required view with ID:
    // ru.quarezo.privacydot:id/autoserver_description_text2".
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
