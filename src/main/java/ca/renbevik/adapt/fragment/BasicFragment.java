/*
 * Builds the pendant screen, where six buttons each send one fixed movement command through a
 * SendButton touch listener. The "in" buttons drive travel backward, tilt up and pivot outward;
 * the matching "out" buttons drive the opposite direction on the same three axes.
 */
package ca.renbevik.adapt.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ca.renbevik.adapt.Comm.Command;
import ca.renbevik.adapt.Comm.E_LINK_COMMAND;
import ca.renbevik.adapt.Components.SendButton;
import ca.renbevik.adapt.R;

public class BasicFragment extends Fragment
{
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate (R.layout.pendant_layout, container, false);

        // Touch listeners are used rather than click listeners, so SendButton receives the raw
        // touch events; each button gets its own Command instance.
        view.findViewById(R.id.inButtonA).setOnTouchListener(new SendButton(new Command (E_LINK_COMMAND.Comm_Pendant_Travel_Backward)));
        view.findViewById(R.id.inButtonB).setOnTouchListener(new SendButton(new Command (E_LINK_COMMAND.Comm_Pendant_Tilt_Up)));
        view.findViewById(R.id.inButtonC).setOnTouchListener(new SendButton(new Command (E_LINK_COMMAND.Comm_Pendant_Pivot_Outward)));
        view.findViewById(R.id.outButtonD).setOnTouchListener(new SendButton(new Command (E_LINK_COMMAND.Comm_Pendant_Travel_Forward)));
        view.findViewById(R.id.outButtonE).setOnTouchListener(new SendButton(new Command (E_LINK_COMMAND.Comm_Pendant_Tilt_Down)));
        view.findViewById(R.id.outButtonF).setOnTouchListener(new SendButton(new Command (E_LINK_COMMAND.Comm_Pendant_Pivot_Inward)));

        return view;
    }
}
