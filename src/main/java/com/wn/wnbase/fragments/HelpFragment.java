/*
 * Shows a help button that opens `HelpAndAnswerActivity`, on top of `CustomLocationMapFragment`.
 * It also reads an optional `HelpFragmentType` from the "ARG_FRAGMENT_TYPE" argument.
 */
package com.wn.wnbase.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.wn.wnbase.activities.HelpAndAnswerActivity;

import com.wn.merchant.R;

public class HelpFragment extends CustomLocationMapFragment {

    private Button helpButton;
    private HelpListener listener;

    private HelpFragmentType helpType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // A missing key leaves `helpType` null.
            helpType = (HelpFragmentType) getArguments().getSerializable("ARG_FRAGMENT_TYPE");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_help, container, false);

        helpButton = (Button) rootView.findViewById(R.id.help_button);
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // `activity` is the base fragment's reference to the host.
                Intent intent = new Intent(activity, HelpAndAnswerActivity.class);
                startActivity(intent);
            }
        });

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped on detach so the fragment holds no reference to the host.
        listener = null;
    }

    public interface HelpListener {

    }

    public enum HelpFragmentType {
        CREATE,
        ANSWER,
    }
}
