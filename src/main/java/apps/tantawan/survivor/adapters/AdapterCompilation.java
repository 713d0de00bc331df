package apps.tantawan.survivor.adapters;

import android.content.Context;

import apps.tantawan.survivor.models.ItemAlbum;

import java.util.List;

// The Compilations tab's grid: the same cells as the Albums tab.
public class AdapterCompilation extends AdapterAlbum {

    /**
     * The same cells and click listener as AdapterAlbum, with nothing overridden.
     */
    public AdapterCompilation(Context context, List<ItemAlbum> items) {
        super(context, items);
    }
}
