/*
 * Inflates the home screen and fills one text view with a message resource followed by a stored
 * end time.
 */
package com.lantavio.webcardio.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lantavio.webcardio.R;
import com.lantavio.webcardio.common.PreferencesManager;
import com.lantavio.webcardio.common.utils.Utils;

public class HomeFragment extends Fragment
{
    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        //Inflate Layout
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        TextView endTimeView = (TextView) view.findViewById(R.id.end_time);
        // Reads a long from preferences under this key and turns it into text with
        // Utils.formatTime from the common.utils package, not the utils class in this document.
        long endTime = PreferencesManager.getLong(getContext(), "procedure_display_complete_time");
        String displayEndTime = Utils.formatTime(endTime);
        // The message and the time are joined with no separator, so any spacing must be part of
        // the string resource.
        endTimeView.setText(String.format("%s%s", requireContext().getString(R.string.msg_end_time), displayEndTime));

        return view;
    }
}
