package com.galvano.platform.common.policy.ui;

import com.galvano.platform.common.policy.model.JoyplePolicyInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 약관 화면의 체크 상태 관리. Counts the agreed required policies and tells the main view whether
 * all of them are agreed.
 */
public class JoyplePolicyUIManager {

    public interface MainView {
        void notifyRequiredClickwrap(boolean flag);
    }

    public interface ItemView {
        void setCheckBoxState(boolean checkedFlag);
    }

    private final MainView mMainView;
    private final List<ItemView> mItemViews = new ArrayList<>();
    private final Set<JoyplePolicyInfo> mAgreedRequired = new HashSet<>();
    private int mTotalRequired = 0;

    public JoyplePolicyUIManager(MainView mainView) {
        mMainView = mainView;
    }

    public void addIemView(ItemView itemView) {
        mItemViews.add(itemView);
    }

    public void addTotalRequired() {
        mTotalRequired++;
    }

    /**
     * 모두 동의: every item is checked, then the main view is told all required are agreed.
     */
    public void allCheckedClickwrap() {
        for (ItemView itemView : mItemViews) {
            itemView.setCheckBoxState(true);
        }
        mMainView.notifyRequiredClickwrap(true);
    }

    /**
     * Records the agreement state of one policy and notifies whether the agreed required count
     * matches the total required count.
     */
    public void checkRequiredPolicy(JoyplePolicyInfo info) {
        if (info.isRequired()) {
            if (info.isAgreePolicy()) {
                mAgreedRequired.add(info);
            } else {
                mAgreedRequired.remove(info);
            }
        }
        mMainView.notifyRequiredClickwrap(mAgreedRequired.size() == mTotalRequired);
    }
}
