/*
 * Binds a list of ItemAlbum objects to RecyclerView cells. onCreateViewHolder inflates
 * lsv_item_album, ViewHolder looks up its image, name and parent views once, and onBindViewHolder
 * fills them and loads the image through Picasso from the admin panel's upload folder. A tap on a
 * cell reaches the listener given to setOnItemClickListener, if any, with the album and its bound
 * position. The list is kept by reference, so later changes to it show only once the caller
 * notifies the adapter.
 */
package apps.tantawan.survivor.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import apps.tantawan.survivor.Config;
import apps.tantawan.survivor.R;
import apps.tantawan.survivor.models.ItemAlbum;

import com.squareup.picasso.Picasso;

import java.util.List;

// Grid cells (image and name) for albums; AdapterCompilation shows compilations the same way.
public class AdapterAlbum extends RecyclerView.Adapter<AdapterAlbum.ViewHolder> {

    private Context context;
    private List<ItemAlbum> items;
    /**
     * Null until setOnItemClickListener runs; the click handler reads it on each tap, so a
     * listener set after binding still works.
     */
    private OnItemClickListener mOnItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(View view, ItemAlbum obj, int position);
    }

    public void setOnItemClickListener(OnItemClickListener mItemClickListener) {
        this.mOnItemClickListener = mItemClickListener;
    }

    public AdapterAlbum(Context context, List<ItemAlbum> items) {
        this.context = context;
        this.items = items;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView album_image;
        private TextView album_name;
        private View lyt_parent;

        private ViewHolder(View view) {
            super(view);
            album_image = view.findViewById(R.id.album_image);
            album_name = view.findViewById(R.id.album_name);
            lyt_parent = view.findViewById(R.id.lyt_parent);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the cell itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.lsv_item_album, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        final ItemAlbum album = items.get(position);
        holder.album_name.setText(album.getAlbum_name());
        Picasso.get().load(Config.ADMIN_PANEL_URL + "/upload/" + album.getAlbum_image())
                .placeholder(R.drawable.ic_thumbnail).into(holder.album_image);
        // The click handler is replaced on every bind, so a recycled cell reports the album it
        // shows now; position is the value captured at bind time.
        holder.lyt_parent.setOnClickListener(v -> {
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemClick(v, album, position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
