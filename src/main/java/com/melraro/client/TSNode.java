/*
 * Models one node of a named tree: each node keeps its children in a map keyed by string, a parent
 * link, a name, a description and a Bundle of extra values. Only the name, description and extras
 * go through a Parcel, so a node read back from one has an empty child map and a null parent.
 */
package com.melraro.client;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class TSNode implements Parcelable {

	public TSNode() {
		mExtra = new Bundle();
	}

	/**
	 * Returns the HashMap's own entry view, not a copy; TSNodeHelper locks the node while
	 * iterating it, matching the lock findById takes.
	 */
	public Set<Map.Entry<String, TSNode>> getChildrenSet() {
		return mID2Children.entrySet();
	}

	public Collection<TSNode> getChildren() {
		return mID2Children.values();
	}

	public TSNode findById(String id) {
		synchronized (this) {
			return mID2Children.get(id);
		}
	}

	public String getName() {
		return mName;
	}

	public String getDesc() {
		return mDesc;
	}

	public TSNode getParent() {
		return mParent;
	}

	protected Map<String, TSNode> mID2Children = new HashMap<String, TSNode>();
	protected TSNode mParent;
	protected String mName;
	protected String mDesc;
	protected Bundle mExtra;

	@Override
	public String toString() {
		return getName();
	}

	/**
	 * Identity wins first; otherwise a match needs the argument's id() to be non-null and equal to
	 * this one's, and since the base id() returns null, plain TSNode instances equal only
	 * themselves.
	 */
	@Override
	public boolean equals(Object o) {
		boolean ret = super.equals(o);
		if (!ret && o instanceof TSNode) {
			TSNode node = (TSNode) o;
			ret = node.id() != null && node.id().equals(id());
		}

		return ret;
	}

	public String id() {
		return null;
	}

	public Bundle getExtra() {
		return mExtra;
	}

	public void putAll(Bundle e) {
		mExtra.putAll(e);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mName);
		dest.writeString(mDesc);
		dest.writeBundle(mExtra);
	}
	
	protected TSNode(Parcel in) {
		mName = in.readString();
		mDesc = in.readString();
		mExtra = in.readBundle();
	}

	public static final Creator<TSNode> CREATOR = new Creator<TSNode>() {
		@Override
		public TSNode createFromParcel(Parcel in) {
			return new TSNode(in);
		}

		@Override
		public TSNode[] newArray(int size) {
			return new TSNode[size];
		}
	};
}
