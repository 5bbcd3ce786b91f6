/*
 * Builds a notice dialog from the dialog_custom_ly layout, with a title, a text body, up to two
 * buttons and an optional "don't show again" checkbox. The two long showNoticeDialog overloads do
 * the work: each inflates the layout, applies the theme, and sizes the window through
 * fitDialogWidth, which uses the screen-size helpers and dp2px. Each then attaches listener
 * objects built from the caller's callbacks and the dialog. The short overloads and Builder.show
 * only forward to them with defaults. Every path returns null instead of a dialog when the context
 * is null, the content is empty, the layout cannot be loaded or the activity is finishing.
 */
package com.zenraren.pvs.permission;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtenor.multiaccount.assist.R;

/**
 * 提示消息的弹窗工具
 */
public class NoticeDialogUtil {
    /**
     * Button callback handed to LeftClickListener and RightClickListener, each of which is
     * constructed with this callback and the dialog the button belongs to.
     */
    public interface DialogClickCallback {
        void onLeftClick(Dialog dialog);

        void onRightClick(Dialog dialog);
    }

    /**
     * Passed to CheckedChangeListener for the cb_noToast checkbox, which is wired only when
     * showCheckbox is true and the ll_checkbox row is found.
     */
    public interface NoToastCallback {
        void onNoToastChecked(boolean checked);
    }

    @Deprecated
    public static Dialog showNoticeDialog(Context context, boolean isContentCenter, CharSequence contentStr, boolean hideLeft,
                                          String leftString, String rightString, DialogClickCallback callback, boolean showCheckbox, NoToastCallback checkCallback) {
        // Forwards with a null title, so the title view keeps the text from the layout.
        return showNoticeDialog(context, isContentCenter, contentStr, hideLeft, leftString, rightString, callback, showCheckbox, checkCallback, null);
    }

