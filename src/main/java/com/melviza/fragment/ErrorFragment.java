/*
 * Shows an error screen whose title and message arrive as fragment arguments, set by newInstance
 * and read back in onCreate before onCreateView uses them. The retry button hands control back to
 * the host only when the host is MainActivity, by calling showTurbolinks. In any other host the
 * button does nothing.
 */
package com.melviza.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.melviza.R;
import com.melviza.activity.MainActivity;

import org.apache.commons.lang3.StringUtils;

public class ErrorFragment extends Fragment {

    // the fragment initialization parameters
    private static final String ARG_ERROR_TITLE = "param_error_title";
    private static final String ARG_ERROR_MESSAGE = "param_error_message";

    private String errorTitle;
    private String errorMessage;

    /**
     * The values go into the arguments Bundle rather than straight into fields, so they survive
     * the framework recreating the fragment through the empty constructor.
     */
    public static ErrorFragment newInstance(String errorTitle, String errorMessage) {
        ErrorFragment fragment = new ErrorFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ERROR_TITLE, errorTitle);
        args.putString(ARG_ERROR_MESSAGE, errorMessage);
        fragment.setArguments(args);
        return fragment;
    }

    public ErrorFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments both fields stay null, and onCreateView then leaves the layout's own
        // texts in place.
        if (getArguments() != null) {
            errorTitle = getArguments().getString(ARG_ERROR_TITLE);
            errorMessage = getArguments().getString(ARG_ERROR_MESSAGE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_error, container, false);

        // Set Retry Button Click Listener
        view.findViewById(R.id.error_retry_button).setOnClickListener
                (new View.OnClickListener() {
                    public void onClick(View v) {
                        if (getActivity() instanceof MainActivity) {
                            ((MainActivity) getActivity()).showTurbolinks();
                        }
                    }
                });
        // The title and message are set inside the same try as the font load. If the asset can't
        // be read, the texts are not applied and the layout defaults show.
        try {
            // Set Source Sans Pro font type
            Typeface faceRegular = Typeface.createFromAsset(getActivity().getAssets(), "sourcesanspro-regular.ttf");
            ((TextView) view.findViewById(R.id.error_title)).setTypeface(faceRegular);
            ((TextView) view.findViewById(R.id.error_message)).setTypeface(faceRegular);
            ((Button) view.findViewById(R.id.error_retry_button)).setTypeface(faceRegular);

            // isNotEmpty is false for both null and "", so either case keeps the layout's default
            // text.
            if (StringUtils.isNotEmpty(errorTitle)) {
                ((TextView) view.findViewById(R.id.error_title)).setText(errorTitle);
            }
            if (StringUtils.isNotEmpty(errorMessage)) {
                ((TextView) view.findViewById(R.id.error_message)).setText(errorMessage);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }

}
