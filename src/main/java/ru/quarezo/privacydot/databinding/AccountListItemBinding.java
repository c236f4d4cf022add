/*
 * Binds the account_list_item layout, a ConstraintLayout holding a name text view and a value text
 * view, to typed fields. Both inflate overloads end in bind, which looks up each child by id in a
 * fixed order. bind throws NullPointerException naming the first id it cannot find, so a binding
 * is built only when both views are present.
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

public final class AccountListItemBinding implements ViewBinding {

    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final TextView propertyName;

    @NonNull
    public final TextView propertyValue;

    private AccountListItemBinding(@NonNull ConstraintLayout rootView, @NonNull TextView propertyName,
                                   @NonNull TextView propertyValue) {
        this.rootView = rootView;
        this.propertyName = propertyName;
        this.propertyValue = propertyValue;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static AccountListItemBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the root is inflated without parent layout parameters and is left
        // unattached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static AccountListItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                                 boolean attachToParent) {
        // Inflating with attach set to false returns the layout's own root view. A given parent
        // only supplies layout parameters, and the root is added to it afterwards only on request,
        // so attachToParent true needs a non-null parent.
        View root = inflater.inflate(R.layout.account_list_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static AccountListItemBinding bind(@NonNull View rootView) {
        // A failed lookup breaks out with the id of the missing view.
        int id;
        missingId: {
            id = R.id.property_name;
            TextView propertyName = ViewBindings.findChildViewById(rootView, id);
            if (propertyName == null) {
                break missingId;
            }

            id = R.id.property_value;
            TextView propertyValue = ViewBindings.findChildViewById(rootView, id);
            if (propertyValue == null) {
                break missingId;
            }

            // The cast expects the layout's root to be a ConstraintLayout; any other root throws
            // ClassCastException.
            return new AccountListItemBinding((ConstraintLayout) rootView, propertyName, propertyValue);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
