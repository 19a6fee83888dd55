/*
 * Shows a finish screen whose single button reports step 1 to the host activity through
 * OnFragmentInteractionListener. The host is stored in onAttach, which throws if the host lacks
 * the callback, and cleared in onDetach, so a click is handled only while the fragment is
 * attached.
 */
package com.lantavio.webcardio.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lantavio.webcardio.R;

public class HolterDiarySaveFragment extends Fragment implements View.OnClickListener
{
    private OnFragmentInteractionListener interactionListener;

    /**
     * Takes no arguments and sets no bundle, so the result is the same as calling the public
     * constructor.
     */
    public static HolterDiarySaveFragment newInstance()
    {
        return new HolterDiarySaveFragment();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_holter_diary_save, container, false);
        view.findViewById(R.id.finishButton).setOnClickListener(this);
        return view;
    }

    @Override
    public final void onAttach(Context context)
    {
        super.onAttach(context);
        if(context instanceof OnFragmentInteractionListener)
        {
            interactionListener = (OnFragmentInteractionListener) context;
            return;
        }
        throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
    }

    @Override
    public final void onDetach()
    {
        super.onDetach();
        interactionListener = null;
    }

    @Override
    public void onClick(View view)
    {
        // Step 1 follows the step 0 sent by the diary form; no data from this screen is passed
        // along.
        interactionListener.onStepSelected(1);
    }
}
