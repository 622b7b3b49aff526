/*
 * Runs the home screen. The toolbar's home button opens a navigation drawer, and each drawer item
 * starts CategoryActivity with a category name and its address. onCreate registers a NetworkDialog
 * for connectivity broadcasts. It asks HomeData to parse JSON from the base address only if a
 * network is connected at that moment. onDestroy cancels HomeData's request and unregisters the
 * receiver, so the setup and teardown steps must stay paired. The other toolbar actions open
 * outside pages through ToolMenu or recreate the activity to reload it.
 */
package com.pelrono.shroksnews;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    private DrawerLayout mDrawerLayout;
    private NavigationView navigationView;
    private HomeData homeData;
    private NetworkDialog networkDialog;
    /**
     * onNavigationItemSelected sets category and param together, and OpenCategoryActivity reads
     * them. An item id that matches no case leaves both at their previous values, which are null
     * before the first match.
     */
    private String category;
    private String param;
    /**
     * The base URL ends with '/', so a category name can be appended directly to form a category
     * address. The system property "com.pelrono.shroksnews.URL" overrides it, so runs and tests
     * can point the app at the stand-in server of stubs/.
     */
    private static String URL=System.getProperty("com.pelrono.shroksnews.URL","https://www.news.example/");
    /**
     * These extra keys are shared with the activities this one starts. NewsActivity reads
     * EXTRA_URL through this constant, so changing the string affects both sides at once.
     */
    public static final String EXTRA_PARAM="com.pelrono.shroksnews.PARAM";
    public static final String EXTRA_URL="com.pelrono.shroksnews.URL";
    public static final String EXTRA_CATEGORY="com.pelrono.shroksnews.CATEGORY";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        //ToolBar
        Toolbar toolbar =  findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // The action bar comes from setSupportActionBar two lines up. The up button gets a menu
        // icon here and is handled as android.R.id.home in onOptionsItemSelected.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_menu);
        //Navigation drawer layout
        mDrawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // The receiver is built with this activity so it can show its dialog here. Registering it
        // is balanced by unregisterReceiver in onDestroy.
        networkDialog=new NetworkDialog(this);
        IntentFilter intentFilter=new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkDialog,intentFilter);
        homeData=new HomeData(this,URL);
        // When the device is offline at creation, this activity does not call ParseJson again
        // until it is recreated, for example by the Reload action.
        if(networkDialog.isConnected()){
            homeData.ParseJson();
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This runs even when onCreate skipped ParseJson because the device was offline.
        homeData.CancelRequest();
        unregisterReceiver(networkDialog);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //Inflate the menu;
        //this add items to the actionbar if it is present
        getMenuInflater().inflate(R.menu.tool_menu, menu);
        // The version title goes on the item at index 1, so that entry must stay second in
        // tool_menu. If the package lookup throws, the title reads "App Version: error" and the
        // menu still inflates.
        try{
            String versionName=getPackageManager().getPackageInfo(getPackageName(),0).versionName;
            menu.getItem(1).setTitle("App Version: "+versionName);
        }catch (Exception e){
            menu.getItem(1).setTitle("App Version: error");
        }
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.about:
                //open about page
                new ToolMenu(this,"https://www.news.example/about").OpenMenu();
                return true;
            case R.id.developer:
                //developer info
                new ToolMenu(this,"https://www.developer.example").OpenMenu();
                return true;
            case R.id.privacy:
                //open privacy policy
                new ToolMenu(this,"https://www.news.example/privacy").OpenMenu();
                return true;
            // onCreate gave the up button a menu icon, so here it opens the drawer instead of
            // navigating back.
            case android.R.id.home:
                //open nav_drawer
                mDrawerLayout.openDrawer(GravityCompat.START);
                return true;
            case R.id.reload:
                //reload the page
                ReloadActivity();
                return true;
            case R.id.app_update:
                //check for app update
                new ToolMenu(this,"https://play.google.com/store/apps/details?id=com.pelrono.shroksnews").OpenMenu();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // The drawer is closed and the tapped item checked before routing, so the highlight
        // matches the category just chosen.
        mDrawerLayout.closeDrawer(GravityCompat.START);
        item.setChecked(true);
        switch (item.getItemId()){
            case R.id.national:
                category="National";
                param=URL+category;
                break;
            case R.id.international:
                category="International";
                param=URL+category;
                break;
            case R.id.business:
                category="Business";
                param=URL+category;
                break;
            case R.id.sports:
                category="Sports";
                param=URL+category;
                break;
            case R.id.entertainment:
                category="Entertainment";
                param=URL+category;
                break;
            case R.id.lifestyle:
                category="Lifestyle";
                param=URL+category;
                break;
            case R.id.articles:
                category="Articles";
                param=URL+category;
                break;
            case R.id.others:
                category="Others";
                param=URL+category;
                break;
            case R.id.technology:
                category="Technology";
                param=URL+category;
                break;
        }
        // This runs after the switch for every item, so CategoryActivity starts even for an
        // unlisted id, with whatever category and param held before.
        OpenCategoryActivity();
        return true;
    }
    public void OpenCategoryActivity(){
        // Three extras are passed: the full category address, the bare base URL and the category
        // name.
        Intent category_intent=new Intent(this,CategoryActivity.class);
        category_intent.putExtra(EXTRA_PARAM,param);
        category_intent.putExtra(EXTRA_URL,URL);
        category_intent.putExtra(EXTRA_CATEGORY,category);
        startActivity(category_intent);
    }
    public void ReloadActivity(){
        // recreate runs onDestroy, which cancels the request and unregisters the receiver. It then
        // runs onCreate, which registers a new receiver and fetches again if connected.
        recreate();
    }
}
