package androidx.coordinatorlayout;

public final class R {

    public static final class attr {
        public static final int coordinatorLayoutStyle = 2130968909;
        public static final int keylines = 2130969206;
        public static final int layout_anchor = 2130969217;
        public static final int layout_anchorGravity = 2130969218;
        public static final int layout_behavior = 2130969219;
        public static final int layout_dodgeInsetEdges = 2130969268;
        public static final int layout_insetEdge = 2130969278;
        public static final int layout_keyline = 2130969279;
        public static final int statusBarBackground = 2130969630;

        private attr() {
        }
    }

    public static final class id {
        public static final int bottom = 2131361904;
        public static final int end = 2131361995;
        public static final int left = 2131362061;
        public static final int none = 2131362147;
        public static final int right = 2131362198;
        public static final int start = 2131362282;
        public static final int top = 2131362330;

        private id() {
        }
    }

    public static final class style {
        public static final int Widget_Support_CoordinatorLayout = 2131887217;

        private style() {
        }
    }

    public static final class styleable {
        public static final int CoordinatorLayout_Layout_android_layout_gravity = 0;
        public static final int CoordinatorLayout_Layout_layout_anchor = 1;
        public static final int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static final int CoordinatorLayout_Layout_layout_behavior = 3;
        public static final int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        public static final int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static final int CoordinatorLayout_Layout_layout_keyline = 6;
        public static final int CoordinatorLayout_keylines = 0;
        public static final int CoordinatorLayout_statusBarBackground = 1;
        public static final int[] CoordinatorLayout = {com.jop.train.R.attr.keylines, com.jop.train.R.attr.statusBarBackground};
        public static final int[] CoordinatorLayout_Layout = {16842931, com.jop.train.R.attr.layout_anchor, com.jop.train.R.attr.layout_anchorGravity, com.jop.train.R.attr.layout_behavior, com.jop.train.R.attr.layout_dodgeInsetEdges, com.jop.train.R.attr.layout_insetEdge, com.jop.train.R.attr.layout_keyline};

        private styleable() {
        }
    }

    private R() {
    }
}
