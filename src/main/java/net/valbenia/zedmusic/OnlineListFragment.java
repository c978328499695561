/*
 * Inflates the online search layout and gives the inflated view to the host activity, which must
 * implement OnlineMusicListener and sets up the view's contents itself. The fragment keeps no
 * other state than the host reference, held from onAttach until onDetach.
 */
package net.valbenia.zedmusic;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class OnlineListFragment extends Fragment {
    private OnlineMusicListener listener;

    public OnlineListFragment() {
        //Required empty public constructor
    }

    public static OnlineListFragment newInstance() {
        OnlineListFragment fragment = new OnlineListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Skipped while no host is attached, before onAttach or after onDetach, so calling it then is
     * a no-op.
     */
    public void notifyListener(View v, String process) {
        if (listener != null) listener.onViewReady(v, process);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnlineMusicListener) {
            listener = (OnlineMusicListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement onFragmentOnlineInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_media_list_online, container, false);
        // The view is inflated with attachToRoot false, so the host receives it before it is added
        // to the container.
        notifyListener(view, "fragmentdekileri init ele");
        return view;
    }


    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public interface OnlineMusicListener {
        void onViewReady(View view, String process);

    } //end interface

}
