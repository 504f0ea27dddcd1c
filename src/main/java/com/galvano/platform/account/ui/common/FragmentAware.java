package com.galvano.platform.account.ui.common;

/**
 * What a BaseFragment asks of the activity that hosts it. The host must implement it; BaseFragment
 * takes it from the context it is attached to.
 */
public interface FragmentAware {

    void fragmentPushBack();

    void fragmentSwitch(BaseFragment fragment);

    void fragmentFinish(BaseFragment fragment);

    void fragmentOnStart(BaseFragment fragment);

    void setMainVisibility(int visibility);

    /**
     * Returns false while another back press or social login/link holds the flag.
     */
    boolean flagStartSync();

    void flagEndSync();
}
