/*
 * Fetches one category's articles as JSON, turns each entry into a NewsModal and shows them in the
 * activity's recycler, then opens NewsActivity for a tapped row. The constructor takes views from
 * the activity's current layout; ParseJson starts the request, and the success callback builds the
 * list and hands it to DisplayCategory, which attaches a CategoryAdapter with this object as its
 * tap listener. newsModalArrayList is shared by that adapter and onItemClick, so tapped positions
 * index the displayed items. CategoryActivity calls CancelRequest in onDestroy.
 */
package com.pelrono.shroksnews;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class CategoryData implements CategoryAdapter.onItemClickListener {
    public static final String EXTRA_URL = "com.pelrono.shroksnews.URL";
    public static final String EXTRA_NEWS = "com.pelrono.shroksnews.NEWS";
    private Activity activity;
    /**
     * Base address prefixed to image file names and article paths; web_uri is the full address
     * ParseJson requests.
     */
    private String URL;
    private String web_uri;
    private RecyclerView recyclerView;
    private CategoryAdapter adapter;
    private ProgressBar progressBar;
    private AlertDialog.Builder builder;
    private AlertDialog dialog;
    private ArrayList<NewsModal> newsModalArrayList;
    private RequestQueue requestQueue;
    private JsonObjectRequest jsonObjectRequest;

    /**
     * Argument order matters: uri is the request address and url the base; CategoryActivity passes
     * its PARAM value first.
     */
    protected CategoryData(Activity activity, String uri, String url){
        this.activity = activity;
        this.URL = url;
        this.web_uri = uri;
        builder = new AlertDialog.Builder(activity);
        progressBar = activity.findViewById(R.id.progress_bar);

        recyclerView = activity.findViewById(R.id.category_recycler);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
    }

    protected void ParseJson(){

        // Progress shows and the list hides until either callback restores both.
        progressBar.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.INVISIBLE);

        // A fresh list each call, so a repeat fetch does not append to old rows; the old adapter
        // keeps its list until DisplayCategory replaces it.
        newsModalArrayList = new ArrayList<>();
        requestQueue = Volley.newRequestQueue(activity);
        jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, web_uri, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try{
                    // Expects data_list to be an array; a missing key throws and the catch shows
                    // the exception message.
                    JSONArray jsonArray = response.getJSONArray("data_list");

                    // Any entry that throws, such as a missing field or bad date, aborts the whole
                    // loop: nothing new is displayed, only the error dialog.
                    for(int i=0; i<jsonArray.length(); i++){
                        JSONObject parent = jsonArray.getJSONObject(i);

                        NewsModal newsModal = new NewsModal();

                        newsModal.setId(parent.getInt("id"));

                        String date = parent.getString("news_date");

                        // The date must begin with a four-digit year, month and day joined by
                        // hyphens; parse reads a leading match, so trailing text is ignored, while
                        // another order throws.
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                        Date newsDate = format.parse(date);
                        newsModal.setNews_date(newsDate);

                        // Category and region objects are optional; when null, those modal fields
                        // stay unset.
                        if(!parent.isNull("category_id")){
                            JSONObject category = parent.getJSONObject("category_id");
                            newsModal.setCategory(category.getString("category_name"));
                        }
                        // city_id is read only when states_id is present.
                        if(!parent.isNull("states_id")){
                            JSONObject states = parent.getJSONObject("states_id");
                            newsModal.setStates(states.getString("states"));

                            JSONObject city = parent.getJSONObject("city_id");
                            newsModal.setCity(city.getString("city"));
                        }

                        newsModal.setUrl(parent.getString("url"));
                        newsModal.setHeading(parent.getString("heading"));
                        // With base "B/" and image "a.jpg" this gives "B/news_images/a.jpg", so
                        // the base needs its trailing slash.
                        newsModal.setImage(URL + "news_images/" + parent.getString("image"));
                        newsModal.setDescription(parent.getString("description"));

                        newsModalArrayList.add(newsModal);
                    }

                    progressBar.setVisibility(View.INVISIBLE);
                    recyclerView.setVisibility(View.VISIBLE);
                    DisplayCategory(newsModalArrayList);
                } catch (Exception e){
                    progressBar.setVisibility(View.INVISIBLE);
                    recyclerView.setVisibility(View.VISIBLE);
                    // The builder is reused, so each error overwrites the title and message before
                    // create.
                    builder.setTitle("Error").setMessage(e.getMessage());
                    builder.setCancelable(true);

                    dialog = builder.create();
                    dialog.show();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP failures show a fixed message; nothing retries here.
                progressBar.setVisibility(View.INVISIBLE);
                recyclerView.setVisibility(View.VISIBLE);
                builder.setTitle("Error").setMessage("Please try after sometime!");
                builder.setCancelable(true);

                dialog = builder.create();
                dialog.show();
            }
        });

        // Each call creates a new queue. CancelRequest cancels only the latest request and stops
        // the latest queue.
        requestQueue.add(jsonObjectRequest);
    }

    protected void DisplayCategory(ArrayList<NewsModal> newsModalArrayList){
        // A new adapter per successful response, bound to the list just filled.
        adapter = new CategoryAdapter(activity, newsModalArrayList);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(this);
    }

    /**
     * Stops the queue's threads. Does nothing if ParseJson was never called.
     */
    protected void CancelRequest(){
        if(requestQueue != null){
            // Cancelling the request keeps Volley from delivering either callback after the
            // activity is gone.
            requestQueue.cancelAll(jsonObjectRequest);
            requestQueue.stop();
        }
    }

    @Override
    public void onItemClick(int position) {
        NewsModal newsModal = newsModalArrayList.get(position);
        // Article address is base + "news/api/" + the item's url field; the base also goes along
        // as EXTRA_URL.
        String news = URL + "news/api/" + newsModal.getUrl();
        Intent intent = new Intent(activity, NewsActivity.class);
        intent.putExtra(EXTRA_URL, URL);
        intent.putExtra(EXTRA_NEWS, news);
        activity.startActivity(intent);
    }
}
