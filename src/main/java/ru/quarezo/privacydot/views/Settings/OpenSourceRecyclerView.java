/*
 * Adapts a label-to-link map into RecyclerView rows that show each label and open its link when
 * tapped. The constructor copies keys and values into two parallel lists, and each ViewHolder
 * forwards its row's adapter position to the click listener, which reads the link at that same
 * index.
 */
package ru.quarezo.privacydot.views.Settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.quarezo.privacydot.R;

public class OpenSourceRecyclerView extends RecyclerView.Adapter<OpenSourceRecyclerView.ViewHolder> {

    private List<String> mTitles;
    private List<String> mLinks;
    private LayoutInflater mInflater;
    private ItemClickListener mClickListener;

    OpenSourceRecyclerView(Context context, Map<String, String> data, Activity activity) {
        this.mInflater = LayoutInflater.from(context);
        // For the standard maps, keySet and values iterate in the same entry order, so index i in
        // mTitles and mLinks belongs to one entry; with a TreeMap that order is sorted by key.
        this.mTitles = new ArrayList<String>(data.keySet());
        this.mLinks = new ArrayList<String>(data.values());

        mClickListener = new ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // ACTION_VIEW with a parsed web address lets the system pick an app, such as a
                // browser, to show the license page.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mLinks.get(position)));
                activity.startActivity(intent);
            }
        };
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.opensource_library_item, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        String title = mTitles.get(position);
        holder.opensource_library_item_text.setText(title);
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return mTitles.size();
    }


    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView opensource_library_item_text;

        ViewHolder(View itemView) {
            super(itemView);
            opensource_library_item_text = itemView.findViewById(R.id.opensource_library_item_text);
            // The holder itself handles clicks on the whole row, not just the text.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (mClickListener != null) mClickListener.onItemClick(view, getAdapterPosition());
        }
    }

    // returns the title at the given position
    String getItem(int id) {
        return mTitles.get(id);
    }

    // notified when a row is clicked
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Replaces the default link-opening listener built in the constructor; passing null makes rows
     * ignore taps, since onClick checks for null.
     */
    void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }
}