    @Deprecated
    public static Dialog showNoticeDialog(Context context, boolean isContentCenter, CharSequence contentStr, boolean hideLeft,
                                          String leftString, String rightString, DialogClickCallback callback, boolean showCheckbox, NoToastCallback checkCallback,
                                          String titleStr) {
        // Stays null on the empty-content and finishing-activity paths, and that null is what the
        // method returns.
        Dialog dialog = null;
        if (context == null) {
            Log.d("CustomNoticeDialogUtil", "getNoticeDialog context is null");
            return null;
        }
        // Null or empty content produces no dialog at all, so the method returns null.
        if (TextUtils.isEmpty(contentStr)) {
            Log.d("CustomNoticeDialogUtil", "content is empty");
        } else {
            View loadMoreLayout = ResourceUtil.getLayoutView(context, "dialog_custom_ly");
            if (loadMoreLayout == null) {
                return null;
            }
            int theme = ResourceUtil.getStyleId(context, "pop_custom_dialog_theme");
            // The dialog is constructed before the finishing check. The cast requires the context
            // to be an Activity.
            dialog = new Dialog(context, theme);
            if (((Activity) context).isFinishing()) {
                Log.d("CustomNoticeDialogUtil", "activity is finish");
                // Dropping the reference makes the method return null for an activity that is
                // finishing.
                dialog = null;
            } else {
                dialog.setContentView(loadMoreLayout);
                //不再提示
                if (showCheckbox) {
                    int noNoticeToggleId = ResourceUtil.getViewId(context, "ll_checkbox");
                    LinearLayout noNoticeHolder = (LinearLayout) loadMoreLayout.findViewById(noNoticeToggleId);
                    if (noNoticeHolder != null) {
                        noNoticeHolder.setVisibility(View.VISIBLE);
                        final CheckBox noNoticeCheckbox = (CheckBox) loadMoreLayout.findViewById(ResourceUtil.getViewId(context, "cb_noToast"));
                        // The checkbox is looked up only after its row is found. The row being
                        // present is taken to mean the checkbox is present too.
                        noNoticeCheckbox.setOnCheckedChangeListener(new CheckedChangeListener(checkCallback));
                    }
                } else {
                    int noNoticeToggleId = ResourceUtil.getViewId(context, "ll_checkbox");
                    LinearLayout noNoticeHolder = (LinearLayout) loadMoreLayout.findViewById(noNoticeToggleId);
                    if (noNoticeHolder != null) {
                        noNoticeHolder.setVisibility(View.GONE);
                    }

                }
                Window dialogWindow = dialog.getWindow();

                // getIdentifier resolves the color named dialog_bg_color in the app's own package,
                // and that color becomes the window background.
                dialogWindow.setBackgroundDrawableResource(context.getResources().getIdentifier("dialog_bg_color", "color", context.getPackageName()));

                WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                // MATCH_PARENT is the default width. fitDialogWidth may replace it with a fixed
                // pixel width, so it must run after this assignment and before setAttributes.
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                fitDialogWidth(context, lp);
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                lp.gravity = Gravity.CENTER;
                dialogWindow.setAttributes(lp);

                // This overload reaches the title view through the generated R.id.tv_title, not
                // through the name lookup used by the 11-argument overload.
                TextView titletv = (TextView)loadMoreLayout.findViewById(R.id.tv_title);
                if (!TextUtils.isEmpty(titleStr)) {
                    titletv.setText(titleStr);
                }
                if (titletv != null) {
                    // The cast means the title's parent must be a RelativeLayout. Horizontal
                    // centering is added in code on top of the layout's own rules.
                    RelativeLayout.LayoutParams ps = (RelativeLayout.LayoutParams)titletv.getLayoutParams();
                    ps.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                    titletv.setLayoutParams(ps);
                }

                int contentId = ResourceUtil.getViewId(context, "fl_content");
                if (contentId != 0) {
                    FrameLayout content = (FrameLayout) loadMoreLayout.findViewById(contentId);
                    // The body is built in code: a 16sp TextView with 15px of extra line spacing,
                    // inside a RelativeLayout wrapper that is centered in its parent.
                    if (content != null && !TextUtils.isEmpty(contentStr)) {
                        TextView contentTv = new TextView(context);
                        contentTv.setText(contentStr);
                        contentTv.setTextColor(ResourceUtil.getColor(context, "dialog_content_color"));
                        contentTv.setTextSize(16);
                        contentTv.setLineSpacing(15.0f, 1.0f);
                        // A true isContentCenter gives left gravity and false gives centered text.
                        // Builder passes its contentLeftAligned flag into this parameter.
                        if (isContentCenter) {
                            contentTv.setGravity(Gravity.LEFT);
                        } else {
                            contentTv.setGravity(Gravity.CENTER);
                        }
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        contentTv.setLayoutParams(layoutParams);
                        RelativeLayout.LayoutParams textparams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        textparams.addRule(RelativeLayout.CENTER_IN_PARENT);
                        RelativeLayout textlay = new RelativeLayout(context);
                        textlay.setLayoutParams(textparams);
                        textlay.addView(contentTv);
                        // Removing existing children leaves the content frame with exactly one
                        // body view, the wrapper added below.
                        if(content.getChildCount() > 0){
                            content.removeAllViews();
                        }
                        content.addView(textlay);
                    }
                }

                TextView leftBt = null;
                int leftId = ResourceUtil.getViewId(context, "tv_left");
                if (leftId != 0) {
                    leftBt = (TextView) loadMoreLayout.findViewById(leftId);
                    // GONE rather than INVISIBLE, so a hidden left button takes no layout space.
                    if (hideLeft) {
                        leftBt.setVisibility(View.GONE);
                    } else {
                        leftBt.setVisibility(View.VISIBLE);
                    }

                    // An empty label leaves the button's layout text in place. The same rule
                    // applies to the right button.
                    if (!TextUtils.isEmpty(leftString)) {
                        leftBt.setText(leftString);
                    }
                }

                if (leftBt != null) {
                    // The listener is attached only when the tv_left id resolved and the view was
                    // found.
                    leftBt.setOnClickListener(new LeftClickListener(callback, dialog));
                }

                int rightBtId = ResourceUtil.getViewId(context, "tv_right");
                TextView rightBt = null;
                if (rightBtId != 0) {
                    rightBt = (TextView) loadMoreLayout.findViewById(rightBtId);
                    // The right button always gets the dialog_bt_right_selector background,
                    // replacing whatever the layout set. setViewBackground logs instead of failing
                    // if the view is missing.
                    Drawable drawable = ResourceUtil.getDrawable(context, R.drawable.dialog_bt_right_selector);
                    setViewBackground(rightBt, drawable, "tv_right");

                    if (!TextUtils.isEmpty(rightString)) {
                        rightBt.setText(rightString);
                    }
                }

                if (rightBt != null) {
                    rightBt.setOnClickListener(new RightClickListener(callback, dialog));
                }
            }


        }
        return dialog;
    }

