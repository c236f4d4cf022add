/*
 * Binds the account_subscription_info layout to its ConstraintLayout root and the
 * accountInfoSubscription text view. Both inflate variants pass the inflated root to bind, which
 * throws NullPointerException naming the missing id if the text view is not found.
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

public final class AccountSubscriptionInfoBinding implements ViewBinding {

    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final TextView accountInfoSubscription;

    private AccountSubscriptionInfoBinding(@NonNull ConstraintLayout rootView,
                                           @NonNull TextView accountInfoSubscription) {
        this.rootView = rootView;
        this.accountInfoSubscription = accountInfoSubscription;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static AccountSubscriptionInfoBinding inflate(@NonNull LayoutInflater inflater) {
        // Same as passing a null parent and no attaching, so the root gets no parent layout
        // parameters.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static AccountSubscriptionInfoBinding inflate(@NonNull LayoutInflater inflater,
                                                         @Nullable ViewGroup parent, boolean attachToParent) {
        // Any given parent only shapes the layout parameters here; attaching waits for the flag
        // check, which needs a non-null parent when the flag is true.
        View root = inflater.inflate(R.layout.account_subscription_info, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static AccountSubscriptionInfoBinding bind(@NonNull View rootView) {
        // A failed lookup breaks out with the id of the missing view.
        int id;
        missingId: {
            id = R.id.account_info_subscription;
            TextView accountInfoSubscription = ViewBindings.findChildViewById(rootView, id);
            if (accountInfoSubscription == null) {
                break missingId;
            }

            // The root must be a ConstraintLayout, or this cast throws ClassCastException.
            return new AccountSubscriptionInfoBinding((ConstraintLayout) rootView,
                    accountInfoSubscription);
        }
        // getResourceName gives the package:type/name form of the id for the exception text.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
