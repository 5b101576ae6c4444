package ixvilor.movil.inocuidad;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;

import app.inspection.AppTestBase;

/**
 * The start: launches main as a launcher would (permissions granted, server setting pointed at
 * the stand-in server, first-run phone code answered) and prints the screen that is shown.
 * Run with: mvn -B -q test -Dtest=StartApp -Dtest.output.toFile=false
 */
public class StartApp extends AppTestBase {
    @Test
    public void start() {
        // The app prints the errors it catches; the start shows the screen only.
        System.setErr(new java.io.PrintStream(java.io.OutputStream.nullOutputStream()));
        launch(true);
        System.out.println("Pantalla: " + screen().getClass().getSimpleName());
        print(activity.findViewById(ixvilor.movil.inocuidad2.R.id.drawer_layout), "  ");
    }

    private void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof Spinner) {
            Spinner spinner = (Spinner) view;
            StringBuilder items = new StringBuilder();
            for (int k = 0; k < spinner.getCount(); k++) items.append(k == 0 ? "" : " | ").append(spinner.getItemAtPosition(k));
            System.out.println(indent + "[Lista] " + items);
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String kind = view instanceof android.widget.Button ? "[Botón] " : "";
            System.out.println(indent + kind + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int k = 0; k < ((ViewGroup) view).getChildCount(); k++) print(((ViewGroup) view).getChildAt(k), indent);
        }
    }
}