    /**
     * 获取 弹框
     *
     * @param contentStr 信息内容
     * @param hideLeft   是否隐藏左边按钮
     * @param leftString 左边按钮上的文字
     */
    @Deprecated
    public static Dialog showNoticeDialog(Context context, CharSequence contentStr, boolean hideLeft, String leftString, String rightString, DialogClickCallback callback) {
        // Short form: no title, centered body text and no checkbox.
        return showNoticeDialog(context, false, contentStr, hideLeft, leftString, rightString, callback, false, null);
    }

    /**
     * 获取 弹框
     */
    @Deprecated
    public static Dialog showNoticeDialog(Context context, CharSequence titleStr, boolean showTitle, boolean isContentCenter,
                                          CharSequence contentStr, boolean hideLeft, String leftString, String rightString,
                                          DialogClickCallback callback, boolean showCheckbox, NoToastCallback checkCallback) {
        // Same construction as the 10-argument overload. The differences are that the title view
        // is resolved by name and that this overload receives the title as a CharSequence.
        Dialog dialog = null;
        if (context == null) {
            Log.d("CustomNoticeDialogUtil", "getNoticeDialog context is null");
            return null;
        }
        if (TextUtils.isEmpty(contentStr)) {
            Log.d("CustomNoticeDialogUtil", "content is empty");
        } else {
            View loadMoreLayout = ResourceUtil.getLayoutView(context, "dialog_custom_ly");
            if (loadMoreLayout == null) {
                return null;
            }
            int theme = ResourceUtil.getStyleId(context, "pop_custom_dialog_theme");
            dialog = new Dialog(context, theme);
            // A finishing activity discards the freshly built dialog, and null is returned.
            if (((Activity) context).isFinishing()) {
                Log.d("CustomNoticeDialogUtil", "activity is finish");
                dialog = null;
            } else {
                dialog.setContentView(loadMoreLayout);
                //不再提示
                if (showCheckbox) {
                    int noNoticeToggleId = ResourceUtil.getViewId(context, "ll_checkbox");
                    LinearLayout noNoticeHolder = (LinearLayout) loadMoreLayout.findViewById(noNoticeToggleId);
                    if (noNoticeHolder != null) {
                        noNoticeHolder.setVisibility(View.VISIBLE);
                        final CheckBox noNoticeCheckbox = (CheckBox) loadMoreLayout.findViewById(ResourceUtil.getViewId(context, "cb_noToast"));
                        noNoticeCheckbox.setOnCheckedChangeListener(new CheckedChangeListener(checkCallback));
                    }
                } else {
                    int noNoticeToggleId = ResourceUtil.getViewId(context, "ll_checkbox");
                    LinearLayout noNoticeHolder = (LinearLayout) loadMoreLayout.findViewById(noNoticeToggleId);
                    if (noNoticeHolder != null) {
                        noNoticeHolder.setVisibility(View.GONE);
                    }

                }
                Window dialogWindow = dialog.getWindow();

                // The window background comes from the color resource named dialog_bg_color,
                // resolved in the app package.
                dialogWindow.setBackgroundDrawableResource(context.getResources().getIdentifier("dialog_bg_color", "color", context.getPackageName()));

                WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                // On wide screens this replaces the MATCH_PARENT width just set with a pixel width
                // of at most 360dp.
                fitDialogWidth(context, lp);
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                lp.gravity = Gravity.CENTER;
                dialogWindow.setAttributes(lp);

                // The title block is skipped entirely when the tv_title name does not resolve to a
                // non-zero id.
                int titleId = ResourceUtil.getViewId(context, "tv_title");
                if (titleId != 0) {
                    TextView titletv = (TextView) loadMoreLayout.findViewById(titleId);
                    // A non-empty titleStr overrides the layout text, and an empty one keeps it.
                    if (!TextUtils.isEmpty(titleStr)) {
                        titletv.setText(titleStr);
                    }
                    RelativeLayout.LayoutParams ps = (RelativeLayout.LayoutParams) titletv.getLayoutParams();
                    ps.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                    titletv.setLayoutParams(ps);
                }

                int contentId = ResourceUtil.getViewId(context, "fl_content");
                if (contentId != 0) {
                    FrameLayout content = (FrameLayout) loadMoreLayout.findViewById(contentId);
                    if (content != null && !TextUtils.isEmpty(contentStr)) {
                        TextView contentTv = new TextView(context);
                        contentTv.setText(contentStr);
                        contentTv.setTextColor(ResourceUtil.getColor(context, "dialog_content_color"));
                        contentTv.setTextSize(16);
                        contentTv.setLineSpacing(15.0f, 1.0f);
                        // true gives Gravity.LEFT, false gives Gravity.CENTER. This is the value
                        // Builder supplies from contentLeftAligned.
                        if (isContentCenter) {
                            contentTv.setGravity(Gravity.LEFT);
                        } else {
                            contentTv.setGravity(Gravity.CENTER);
                        }
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        contentTv.setLayoutParams(layoutParams);
                        RelativeLayout.LayoutParams textparams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        textparams.addRule(RelativeLayout.CENTER_IN_PARENT);
                        RelativeLayout textlay = new RelativeLayout(context);
                        textlay.setLayoutParams(textparams);
                        textlay.addView(contentTv);
                        // Clearing first keeps a single body view in fl_content.
                        if (content.getChildCount() > 0) {
                            content.removeAllViews();
                        }
                        content.addView(textlay);
                    }
                }

                TextView leftBt = null;
                int leftId = ResourceUtil.getViewId(context, "tv_left");
                if (leftId != 0) {
                    leftBt = (TextView) loadMoreLayout.findViewById(leftId);
                    // A hidden left button uses GONE, so it leaves no gap beside the right button.
                    if (hideLeft) {
                        leftBt.setVisibility(View.GONE);
                    } else {
                        leftBt.setVisibility(View.VISIBLE);
                    }

                    if (!TextUtils.isEmpty(leftString)) {
                        leftBt.setText(leftString);
                    }
                }

                if (leftBt != null) {
                    // The left listener is attached only when tv_left resolved to a non-zero id
                    // and the view lookup succeeded.
                    leftBt.setOnClickListener(new LeftClickListener(callback, dialog));
                }

                int rightBtId = ResourceUtil.getViewId(context, "tv_right");
                TextView rightBt = null;
                if (rightBtId != 0) {
                    rightBt = (TextView) loadMoreLayout.findViewById(rightBtId);
                    // The right-button selector drawable is applied in code regardless of the
                    // layout's background.
                    Drawable drawable = ResourceUtil.getDrawable(context, R.drawable.dialog_bt_right_selector);
                    setViewBackground(rightBt, drawable, "tv_right");

                    if (!TextUtils.isEmpty(rightString)) {
                        rightBt.setText(rightString);
                    }
                }

                if (rightBt != null) {
                    // The right listener gets the same callback and dialog as the left one, and is
                    // attached only when tv_right resolved and was found.
                    rightBt.setOnClickListener(new RightClickListener(callback, dialog));
                }
            }


        }
        return dialog;
    }

