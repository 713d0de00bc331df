package apps.tantawan.survivor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import apps.tantawan.survivor.activities.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowPopupMenu;


/** What the song-list tests share: the main screen, its fragments, rows and row menus. */
final class ListUi {

    /**
     * Saved when the network is turned off, so turning it on brings the same info back. It is null
     * until the first setNetwork(false).
     */
    private static NetworkInfo network;

    private ListUi() {
    }

    /** The newest fragment of that class, at any depth of the activity's fragments. */
    static <T extends Fragment> T frag(MainActivity main, Class<T> cls) {
        return find(main.getSupportFragmentManager(), cls);
    }

    /**
     * Depth first from the newest fragment: a fragment that matches wins over its children, and
     * its children win over older siblings. Null when nothing matches.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T find(FragmentManager fm, Class<T> cls) {
        List<Fragment> all = fm.getFragments();
        for (int i = all.size() - 1; i >= 0; i--) {
            if (cls.isInstance(all.get(i))) return (T) all.get(i);
            T child = find(all.get(i).getChildFragmentManager(), cls);
            if (child != null) return child;
        }
        return null;
    }

    static View view(Fragment f, int id) {
        return f.getView().findViewById(id);
    }

    static RecyclerView list(Fragment f) {
        return (RecyclerView) view(f, R.id.recyclerView);
    }

    /** The text each row shows in the view textId (row_label or album_name), in list order. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static List<String> rows(Fragment f, int textId) {
        RecyclerView rv = list(f);
        RecyclerView.Adapter adapter = rv.getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(rv, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            out.add(((TextView) holder.itemView.findViewById(textId)).getText().toString());
        }
        return out;
    }

    static List<String> songs(Fragment f) {
        return rows(f, R.id.row_label);
    }

    /** The row at position, scrolled into view as a user would. */
    static View row(Fragment f, int position) {
        // Scrolling first is needed. findViewHolderForAdapterPosition gives null for a row that is
        // not laid out, and the last line would then throw.
        RecyclerView rv = list(f);
        rv.scrollToPosition(position);
        AppHost.run(50);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Opens the overflow menu of a song row; returns the popup's menu item with that id. */
    static MenuItem rowMenu(Fragment f, int position, int itemId) {
        row(f, position).findViewById(R.id.overflow).performClick();
        // Null if the popup has no item with that id.
        return ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(itemId);
    }

    /**
     * Hands the item to the listener of the latest popup, the one rowMenu opened.
     */
    static void pick(MenuItem item) {
        shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener().onMenuItemClick(item);
    }

    static boolean shown(Fragment f, int id) {
        return view(f, id).getVisibility() == View.VISIBLE;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(android.app.Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /**
     * Off then on restores what was active before. Calling on before any off sets no network at
     * all.
     */
    static void setNetwork(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!on) network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(on ? network : null);
    }
}
