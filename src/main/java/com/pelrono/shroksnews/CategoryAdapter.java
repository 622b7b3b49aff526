/*
 * Binds a list of NewsModal items to category_item rows, each showing an image loaded by Picasso
 * from the item's image address and the item's heading. A tap is reported as an adapter position
 * through the listener set on it, and CategoryData turns that position into an article screen. The
 * list is held by reference, so positions index the caller's own list.
 */
package com.pelrono.shroksnews;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder> {
    private Context mContext;
    private ArrayList<NewsModal> newsModalArrayList;
    /**
     * Null until setOnItemClickListener is called; taps before that are ignored.
     */
    private CategoryAdapter.onItemClickListener mListener;

    public interface onItemClickListener{
        void onItemClick(int position);
    }

    public void setOnItemClickListener(CategoryAdapter.onItemClickListener listener){
        mListener = listener;
    }

    public CategoryAdapter(Context context, ArrayList<NewsModal> newsModalArrayList){
        mContext = context;
        this.newsModalArrayList = newsModalArrayList;
    }

    @NonNull
    @Override
    public CategoryAdapter.CategoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.category_item, parent, false);
        return new CategoryAdapter.CategoryViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull CategoryAdapter.CategoryViewHolder holder, int position) {

        NewsModal newsModal = newsModalArrayList.get(position);

        // Picasso loads asynchronously and replaces any pending load into the same recycled
        // ImageView, so a rebound row does not show the old image's late result.
        Picasso.get().load(newsModal.getImage()).into(holder.news_image);
        holder.news_heading.setText(newsModal.getHeading());
    }

    @Override
    public int getItemCount() {
        return newsModalArrayList.size();
    }

    public class CategoryViewHolder extends RecyclerView.ViewHolder{
        public ImageView news_image;
        public TextView news_heading;

        public CategoryViewHolder(View view){
            super(view);
            news_image = view.findViewById(R.id.news_image);
            news_heading = view.findViewById(R.id.news_heading);

            // Installed once per holder, not per bind, so the position is looked up at tap time
            // rather than captured.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mListener != null){
                        int position = getAdapterPosition();
                        // NO_POSITION occurs while a row is being removed or the data changed
                        // without a layout pass; such taps are dropped.
                        if(position != RecyclerView.NO_POSITION){
                            mListener.onItemClick(position);
                        }
                    }
                }
            });
        }
    }
}
