/*
 * Binds a list of ItemSong objects into song rows for a RecyclerView and narrows that list with a
 * case-insensitive name search. The constructor puts the same list in two fields: arrayList, which
 * rows are drawn from, and filteredArrayList, the full set that the filter searches. Publishing a
 * filter result replaces only arrayList, so each new search starts again from the full set. Taps
 * on a row or its overflow button go to caller-set listeners, with the row's item and position.
 * With no listener set, a tap does nothing.
 */
package apps.tantawan.survivor.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import apps.tantawan.survivor.Config;
import apps.tantawan.survivor.R;
import apps.tantawan.survivor.models.ItemSong;

import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;

public class AdapterSong extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

    protected Context context;
    protected ArrayList<ItemSong> arrayList;
    /**
     * Holds the full list given to the constructor. NameFilter reads it and never changes it, so
     * clearing the search brings back every song.
     */
    private ArrayList<ItemSong> filteredArrayList;

    private OnItemClickListener mOnItemClickListener;
    private OnItemOverflowClickListener mOnItemOverflowClickListener;

    public interface OnItemClickListener {
        void onItemClick(View view, ItemSong obj, int position);
    }

    public interface OnItemOverflowClickListener {
        void onItemOverflowClick(View view, ItemSong obj, int position);
    }

    public void setOnItemClickListener(OnItemClickListener mItemClickListener) {
        this.mOnItemClickListener = mItemClickListener;
    }

    public void setOnItemOverflowClickListener(OnItemOverflowClickListener mItemOverflowClickListener) {
        this.mOnItemOverflowClickListener = mItemOverflowClickListener;
    }

    public AdapterSong(Context context, ArrayList<ItemSong> arrayList) {
        this.arrayList = arrayList;
        this.context = context;
        filteredArrayList = arrayList;
    }

    public AdapterSong() {
    }

    @Override
    public int getItemViewType(int position) {
        // Every row has the same view type, which is why onCreateViewHolder ignores viewType.
        return 1;
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView textView_freq;
        private TextView textView_duration;
        private TextView textView_radio;
        private RelativeLayout rl_home;
        private ImageView imageView;
        private ImageButton imageView_fav;

        /**
         * Each row view is looked up once here, so binding does not search the layout again.
         */
        private MyViewHolder(View view) {
            super(view);
            rl_home = view.findViewById(R.id.relativeLayout);
            textView_radio = view.findViewById(R.id.row_label);
            textView_freq = view.findViewById(R.id.row_category);
            textView_duration = view.findViewById(R.id.row_duration);
            imageView = view.findViewById(R.id.row_logo);
            imageView_fav = view.findViewById(R.id.overflow);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.lsv_item_song, parent, false);
        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        MyViewHolder myViewHolder = (MyViewHolder) holder;
        // Reads from arrayList, which holds only the matches after a search, so position indexes
        // the rows currently shown.
        final ItemSong singleItem = arrayList.get(position);

        myViewHolder.textView_radio.setText(singleItem.getSong_name());

        // Three titles get a fixed year and album line. Any other song shows its own fields, so
        // year 1990 with album name Y displays "1990 - Y".
        switch (singleItem.getSong_name()) {
            case "Burning Heart":
                myViewHolder.textView_freq.setText("1985 - " + "Rocky IV soundtrack");
                break;
            case "Rebel Girl":
                myViewHolder.textView_freq.setText("1981 - " + "Non-album single");
                break;
            case "The Moment of Truth":
                myViewHolder.textView_freq.setText("1984 - " + "The Karate Kid soundtrack");
                break;
            default:
                myViewHolder.textView_freq.setText(singleItem.getSong_year() + " - " + singleItem.getAlbum_name());
                break;
        }

        myViewHolder.textView_duration.setText(singleItem.getSong_duration());

        RoundedTransformationBuilder cornerTransformation = new RoundedTransformationBuilder().cornerRadiusDp(8).oval(false);
        Transformation transformation = cornerTransformation.build();
        // The image name is appended to the admin panel's /upload/ path. The thumbnail placeholder
        // shows until the image loads. The image is then cropped to an img_row_radio square with 8
        // dp corners.
        Picasso.get().load(Config.ADMIN_PANEL_URL + "/upload/" + singleItem.getSong_image()).placeholder(R.drawable.ic_thumbnail)
                .resizeDimen(R.dimen.img_row_radio, R.dimen.img_row_radio).centerCrop().transform(transformation).into(myViewHolder.imageView);

        // position and singleItem are captured when the row is bound, so a tap reports the values
        // from this row's latest bind.
        myViewHolder.imageView_fav.setOnClickListener(v -> {
            if (mOnItemOverflowClickListener != null) {
                mOnItemOverflowClickListener.onItemOverflowClick(v, singleItem, position);
            }
        });

        myViewHolder.rl_home.setOnClickListener(v -> {
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemClick(v, singleItem, position);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Counts only the rows currently shown, so after a search only the matching songs are
        // counted.
        return arrayList.size();
    }

    @Override
    public long getItemId(final int position) {
        // The id is the row position, so an item's id changes whenever a search moves it to
        // another position.
        return position;
    }

    @Override
    public Filter getFilter() {
        // A new filter object is made on each call. It keeps no state between searches.
        return new NameFilter();
    }

    private class NameFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Lowercasing both the query and each song name makes the substring match
            // case-insensitive, so "heart" matches "Burning Heart".
            String filterString = constraint.toString().toLowerCase();
            FilterResults results = new FilterResults();
            if (filterString.length() > 0) {
                ArrayList<ItemSong> filterList = new ArrayList<>();
                int count = filteredArrayList.size();
                for (int i = 0; i < count; i++) {
                    if (filteredArrayList.get(i).getSong_name().toLowerCase().contains(filterString)) {
                        filterList.add(filteredArrayList.get(i));
                    }
                }
                results.count = filterList.size();
                results.values = filterList;

            } else {
                // An empty query returns the full list itself, not a copy. arrayList and
                // filteredArrayList then point to the same list again.
                synchronized (this) {
                    results.values = filteredArrayList;
                    results.count = filteredArrayList.size();
                }
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            // Runs on the main thread after filtering. Swapping arrayList and redrawing every row
            // is what makes the search result visible.
            arrayList = (ArrayList<ItemSong>) results.values;
            notifyDataSetChanged();
        }
    }
}
