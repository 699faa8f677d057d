package com.allarel.fragment.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calberio.nassdk.service.transfer.TransferService;
import com.calberio.nassdk.service.transfer.TransferServiceImpl;

/**
 * Base of the app's tab and upload fragments. mActivity is the host activity from onAttach on,
 * so it is set before any subclass onCreate or initView code runs. The content view is the one
 * initView builds.
 */
public abstract class BaseFragment extends Fragment {

    public Activity mActivity;

    public TransferService transferService = TransferServiceImpl.getInstance();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return initView();
    }

    /**
     * Builds and returns this fragment's content view.
     */
    public abstract View initView();
}
