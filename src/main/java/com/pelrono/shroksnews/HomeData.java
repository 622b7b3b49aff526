/*
 * Fetches the home feed, which groups articles under nine fixed section keys, keeps only the first
 * article of each section and shows those nine rows in home_recycler. The constructor takes views
 * from the activity's current layout, so it must be built after setContentView. ParseJson starts
 * the request, and the success callback builds one NewsModal per section through CreateNewsModal
 * and hands the list to DisplayCategory, which attaches a HomeAdapter with this object as its tap
 * listener. newsModalArrayList is shared by that adapter and onItemClick, so a tapped position
 * picks the matching section's article. CancelRequest cancels the pending request and stops its
 * queue.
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

public class HomeData implements HomeAdapter.onItemClickListener {
    public static final String EXTRA_URL = "com.pelrono.shroksnews.URL";
    public static final String EXTRA_NEWS = "com.pelrono.shroksnews.NEWS";
    private Activity activity;
    /**
     * Base address, prefixed to the feed path, image file names and article paths; it needs a
     * trailing slash.
     */
    private String URL;
    private String web_uri;
    private RecyclerView recyclerView;
    private HomeAdapter adapter;
    private ProgressBar progressBar;
    private AlertDialog.Builder builder;
    private AlertDialog dialog;
    private ArrayList<NewsModal> newsModalArrayList;
    private RequestQueue requestQueue;
    private JsonObjectRequest jsonObjectRequest;

    protected HomeData(Activity activity, String url){
        this.activity = activity;
        this.URL = url;
        // Relative path joined to URL in ParseJson; base "B/" gives "B/home/api".
        this.web_uri = "home/api";
        builder = new AlertDialog.Builder(activity);
        progressBar = activity.findViewById(R.id.progress_bar);

        recyclerView = activity.findViewById(R.id.home_recycler);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
    }

    protected void ParseJson(){

        // Progress shows and the list hides until either callback restores both.
        progressBar.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.INVISIBLE);

        // A fresh list each call, so a repeat fetch does not append to old rows.
        newsModalArrayList = new ArrayList<>();
        requestQueue = Volley.newRequestQueue(activity);
        jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, URL+web_uri, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try{
                    // Here data_list is an object keyed by section, each value an array of
                    // articles.
                    JSONObject jsonObject = response.getJSONObject("data_list");
                    JSONArray jsonArray = jsonObject.getJSONArray("national");
                    // Each section adds exactly one row, in this fixed order. A missing section
                    // key throws here and the catch shows only an error, while a bad article
                    // inside a section is absorbed by CreateNewsModal.
                    newsModalArrayList.add(CreateNewsModal(jsonArray));

                    jsonArray = jsonObject.getJSONArray("international");
                    newsModalArrayList.add(CreateNewsModal(jsonArray));

                    jsonArray = jsonObject.getJSONArray("business");
                    newsModalArrayList.add(CreateNewsModal(jsonArray));

                    jsonArray = jsonObject.getJSONArray("sports");
                    newsModalArrayList.add(CreateNewsModal(jsonArray));

                    jsonArray = jsonObject.getJSONArray("technology");
                    newsModalArrayList.add(CreateNewsModal(jsonArray));

                    jsonArray = jsonObject.getJSONArray("entertainment");
                    newsModalArrayList.add(CreateNewsModal(jsonArray));

                    jsonArray = jsonObject.getJSONArray("lifestyle");
                    newsModalArrayList.add(CreateNewsModal(jsonArray));

                    jsonArray = jsonObject.getJSONArray("articles");
                    newsModalArrayList.add(CreateNewsModal(jsonArray));

                    jsonArray = jsonObject.getJSONArray("others");
                    newsModalArrayList.add(CreateNewsModal(jsonArray));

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

    /**
     * Reads only index 0. An empty section array throws at once, so a modal with no fields set is
     * returned and still shown as a row.
     */
    private NewsModal CreateNewsModal(JSONArray jsonArray){
        NewsModal newsModal = new NewsModal();
        try{
            JSONObject parent = jsonArray.getJSONObject(0);

            newsModal.setId(parent.getInt("id"));

            String date = parent.getString("news_date");

            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            Date newsDate = format.parse(date);
            newsModal.setNews_date(newsDate);

            // Category and region objects are optional; when null, those modal fields stay unset.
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
            // With base "B/" and image "a.jpg" this gives "B/news_images/a.jpg".
            newsModal.setImage(URL + "news_images/" + parent.getString("image"));
            newsModal.setDescription(parent.getString("description"));
        } catch (Exception e){
            // a malformed entry still yields a modal with the fields read so far
        }

        return newsModal;
    }

    protected void DisplayCategory(ArrayList<NewsModal> newsModalArrayList){
        adapter = new HomeAdapter(activity, newsModalArrayList);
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
        // Positions 0 to 8 map to the sections in the order they were added, national first and
        // others last.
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
