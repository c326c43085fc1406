/*
 * Lets the host Activity ask the currently shown fragment about the back key first. A fragment
 * reports itself through BackHandledInterface when it starts or becomes unhidden. A static field
 * remembers the last fragment reported, and onDetach withdraws the report only if no other
 * fragment has reported since.
 */
package com.altelix.aikanbaobei.ui.fragment;

/**
 * 自己处理返回键的 Fragment：显示时告诉宿主 Activity，宿主在返回键时先问它
 */
public abstract class BackHandledFragment extends BaseFragment {

    private static BackHandledFragment selected;

    public abstract boolean onBackPressed();

    public interface BackHandledInterface {
        void setSelectedFragment(BackHandledFragment selectedFragment);
    }

    private void reportSelected() {
        if (getActivity() instanceof BackHandledInterface) {
            selected = this;
            ((BackHandledInterface) getActivity()).setSelectedFragment(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        reportSelected();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            reportSelected();
        }
    }

    @Override
    public void onDetach() {
        // Clearing only while this is still the selected fragment keeps an older fragment that is
        // detaching from wiping a newer fragment's report.
        if (selected == this) {
            selected = null;
            if (getActivity() instanceof BackHandledInterface) {
                ((BackHandledInterface) getActivity()).setSelectedFragment(null);
            }
        }
        super.onDetach();
    }
}
