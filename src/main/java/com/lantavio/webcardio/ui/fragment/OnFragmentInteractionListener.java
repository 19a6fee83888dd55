/*
 * Callback a host activity implements so that fragments can report the step reached, 0 or 1 here.
 */
package com.lantavio.webcardio.ui.fragment;

public interface OnFragmentInteractionListener
{
    void onStepSelected(int i);
}
