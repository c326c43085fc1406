/*
 * Shows the forgotten-password layout, and its verification-code button only shows a short toast
 * without sending any request.
 */
package com.altelix.aikanbaobei.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.altelix.aikanbaobei.R;

public class ForgottenFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_forgotten, container, false);
        // Only this button gets a listener; no field of the layout is read.
        view.findViewById(R.id.btn_get_verify).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getActivity(), "获取验证码", Toast.LENGTH_SHORT).show();
            }
        });
        return view;
    }

}
