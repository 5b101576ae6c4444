/*
 * Opens the given DateDisplayPicker when its view is tapped, by handing the stored picker to the
 * static showPicker.
 */
package app.inspection;

import android.view.View;

import ixvilor.movil.inocuidad.DateDisplayPicker;

public class DatePickerClickListener
  implements View.OnClickListener
{
  public final DateDisplayPicker picker;
  
  public DatePickerClickListener(DateDisplayPicker picker)
  {
    this.picker = picker;
  }
  
  @Override
  public void onClick(View view)
  {
    DateDisplayPicker.showPicker(picker);
  }
}
