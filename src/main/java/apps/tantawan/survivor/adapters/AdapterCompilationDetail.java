package apps.tantawan.survivor.adapters;

import android.content.Context;

import apps.tantawan.survivor.models.ItemSong;

import java.util.List;

// Song rows of one compilation: the same rows and tap behaviour as an album's.
public class AdapterCompilationDetail extends AdapterAlbumDetail {

    /**
     * Inherits the tap handler, so the list must be an ArrayList and the context a MainActivity.
     */
    public AdapterCompilationDetail(Context context, List<ItemSong> arrayList) {
        super(context, arrayList);
    }
}
