// Stand-in for KProgressHUD (com.kaopiz.kprogresshud): a small dialog with a spinner or a progress bar, a label and a details label.
package com.kaopiz.kprogresshud;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class KProgressHUD {

    public enum Style { SPIN_INDETERMINATE, ANNULAR_DETERMINATE }

    private final Context context;
    private Dialog dialog;
    private ProgressBar spinner, bar;
    private TextView labelView, detailsView;
    private Style style = Style.SPIN_INDETERMINATE;
    private String label, details;
    private int maxProgress = 100, progress, width, height;
    private boolean cancellable, autoDismiss = true;

    private KProgressHUD(Context context) {
        this.context = context;
    }

    public static KProgressHUD create(Context context) {
        return new KProgressHUD(context);
    }

    public KProgressHUD setStyle(Style style) {
        this.style = style;
        update();
        return this;
    }

    public KProgressHUD setLabel(String label) {
        this.label = label;
        update();
        return this;
    }

    public KProgressHUD setDetailsLabel(String detailsLabel) {
        this.details = detailsLabel;
        update();
        return this;
    }

    public KProgressHUD setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
        update();
        return this;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        update();
        if (autoDismiss && progress >= maxProgress)
            dismiss();
    }

    public KProgressHUD setCancellable(boolean cancellable) {
        this.cancellable = cancellable;
        update();
        return this;
    }

    public KProgressHUD setAutoDismiss(boolean autoDismiss) {
        this.autoDismiss = autoDismiss;
        return this;
    }

    // width and height in dp
    public KProgressHUD setSize(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    public KProgressHUD show() {
        if (dialog == null)
            build();
        if (!dialog.isShowing())
            dialog.show();
        return this;
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void dismiss() {
        if (isShowing())
            dialog.dismiss();
    }

    private void build() {
        float dp = context.getResources().getDisplayMetrics().density;
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setPadding((int) (16 * dp), (int) (16 * dp), (int) (16 * dp), (int) (16 * dp));
        box.setMinimumWidth((int) (width * dp));
        box.setMinimumHeight((int) (height * dp));
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xCC000000);
        background.setCornerRadius(10 * dp);
        box.setBackground(background);
        spinner = new ProgressBar(context);
        box.addView(spinner);
        // ANNULAR_DETERMINATE is drawn as this plain horizontal bar, where KProgressHUD draws a
        // ring that fills with progress.
        bar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        box.addView(bar, new LinearLayout.LayoutParams((int) (120 * dp), LinearLayout.LayoutParams.WRAP_CONTENT));
        labelView = new TextView(context);
        labelView.setTextColor(Color.WHITE);
        box.addView(labelView);
        detailsView = new TextView(context);
        detailsView.setTextColor(Color.WHITE);
        box.addView(detailsView);
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(box);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        update();
    }

    private void update() {
        if (dialog == null)
            return;
        boolean determinate = style == Style.ANNULAR_DETERMINATE;
        spinner.setVisibility(determinate ? View.GONE : View.VISIBLE);
        bar.setVisibility(determinate ? View.VISIBLE : View.GONE);
        bar.setMax(maxProgress);
        bar.setProgress(progress);
        labelView.setText(label);
        labelView.setVisibility(label == null ? View.GONE : View.VISIBLE);
        detailsView.setText(details);
        detailsView.setVisibility(details == null ? View.GONE : View.VISIBLE);
        dialog.setCancelable(cancellable);
    }
}
