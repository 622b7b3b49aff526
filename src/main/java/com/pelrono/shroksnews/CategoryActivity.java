/*
 * Shows one news category as a list: onCreate reads the category title and two address strings
 * from the launching intent and builds a CategoryData to fill the recycler. It starts the fetch
 * only when the registered network receiver reports a connection. The receiver registered in
 * onCreate is unregistered in onDestroy, where the pending request is also cancelled, so those two
 * callbacks must stay paired. The toolbar menu opens external pages through ToolMenu, rebuilds the
 * activity to reload, and shows the installed version name.
 */
package com.pelrono.shroksnews;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

public class CategoryActivity extends AppCompatActivity {

    private String param;
    private String URL;
    private String category;
    private CategoryData apiData;
    private NetworkDialog networkDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category);

        networkDialog = new NetworkDialog(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // The action bar here is the toolbar installed just above; the back arrow it shows arrives
        // as android.R.id.home in onOptionsItemSelected.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back);

        Intent intent = getIntent();
        // CategoryData requests this string unchanged, so the extra must already be a full
        // address; an extra "x" becomes "x/api". URL is kept apart as the base for image and
        // article addresses.
        param = intent.getStringExtra("com.pelrono.shroksnews.PARAM") + "/api";
        URL = intent.getStringExtra("com.pelrono.shroksnews.URL");
        category = intent.getStringExtra("com.pelrono.shroksnews.CATEGORY");
        setTitle(category);

        // Must run after setContentView, because the constructor looks up the progress bar and
        // recycler in this activity's layout.
        apiData = new CategoryData(CategoryActivity.this, param, URL);

        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkDialog, filter);

        // Only the first load starts here; when offline nothing is fetched, and the reload item
        // runs onCreate again through recreate.
        if(networkDialog.isConnected()){
            apiData.ParseJson();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // CancelRequest does nothing when ParseJson never ran, as on an offline start.
        apiData.CancelRequest();
        unregisterReceiver(networkDialog);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.tool_menu, menu);
        try {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            // The item is chosen by position, so reordering tool_menu would relabel a different
            // item.
            menu.getItem(1).setTitle("App Version: " + version);
        } catch (Exception e){
            // A failed package lookup only changes the label; menu creation still completes.
            menu.getItem(1).setTitle("App Version: error");
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.about:
                new ToolMenu(CategoryActivity.this, "https://www.newsportal.example/about").OpenMenu();
                return true;
            case R.id.app_update:
                new ToolMenu(CategoryActivity.this, "https://play.google.com/store/apps/details?id=com.pelrono.shroksnews").OpenMenu();
                return true;
            case R.id.privacy:
                new ToolMenu(CategoryActivity.this, "https://www.newsportal.example/privacy").OpenMenu();
                return true;
            case R.id.reload:
                // recreate destroys and rebuilds the activity, so onDestroy cancels the current
                // request and onCreate fetches again.
                recreate();
                return true;
            case R.id.developer:
                new ToolMenu(CategoryActivity.this, "https://www.appdeveloper.example").OpenMenu();
                return true;
            case android.R.id.home:
                // Up just finishes, returning to whichever activity started this one.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
