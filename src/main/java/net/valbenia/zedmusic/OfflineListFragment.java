/*
 * Shows the local track list in a vertical RecyclerView whose host activity must implement
 * OfflineMusicListener. onCreateView builds the two item listeners and then calls onListReady, so
 * the host can hand over data through setTracks, which builds the adapter. Taps are passed to the
 * host by position, and refreshAndScroll redraws the list afterwards. The host reference is set in
 * onAttach and cleared in onDetach, so the listener callbacks work only while the fragment is
 * attached.
 */
package net.valbenia.zedmusic;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import net.valbenia.zedmusic.adapter.OnItemClickListener;
import net.valbenia.zedmusic.adapter.SongAdapter;
import net.valbenia.zedmusic.model.LocalTrack;

public class OfflineListFragment extends Fragment {

    /**
     * The same list object is given to the adapter, so changes the host makes to it or to its
     * items appear after notifyDataSetChanged.
     */
    List<LocalTrack> tracks;
    private OfflineMusicListener listener;

    private OnItemClickListener itemClickListener;
    private OnItemClickListener itemActionListener;

    private SongAdapter adapter;
    private RecyclerView recyclerView;


    public OfflineListFragment() {
        //Required empty public constructor
    }

    public static OfflineListFragment newInstance() {
        OfflineListFragment fragment = new OfflineListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Does nothing until setTracks has created an adapter. Otherwise it redraws every row, then
     * scrolls so the row at the given position is visible.
     */
    public void refreshAndScroll(int position) {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            recyclerView.scrollToPosition((position));
        }
    }

    /**
     * Must run after onCreateView, because it uses recyclerView and hands over the two listeners
     * built there. Each call replaces the adapter with a new one.
     */
    public void setTracks(List<LocalTrack> tracks) {
        this.tracks = tracks;
        adapter = new SongAdapter(itemClickListener, itemActionListener, tracks);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a context that does not implement OfflineMusicListener throws at attach
        // time, so the host contract is enforced before any view exists.
        if (context instanceof OfflineMusicListener) {
            listener = (OfflineMusicListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement onFragmentOnlineInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_media_list_offline, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The host is told first, so any state it changes on the tapped track is already in place
        // when the list redraws and scrolls to that row.
        itemClickListener = new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                listener.onItemClicked(position);
                refreshAndScroll(position);
            }
        };

        // Passes the tapped view as well as the position, so the host gets both the row index and
        // the view that was hit.
        itemActionListener = new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                listener.onItemAction(view, position);
            }
        };

        //load data
        listener.onListReady();

        return view;
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Clears the host reference, so the fragment holds no reference to the activity after
        // detach.
        listener = null;
    }

    /**
     * Callbacks the host must provide: onListReady when the list view exists, and separate
     * handlers for tapping a row and for the row's action view.
     */
    public interface OfflineMusicListener {
        void onListReady();

        void onItemClicked(int position);

        void onItemAction(View v, int position);
    } //end interface


}
