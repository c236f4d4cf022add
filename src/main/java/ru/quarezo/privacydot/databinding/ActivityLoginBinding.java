/*
 * Binds the activity_login layout to typed fields for its logo texts and image, two guidelines,
 * nested ConstraintLayouts, the username and password input layouts with their edit texts, and the
 * login and signup controls. inflate creates the view tree and passes it to bind, which checks
 * thirteen ids in a fixed order and throws NullPointerException naming the first missing one.
 * activityLogin is not looked up: it is the root itself, so it and rootView are the same object.
 */
package ru.quarezo.privacydot.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import ru.quarezo.privacydot.R;

public final class ActivityLoginBinding implements ViewBinding {

    @NonNull
    private final ConstraintLayout rootView;

    /**
     * Bound to R.id.Logo_text; logoText below is a different view, bound to R.id.logo_text, and
     * the two ids differ only by case.
     */
    @NonNull
    public final TextView LogoText;

    /**
     * The root view under a second name, set from the cast in bind rather than a lookup, so it can
     * never fail the missing-view check.
     */
    @NonNull
    public final ConstraintLayout activityLogin;

    @NonNull
    public final ConstraintLayout constraintLayout2;

    /**
     * guidelineMargin and guidelineMargin1 map to guideline_margin and guideline_margin_1.
     */
    @NonNull
    public final Guideline guidelineMargin;

    @NonNull
    public final Guideline guidelineMargin1;

    @NonNull
    public final ImageView imageView2;

    @NonNull
    public final ConstraintLayout inputs;

    @NonNull
    public final Button loginBtn;

    @NonNull
    public final TextView logoText;

    /**
     * password is the TextInputLayout container and passwordForm is the edit text; username and
     * usernameForm are paired the same way.
     */
    @NonNull
    public final TextInputLayout password;

    @NonNull
    public final TextInputEditText passwordForm;

    /**
     * Held as a TextView, so only TextView members can be reached through this field without a
     * cast.
     */
    @NonNull
    public final TextView signupBtn;

    @NonNull
    public final TextInputLayout username;

    @NonNull
    public final TextInputEditText usernameForm;

    /**
     * Private; instances come only from bind, after every view has been found.
     */
    private ActivityLoginBinding(@NonNull ConstraintLayout rootView, @NonNull TextView LogoText,
                                 @NonNull ConstraintLayout activityLogin,
                                 @NonNull ConstraintLayout constraintLayout2,
                                 @NonNull Guideline guidelineMargin, @NonNull Guideline guidelineMargin1,
                                 @NonNull ImageView imageView2, @NonNull ConstraintLayout inputs,
                                 @NonNull Button loginBtn, @NonNull TextView logoText,
                                 @NonNull TextInputLayout password, @NonNull TextInputEditText passwordForm,
                                 @NonNull TextView signupBtn, @NonNull TextInputLayout username,
                                 @NonNull TextInputEditText usernameForm) {
        this.rootView = rootView;
        this.LogoText = LogoText;
        this.activityLogin = activityLogin;
        this.constraintLayout2 = constraintLayout2;
        this.guidelineMargin = guidelineMargin;
        this.guidelineMargin1 = guidelineMargin1;
        this.imageView2 = imageView2;
        this.inputs = inputs;
        this.loginBtn = loginBtn;
        this.logoText = logoText;
        this.password = password;
        this.passwordForm = passwordForm;
        this.signupBtn = signupBtn;
        this.username = username;
        this.usernameForm = usernameForm;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates without a parent, so the root gets no parent layout parameters and stays
        // unattached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                               boolean attachToParent) {
        // Attach stays false so the returned view is the layout root. A given parent only supplies
        // layout parameters, and addView below attaches the root, which throws if attachToParent
        // is true and parent is null.
        View root = inflater.inflate(R.layout.activity_login, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityLoginBinding bind(@NonNull View rootView) {
        // A failed lookup breaks out with the id of the missing view.
        int id;
        missingId: {
            // The order matters for the message: if both Logo_text and password are missing, the
            // break happens at Logo_text and only that name is reported.
            id = R.id.Logo_text;
            TextView LogoText = ViewBindings.findChildViewById(rootView, id);
            if (LogoText == null) {
                break missingId;
            }

            // Cast without a null check; a root that is not a ConstraintLayout throws
            // ClassCastException here, before the remaining lookups run.
            ConstraintLayout activityLogin = (ConstraintLayout) rootView;

            id = R.id.constraintLayout2;
            ConstraintLayout constraintLayout2 = ViewBindings.findChildViewById(rootView, id);
            if (constraintLayout2 == null) {
                break missingId;
            }

            id = R.id.guideline_margin;
            Guideline guidelineMargin = ViewBindings.findChildViewById(rootView, id);
            if (guidelineMargin == null) {
                break missingId;
            }

            id = R.id.guideline_margin_1;
            Guideline guidelineMargin1 = ViewBindings.findChildViewById(rootView, id);
            if (guidelineMargin1 == null) {
                break missingId;
            }

            id = R.id.imageView2;
            ImageView imageView2 = ViewBindings.findChildViewById(rootView, id);
            if (imageView2 == null) {
                break missingId;
            }

            id = R.id.inputs;
            ConstraintLayout inputs = ViewBindings.findChildViewById(rootView, id);
            if (inputs == null) {
                break missingId;
            }

            id = R.id.login_btn;
            Button loginBtn = ViewBindings.findChildViewById(rootView, id);
            if (loginBtn == null) {
                break missingId;
            }

            // A separate lookup from Logo_text above; both views must exist for binding to
            // succeed.
            id = R.id.logo_text;
            TextView logoText = ViewBindings.findChildViewById(rootView, id);
            if (logoText == null) {
                break missingId;
            }

            id = R.id.password;
            TextInputLayout password = ViewBindings.findChildViewById(rootView, id);
            if (password == null) {
                break missingId;
            }

            id = R.id.password_form;
            TextInputEditText passwordForm = ViewBindings.findChildViewById(rootView, id);
            if (passwordForm == null) {
                break missingId;
            }

            id = R.id.signup_btn;
            TextView signupBtn = ViewBindings.findChildViewById(rootView, id);
            if (signupBtn == null) {
                break missingId;
            }

            id = R.id.username;
            TextInputLayout username = ViewBindings.findChildViewById(rootView, id);
            if (username == null) {
                break missingId;
            }

            id = R.id.username_form;
            TextInputEditText usernameForm = ViewBindings.findChildViewById(rootView, id);
            if (usernameForm == null) {
                break missingId;
            }

            // The root is passed twice, as rootView and as activityLogin, and both are the same
            // object.
            return new ActivityLoginBinding((ConstraintLayout) rootView, LogoText, activityLogin,
                    constraintLayout2, guidelineMargin, guidelineMargin1, imageView2, inputs, loginBtn,
                    logoText, password, passwordForm, signupBtn, username, usernameForm);
        }
        // Reached only through a break, so id holds the last id tried, which is the one that was
        // missing.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
