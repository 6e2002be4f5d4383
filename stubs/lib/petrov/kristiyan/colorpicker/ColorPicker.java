// Stand-in for the ColorPicker colour-picker dialog (library not served here): a small replacement, an AlertDialog with
// a grid of colour swatches (tagged with their position) and OK/Cancel buttons; a tap on a swatch calls back with its
// position and colour and closes the dialog; the buttons and Back close it through onCancel.
package petrov.kristiyan.colorpicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ColorPicker {
    public interface OnFastChooseColorListener {
        void setOnFastChooseColorListener(int position, int color);

        void onCancel();
    }

    private static final List<String> DEFAULT_COLORS = Arrays.asList("#F44336", "#E91E63", "#9C27B0", "#3F51B5",
            "#2196F3", "#009688", "#4CAF50", "#FFEB3B", "#FF9800", "#795548", "#9E9E9E", "#000000", "#FFFFFF");

    private final Activity activity;
    private final Button positiveButton, negativeButton;
    private final List<Integer> colors = new ArrayList<>();
    private int columns = 5;
    private Integer defaultColor;
    private boolean round;
    private String title;
    private OnFastChooseColorListener listener;

    public ColorPicker(Activity activity) {
        this.activity = activity;
        positiveButton = new Button(activity);
        positiveButton.setText(android.R.string.ok);
        negativeButton = new Button(activity);
        negativeButton.setText(android.R.string.cancel);
        setColors(DEFAULT_COLORS);
    }

    public Button getPositiveButton() { return positiveButton; }

    public Button getNegativeButton() { return negativeButton; }

    public ColorPicker setColors(List<String> hexColors) {
        colors.clear();
        for (String hex : hexColors) colors.add(Color.parseColor(hex.trim()));
        return this;
    }

    public ColorPicker setDefaultColorButton(int color) { defaultColor = color; return this; }

    public ColorPicker setColumns(int columns) { this.columns = columns; return this; }

    public ColorPicker setTitle(String title) { this.title = title; return this; }

    public ColorPicker setRoundColorButton(boolean round) { this.round = round; return this; }

    public ColorPicker setOnFastChooseColorListener(OnFastChooseColorListener listener) { this.listener = listener; return this; }

    public void show() {
        float dp = activity.getResources().getDisplayMetrics().density;
        GridLayout grid = new GridLayout(activity);
        grid.setColumnCount(columns);
        AlertDialog[] dialog = new AlertDialog[1];
        for (int i = 0; i < colors.size(); i++) {
            final int position = i, color = colors.get(i);
            boolean chosen = defaultColor != null && defaultColor == color;
            int luma = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
            GradientDrawable swatch = new GradientDrawable();
            swatch.setShape(round ? GradientDrawable.OVAL : GradientDrawable.RECTANGLE);
            swatch.setColor(color);
            swatch.setStroke(Math.round((chosen ? 4 : 1) * dp), chosen ? (luma > 128 ? Color.BLACK : Color.WHITE) : Color.GRAY);
            View view = new View(activity);
            view.setBackground(swatch);
            view.setTag(position);
            view.setOnClickListener(v -> {
                if (listener != null) listener.setOnFastChooseColorListener(position, color);
                dialog[0].dismiss();
            });
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = params.height = Math.round(40 * dp);
            params.setMargins(Math.round(4 * dp), Math.round(4 * dp), Math.round(4 * dp), Math.round(4 * dp));
            grid.addView(view, params);
        }
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(grid, new ScrollView.LayoutParams(ScrollView.LayoutParams.WRAP_CONTENT, ScrollView.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
        LinearLayout buttons = new LinearLayout(activity);
        buttons.setGravity(Gravity.END);
        buttons.addView(negativeButton);
        buttons.addView(positiveButton);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        root.addView(buttons);
        dialog[0] = new AlertDialog.Builder(activity).setTitle(title).setView(root)
                .setOnCancelListener(d -> { if (listener != null) listener.onCancel(); }).create();
        positiveButton.setOnClickListener(v -> dialog[0].cancel());
        negativeButton.setOnClickListener(v -> dialog[0].cancel());
        dialog[0].show();
    }
}
