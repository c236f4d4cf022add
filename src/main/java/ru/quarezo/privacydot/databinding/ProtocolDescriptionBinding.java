/*
 * Gives typed access to the protocol_description layout: a LinearLayout root and four TextViews.
 * Both inflate overloads end in bind, which looks up the four ids in order and builds the object
 * only when every one is found. The first missing id ends the search and becomes a
 * NullPointerException naming that resource.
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

public final class ProtocolDescriptionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView protocolDescriptionText1;

  @NonNull
  public final TextView protocolDescriptionText2;

  @NonNull
  public final TextView protocolDescriptionText3;

  @NonNull
  public final TextView protocolDescriptionText4;

  private ProtocolDescriptionBinding(@NonNull LinearLayout rootView,
      @NonNull TextView protocolDescriptionText1, @NonNull TextView protocolDescriptionText2,
      @NonNull TextView protocolDescriptionText3, @NonNull TextView protocolDescriptionText4) {
    this.rootView = rootView;
    this.protocolDescriptionText1 = protocolDescriptionText1;
    this.protocolDescriptionText2 = protocolDescriptionText2;
    this.protocolDescriptionText3 = protocolDescriptionText3;
    this.protocolDescriptionText4 = protocolDescriptionText4;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ProtocolDescriptionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ProtocolDescriptionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach set to false even when attaching, so the returned view is the layout's
    // own root and not parent. Passing attachToParent true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.protocol_description, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ProtocolDescriptionBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // id is set before each lookup so that, after a break, it still holds the id that was not
      // found; when several views are missing, the earliest in this order is reported.
      id = R.id.protocol_description_text1;
      TextView protocolDescriptionText1 = ViewBindings.findChildViewById(rootView, id);
      if (protocolDescriptionText1 == null) {
        break missingId;
      }

      id = R.id.protocol_description_text2;
      TextView protocolDescriptionText2 = ViewBindings.findChildViewById(rootView, id);
      if (protocolDescriptionText2 == null) {
        break missingId;
      }

      id = R.id.protocol_description_text3;
      TextView protocolDescriptionText3 = ViewBindings.findChildViewById(rootView, id);
      if (protocolDescriptionText3 == null) {
        break missingId;
      }

      id = R.id.protocol_description_text4;
      TextView protocolDescriptionText4 = ViewBindings.findChildViewById(rootView, id);
      if (protocolDescriptionText4 == null) {
        break missingId;
      }

      // A root that is not a LinearLayout fails here with ClassCastException rather than with the
      // missing-view error.
      return new ProtocolDescriptionBinding((LinearLayout) rootView, protocolDescriptionText1,
          protocolDescriptionText2, protocolDescriptionText3, protocolDescriptionText4);
    }
    // getResourceName turns the numeric id into its resource name for the message, e.g.
    // protocol_description_text3 when the third lookup failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
