/*
 * Shows a drill-down list of resource nodes, starting from the activity's static root domain. Once
 * the activity exists, a header row shows the current node's name and the root's children are
 * sorted with the shared comparator into an adapter. Tapping an InputVideo row passes it to the
 * host activity through the listener. Tapping any other row replaces the list with that node's
 * InputVideo children. The host must implement the listener interface, which onAttach enforces.
 */
package com.altelix.aikanbaobei.ui.fragment;

import android.app.Activity;
import android.app.ListFragment;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melraro.client.DomainNode;
import com.melraro.client.InputVideo;
import com.melraro.client.PeerUnit;
import com.melraro.client.TSNode;
import com.altelix.aikanbaobei.ui.activity.MCUActivity;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class MCUResListFragment extends ListFragment {

    private OnFragmentInteractionListener mListener;
    private TextView mHeader;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = super.onCreateView(inflater, container, savedInstanceState);
        contentView.setBackgroundColor(Color.WHITE);
        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        DomainNode root = MCUActivity.sRoot;
        // The header is inflated against the list with attachToRoot false so it gets list layout
        // params without being added as a child. It becomes row 0, which onListItemClick ignores.
        mHeader = (TextView) LayoutInflater.from(getActivity()).inflate(android.R.layout.simple_list_item_1, getListView(), false);
        mHeader.setText(root.getName());
        getListView().addHeaderView(mHeader);

        ArrayAdapter<TSNode> adapter = new ArrayAdapter<TSNode>(getActivity(), android.R.layout.simple_list_item_1, android.R.id.text1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView textView = (TextView) super.getView(position, convertView, parent);
                TSNode item = getItem(position);
                // Peer units show their name plus an online or offline label. Other nodes keep the
                // default adapter text from toString.
                if (item instanceof PeerUnit) {
                    PeerUnit unit = (PeerUnit) item;
                    boolean isOnline = unit.isOnline();
                    String name = unit.getName();
                    textView.setText(String.format("%s(%s)", name, isOnline ? "在线" : "不在线"));
                }
                return textView;

            }
        };
        Collection<TSNode> children = root.getChildren();
        // Sorting a copy leaves the root's own children collection in its original order.
        ArrayList<TSNode> sortedList = new ArrayList<>();
        sortedList.addAll(children);
        Collections.sort(sortedList, sComparator);
        adapter.addAll(sortedList);
        setListAdapter(adapter);
    }

    // Domains sort after other nodes; "ST" units sort online first, then WENC-capable first, then by name.
    public static Comparator<TSNode> sComparator = new Comparator<TSNode>() {
        // Returns negative when lhs sorts first. Domains go after all other nodes and are ordered
        // by name among themselves.
        @Override
        public int compare(TSNode lhs, TSNode rhs) {

            if (lhs instanceof DomainNode && rhs instanceof DomainNode) {
                return strCompare(lhs.getName(), rhs.getName());
            }

            if (lhs instanceof DomainNode) {
                return 1;
            }

            if (rhs instanceof DomainNode) {
                return -1;
            }

            if (lhs instanceof PeerUnit && rhs instanceof PeerUnit) {
                if (((PeerUnit) lhs).getResType().equals(((PeerUnit) rhs).getResType())) {
                    if ("ST".equals(((PeerUnit) lhs).getResType())) {
                        PeerUnit sl = (PeerUnit) lhs;
                        PeerUnit sr = (PeerUnit) rhs;

                        if (sl.isOnline() != sr.isOnline()) {
                            // For example, an online lhs against an offline rhs returns -1, so
                            // online units come first.
                            return sl.isOnline() && !sr.isOnline() ? -1 : 1;
                        }

                        // Units that match on WENC are ordered by name. Otherwise the WENC-capable
                        // unit comes first.
                        if (sl.isWENC() == sr.isWENC()) {
                            return strCompare(sl.getName(), sr.getName());
                        } else if (!sl.isWENC() && sr.isWENC()) {
                            return 1;
                        } else if (sl.isWENC() && !sr.isWENC()) {
                            return -1;
                        }
                    } else {
                        // Same-type units that are not "ST" are ordered by ascending resource
                        // index. For example, indexes 3 and 5 give -2.
                        return ((PeerUnit) lhs).getResIdx() - ((PeerUnit) rhs).getResIdx();
                    }
                }

            }

            // Pairs with different resource types, or pairs that are not both PeerUnits, are
            // ordered by name.
            return strCompare(lhs.getName(), rhs.getName());
        }

        private int strCompare(String s1, String s2) {
            // The Chinese-locale collator orders Chinese names by locale rules, and lowercasing
            // makes Latin letters case-insensitive. A collator is fetched on every comparison.
            Collator c = Collator.getInstance(Locale.CHINA);
            return c.compare(s1.toLowerCase(), s2.toLowerCase());
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Casting here gives click handling a host to notify. A host without the interface fails
        // fast.
        if (activity instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) activity;
        } else {
            throw new RuntimeException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference stops later clicks from reaching a detached activity; the null
        // check in onListItemClick relies on this.
        mListener = null;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Position 0 is the header row, which carries no node.
        if (position == 0) {
            return;
        }

        // The list's getItemAtPosition accounts for the header offset, so position maps to the
        // correct node.
        TSNode child = (TSNode) l.getItemAtPosition(position);

        if (child instanceof InputVideo) {
            if (mListener != null) {
                mListener.onFragmentInteraction((InputVideo) child);
            }
        } else {
            mHeader.setText(child.getName());
            ArrayAdapter<TSNode> adapter = (ArrayAdapter<TSNode>) getListAdapter();
            // Change notifications are paused so clear and each add don't redraw the list; one
            // notify after sorting updates it.
            adapter.setNotifyOnChange(false);
            adapter.clear();
            Collection<TSNode> children = child.getChildren();
            // Only InputVideo children are kept, so the new level shows only videos and has no
            // deeper nodes to open.
            for (TSNode tsNode : children) {
                if (tsNode instanceof InputVideo) {
                    adapter.add(tsNode);
                }
            }
            adapter.sort(sComparator);
            adapter.notifyDataSetChanged();
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(TSNode node);
    }
}
