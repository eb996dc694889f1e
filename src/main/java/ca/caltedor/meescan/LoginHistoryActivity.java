/*
 * Shows the login history in a list and returns the tapped row's id to the calling activity as its
 * result.
 */
package ca.caltedor.meescan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

public class LoginHistoryActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, hence this order.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_login_history);

        HistoryAdapter adapter = new HistoryAdapter(this);

        ListView listView = findViewById(R.id.list_login_history);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        getWindow().setBackgroundDrawableResource(R.color.history_background);
    }

    @Override
    public void onItemClick(AdapterView adapterView, View view, int position, long id) {
        // The adapter's row id, a long, is returned under the login_history_result extra with
        // RESULT_OK, and the screen closes.
        Intent result = new Intent();
        result.putExtra("ca.caltedor.meescan.login_history_result", id);
        setResult(Activity.RESULT_OK, result);
        finish();
    }
}
