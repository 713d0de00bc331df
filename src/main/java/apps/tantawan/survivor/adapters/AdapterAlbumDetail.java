package apps.tantawan.survivor.adapters;

import android.content.Context;

import apps.tantawan.survivor.activities.MainActivity;
import apps.tantawan.survivor.models.ItemSong;
import apps.tantawan.survivor.utils.Constant;

import java.util.ArrayList;
import java.util.List;

/**
 * Song rows of one album, shown and filtered as AdapterSong does. A tap plays the song from the
 * rows shown (filtered or not): they become the play queue.
 */
public class AdapterAlbumDetail extends AdapterSong {

    public AdapterAlbumDetail(Context context, List<ItemSong> arrayList) {
        // The fragment keeps filling this same list, so it is shared, not copied.
        super(context, (ArrayList<ItemSong>) arrayList);
        // The queue is replaced by the rows shown at tap time, so position indexes the same list
        // it was taken from. The context must be a MainActivity.
        setOnItemClickListener((view, obj, position) -> {
            Constant.item_radio.clear();
            Constant.item_radio.addAll(this.arrayList);
            ((MainActivity) this.context).clickPlay(position, true);
        });
    }
}
