/*
 * Starts an upload when its view is clicked. It checks the network, reopens the fragment's
 * VisitDatabase, gathers the id of every visit with status 2 and hands them to the fragment's
 * UploadTask. With no network or no matching visits it shows a toast instead, and any exception is
 * only logged.
 */
package app.inspection;

import android.database.Cursor;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

import ixvilor.movil.inocuidad2.R;

public class LoadUnitsClickListener
  implements View.OnClickListener
{
  public final UploadFragment fragment;
  
  public LoadUnitsClickListener(UploadFragment fragment)
  {
    this.fragment = fragment;
  }
  
  @Override
  public void onClick(View view)
  {
    UploadFragment f = fragment;
    // Zeroed before the network check, so it is reset even when no task starts.
    f.uploadedCount = 0;
    if (fragment.helper.isNetworkAvailable()) {
      try {
        f.database.close();
        // The fresh instance replaces the one just closed and stays on the fragment.
        f.database = new VisitDatabase(fragment.context, "db_Inocuidad Modulos", null, 105);
        Cursor cursorVisits = f.database.getVisitsByStatus(2);
        Map<Integer, String> visits = new HashMap<>();
        int i;
        if (cursorVisits.getCount() > 0) {
          if (cursorVisits.moveToFirst()) {
            // Keys run 0, 1, 2… over the rows whose id column exists. A row without that column
            // leaves no gap, since i only advances after a put.
            i = 0;
            // Collect the ids of the visits waiting to be sent
            do {
              int columnIdx = cursorVisits.getColumnIndex("id");
              if (columnIdx >= 0)
              {
                String val = f.helper.cursorValueToString(cursorVisits, columnIdx);
                visits.put(i, val);
                i++;
              }
            } while (cursorVisits.moveToNext());
            // The filled map is passed as the task's single parameter, only after the whole cursor
            // has been read.
            f.new UploadTask().execute(new Map[]{visits});
          } else {
              f.helper.showToast(f.getString(R.string.msg_error_cero_registros));
          }
        } else {
          f.helper.showToast(f.getString(R.string.msg_error_cero_registros));
        }
        cursorVisits.close();
      } catch (Exception exception) {
          exception.printStackTrace();
      }
    } else {
        f.helper.showToast(f.getString(R.string.msg_error_no_connection));
    }
  }
}
