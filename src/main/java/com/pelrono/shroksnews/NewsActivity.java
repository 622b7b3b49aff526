/*
 * Loads one article into a WebView and switches between that view, a progress bar and an error
 * message based on page events and connectivity. onCreate reads the extras, registers a
 * NetworkDialog (undone in onDestroy) and calls DisplayNews. The inner client hides the page while
 * it loads and shows it when finished if still online. It hands intercepted http and https links
 * to another app. On a load error it replaces the page with a blank one and shows the message. The
 * toolbar menu matches the home screen's, except that the home button finishes this activity.
 */
package com.pelrono.shroksnews;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Shows one article, whose address arrives in the "com.pelrono.shroksnews.NEWS" extra, inside a
 * WebView. The toolbar carries a back arrow.
 */
public class NewsActivity extends AppCompatActivity {

    private WebView news_web_view;
    private ProgressBar progressBar;
    private TextView message_text;
    private String mURL;
    private String News_URL;
    private AlertDialog.Builder builder;
    private AlertDialog dialog;
    private NetworkDialog networkDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);
        // The receiver is built before DisplayNews because the client callbacks call isConnected
        // on it.
        networkDialog=new NetworkDialog(this);
        //ToolBar
        Toolbar toolbar =  findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back);
        progressBar=findViewById(R.id.progress_bar);
        message_text=findViewById(R.id.message_text);
        news_web_view=findViewById(R.id.news_web_view);
        builder = new AlertDialog.Builder(this);
        Intent intent=getIntent();
        mURL=intent.getStringExtra(MainActivity.EXTRA_URL);
        News_URL=intent.getStringExtra("com.pelrono.shroksnews.NEWS");
        setTitle("News");
        IntentFilter intentFilter=new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
        // This registration is balanced by unregisterReceiver in onDestroy.
        registerReceiver(networkDialog,intentFilter);
        DisplayNews();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(networkDialog);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //Inflate the menu;
        //this add items to the actionbar if it is present
        getMenuInflater().inflate(R.menu.tool_menu, menu);
        // The same index rule as on the home screen applies: the second tool_menu entry shows the
        // version.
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
            case android.R.id.home:
                //back button
                finish();
                return true;
            case R.id.reload:
                //refresh button
                recreate();
                return true;
            case R.id.app_update:
                //check for app update
                new ToolMenu(this,"https://play.google.com/store/apps/details?id=com.pelrono.shroksnews").OpenMenu();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    private void DisplayNews(){
        news_web_view.getSettings().setJavaScriptEnabled(true);
        news_web_view.loadUrl(News_URL);
        news_web_view.setWebViewClient(new CustomWebViewClient());
    }
    private class CustomWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The blank page that onReceivedError loads keeps its error message shown.
            if(!"about:blank".equals(url)) {
                message_text.setVisibility(View.INVISIBLE);
            }
            // The page is hidden while loading in both branches. The progress bar appears only
            // when online, so an offline load shows neither.
            if(networkDialog.isConnected()) {
                view.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);
            }else {
                view.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // When online, the page is revealed. When offline, it stays hidden and the progress
            // bar is cleared, leaving the NetworkDialog alert as the only feedback.
            if(networkDialog.isConnected()) {
                progressBar.setVisibility(View.INVISIBLE);
                view.setVisibility(View.VISIBLE);
            }else {
                progressBar.setVisibility(View.INVISIBLE);
                view.setVisibility(View.INVISIBLE);
            }
            super.onPageFinished(view, url);
        }
        //open web links in an external app
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Only http and https links leave the app through ACTION_VIEW, and returning true
            // stops the WebView from loading them. Any other scheme, or a null url, returns false,
            // so the WebView handles it itself.
            if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                view.getContext().startActivity(
                        new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            } else {
                return false;
            }
        }
        @Override
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            // The blank page is requested first, and the message is then made visible. The blank
            // load's onPageStarted leaves the message alone, and its onPageFinished shows the
            // empty view if online.
            webView.loadUrl("about:blank");
            message_text.setVisibility(View.VISIBLE);
            super.onReceivedError(webView, errorCode, description, failingUrl);
        }
    }
}
