/*
 * Shows a diary form with two spinners, one for symptoms and one for activity, each filled from a
 * string-array resource, and a save button whose clicks the fragment handles itself. A click
 * checks that neither spinner is still on its first entry and shows a short toast naming the
 * missing choice. Once both are chosen, it tells the host activity to move on with step 0. The
 * host is stored as the listener in onAttach and released in onDetach, so a click relies on the
 * fragment being attached and on onCreateView having assigned both spinners.
 */
package com.lantavio.webcardio.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.lantavio.webcardio.R;

public class HolterDiaryFragment extends Fragment implements View.OnClickListener
{
    /**
     * Assigned in onCreateView and read in onClick; they point at the views of the most recently
     * inflated layout.
     */
    private Spinner symptomSpinner, activitySpinner;

    private OnFragmentInteractionListener interactionListener;

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        //Inflate Layout
        View view = inflater.inflate(R.layout.fragment_holter_diary, container, false);

        //Symptom Spinner
        symptomSpinner = (Spinner) view.findViewById(R.id.spinner_symptom);
        String[] symptomList = getContext().getResources().getStringArray(R.array.symptoms_list);
        ArrayAdapter adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, symptomList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        symptomSpinner.setAdapter(adapter);
        // onClick treats position 0 as no choice made, so both spinners start there.
        symptomSpinner.setSelection(0);

        //Activity Spinner
        activitySpinner = (Spinner) view.findViewById(R.id.spinner_activity);
        String[] activityList = getContext().getResources().getStringArray(R.array.activity_list);
        adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, activityList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        activitySpinner.setAdapter(adapter);
        activitySpinner.setSelection(0);

        //Set on click listener
        view.findViewById(R.id.saveButton).setOnClickListener(this);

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
        // A host without the callback fails here on attach rather than later on a click.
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
        if(symptomSpinner.getSelectedItemPosition() == 0)
            Toast.makeText(getContext(), "Please Select Symptoms", Toast.LENGTH_SHORT).show();
        else if(activitySpinner.getSelectedItemPosition() == 0)
            Toast.makeText(getContext(), "Please Select Activity", Toast.LENGTH_SHORT).show();
        else
            interactionListener.onStepSelected(0);
    }
}