    /**
     * 兼容方法
     */
    public static void setViewBackground(View v, Drawable drawable, String name) {
        // setBackground exists from API 16 (JELLY_BEAN), and earlier versions use the older
        // setBackgroundDrawable. A null view is only logged, with name identifying which view was
        // missing.
        if (v != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                v.setBackground(drawable);
            } else {
                v.setBackgroundDrawable(drawable);
            }
        } else {
            Log.e("CustomNoticeDialogUtil", "setBgDrawable: view==null:" + name);
        }
    }

    /**
     * Narrows the dialog on wide screens only. Otherwise lp keeps the width the caller set.
     */
    private static void fitDialogWidth(Context context, WindowManager.LayoutParams lp) {
        int screenWidth = getScreenWidth(context);
        int screenHeight = getScreenHeight(context);
        // The aspect ratio is height divided by width. A 1920x1080 landscape screen gives 0.56,
        // below 1.3, so the width becomes getDialogWidth. A 1080x1920 portrait screen gives 1.78
        // and keeps MATCH_PARENT.
        if (screenHeight * 1.0 / screenWidth < 1.3f) {
            lp.width = getDialogWidth(context);
        }
    }

    /**
     * dp2px
     */
    public static int dp2px(Context context, float dpValue) {
        // Adding 0.5 before truncating rounds to the nearest pixel for positive values. For
        // example, 360dp at density 2.75 is 990.0, plus 0.5 truncates to 990.
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * density + 0.5f);
    }

    /**
     * Caps the dialog at 360dp or the screen width, whichever is smaller. At density 3 on a
     * 1920px-wide screen, 360dp is 1080px and is returned. On a 900px-wide screen, 900 is
     * returned.
     */
    public static int getDialogWidth(Context context) {
        int width = dp2px(context, 360);
        int screenWidth = getScreenWidth(context);
        if (width >= screenWidth) {
            return screenWidth;
        }
        return width;
    }

    /**
     * 获取屏幕高度
     */
    public static int getScreenHeight(Context context) {
        // Reads pixel height from the default display's DisplayMetrics. Its result and
        // getScreenWidth's feed the ratio test in fitDialogWidth.
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        Display display = windowManager.getDefaultDisplay();
        display.getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    /**
     * 获取屏幕宽度
     */
    public static int getScreenWidth(Context context) {
        // Pixel width of the default display. It is used both for the aspect-ratio test and as the
        // upper bound in getDialogWidth.
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        Display display = windowManager.getDefaultDisplay();
        display.getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    /**
     * 使用 builder模式优化 弹框参数太多问题
     */
    public static class Builder {
        /**
         * An empty title leaves the title view's layout text, because the dialog code sets only
         * non-empty titles.
         */
        CharSequence title = "";//标题
        boolean showTitle = true;//显示标题
        /**
         * Forwarded as isContentCenter. When true, the body text gets Gravity.LEFT, and when false
         * it is centered.
         */
        boolean contentLeftAligned = false;//字体靠左
        /**
         * This stays empty unless setContent is called, and show then returns null because empty
         * content produces no dialog.
         */
        CharSequence content = "";//显示内容
        boolean hideLeftButton = false;//隐藏左按钮
        /**
         * An empty label keeps the left button's layout text. The same applies to rightText.
         */
        String leftText = "";//左按钮文字
        String rightText = "";//右按钮
        DialogClickCallback clickListener = null;//左右按钮点击回调
        /**
         * When false, the ll_checkbox row is set to GONE and checkCallback is never wired.
         */
        boolean showCheckBox = false;//显示不再提示
        NoToastCallback checkCallback = null;

        public Builder setContentLeftAligned(boolean contentLeftAligned) {
            this.contentLeftAligned = contentLeftAligned;
            return this;
        }

        public Builder setContent(CharSequence content) {
            this.content = content;
            return this;
        }

        public Builder setHideLeftButton(boolean hideLeftButton) {
            this.hideLeftButton = hideLeftButton;
            return this;
        }

        public Builder setRightText(String rightText) {
            this.rightText = rightText;
            return this;
        }

        public Builder setClickListener(DialogClickCallback clickListener) {
            this.clickListener = clickListener;
            return this;
        }

        /**
         * Forwards every field to the 11-argument showNoticeDialog and returns its result. That
         * result is the configured dialog, or null in the same cases as that method.
         */
        public Dialog show(Context context) {
            return showNoticeDialog(context, title, showTitle, contentLeftAligned, content, hideLeftButton,
                    leftText, rightText, clickListener, showCheckBox, checkCallback);
        }
    }

}
