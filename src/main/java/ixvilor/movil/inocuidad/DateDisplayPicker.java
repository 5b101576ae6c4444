package ixvilor.movil.inocuidad;

import android.app.DatePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.DatePicker;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;

import app.inspection.DatePickerClickListener;
import ixvilor.movil.inocuidad2.R;

/**
 * A text field holding a "yyyy-MM-dd" date. A click opens a date picker on that date (today when
 * the text is not a date), and the picked date becomes the text.
 */
public class DateDisplayPicker extends TextView {

    public DateDisplayPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DateDisplayPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setHint(R.string.lbl_sin_fecha);
        setOnClickListener(new DatePickerClickListener(this));
    }

    public static void showPicker(final DateDisplayPicker picker) {
        Calendar date = Calendar.getInstance();
        String[] parts = picker.getText().toString().split("-");
        try {
            date.set(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[2]));
        } catch (RuntimeException notADate) {
            // today's date stays
        }
        new DatePickerDialog(picker.getContext(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                picker.setText(String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day));
            }
        }, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH)).show();
    }
}
