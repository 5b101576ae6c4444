/*
 * Maps a spinner choice to a production unit. The chosen name is looked up in
 * cat_unidad_produccion, and on a match the unit id is stored in AppState with mode 3 and the host
 * refreshes its visits. Clearing the selection resets the unit, the mode and the pending QR code.
 */
package app.inspection;

import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;

public class ProductionUnitSelectedListener implements AdapterView.OnItemSelectedListener {
    public final SelectionFragment host;

    @Override
    public void onItemSelected( AdapterView<?> adapterView, View view, int position, long id ) {
        // The first entry never triggers a lookup.
        if( position != 0 ) {
            StringBuilder sb = new StringBuilder( "SELECT id FROM " );
            sb.append( "cat_unidad_produccion" );
            sb.append( " WHERE " );
            sb.append( "name" );
            sb.append( " = '" );
            // Las comillas simples del nombre se duplican para el literal SQL
            sb.append( adapterView.getItemAtPosition( position ).toString().replace( "'", "''" ) );
            sb.append( "'" );

            // try-with-resources closes the cursor whether or not a row matched; with no match
            // nothing in AppState changes.
            try ( Cursor cursor = this.host.dbHelper.rawQuery2( sb.toString() ) ) {
                boolean moved = cursor.moveToFirst();
                if( moved ) {
                    AppState.mode = 3;
                    AppState.productionUnitId = cursor.getInt( cursor.getColumnIndex( "id" ) );
                    this.host.refreshVisits( true );
                }
            }
        }

    }

    @Override
    public void onNothingSelected( AdapterView<?> adapterView ) {
        AppState.mode = 0;
        AppState.productionUnitId = -1L;
        AppState.pendingQrCode = "";
    }

    public ProductionUnitSelectedListener( SelectionFragment host ) {
        this.host = host;
    }
}
