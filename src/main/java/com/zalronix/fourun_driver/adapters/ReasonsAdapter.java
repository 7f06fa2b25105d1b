/*
 * Shows a list of reasons as a single-choice list of radio buttons and reports the chosen reason
 * to an OnReasonChooseListener. Each row's label is the English or Arabic name, depending on the
 * "LANG" preference read once at construction. The radio tint depends on the reason type.
 * Selection state lives in the ReasonModel objects themselves. Binding restores it, and checking a
 * row clears every other selected model and refreshes those rows.
 */
package com.zalronix.fourun_driver.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zalronix.fourun_driver.R;
import com.zalronix.fourun_driver.activities.NavigationDrawerActivity;
import com.zalronix.fourun_driver.database.Repositories.UserRepository;
import com.zalronix.fourun_driver.interfaces.OnReasonChooseListener;
import com.zalronix.fourun_driver.models.ReasonModel;
import com.zalronix.fourun_driver.utilities.Helper;

import java.util.ArrayList;
import java.util.List;

public class ReasonsAdapter extends RecyclerView.Adapter<ReasonsAdapter.ViewHolder> {

    private List<ReasonModel> reasonModels;
    private NavigationDrawerActivity navigationDrawerActivity;
    private View view;
    private List<ViewHolder> viewHolders;
    private OnReasonChooseListener onReasonChooseListener;
    private String language;

    private static final String TAG = ReasonsAdapter.class.getSimpleName();

    /**
     * The context must be a NavigationDrawerActivity, or the cast throws ClassCastException; it is
     * kept only to build a UserRepository when an error is reported. The list is held by
     * reference, so selection flags are written into the caller's own models.
     */
    public ReasonsAdapter(Context context, List<ReasonModel> reasonModels, OnReasonChooseListener onReasonChooseListener) {
        this.reasonModels = reasonModels;
        this.navigationDrawerActivity = (NavigationDrawerActivity) context;
        this.viewHolders = new ArrayList<>();
        this.onReasonChooseListener = onReasonChooseListener;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Any stored value other than "en" makes rows show the Arabic name, and the preference is
        // read once, so a later change does not reach this adapter instance.
        this.language = sharedPreferences.getString("LANG", "en");
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_view_layout_reason, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final ReasonModel reasonModel = reasonModels.get(position);
        if (language.equals("en")) {
            // Concatenating with "" turns a null name into the text "null" instead of throwing.
            holder.tvName.setText("" + reasonModel.getNameEN());
        } else {
            holder.tvName.setText("" + reasonModel.getNameAR());
        }
        // The holder may be recycled from another position, so its old listener is detached first;
        // otherwise setChecked below would fire that listener and change the selection of the
        // model bound before.
        holder.rbCheck.setOnCheckedChangeListener(null);
        holder.rbCheck.setChecked(reasonModel.isSelected());

        // setButtonTintList needs API 21, so older devices keep the default radio colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Refused reasons are tinted red and all others amber (239, 163, 0), with the same
            // colour whether checked or not.
            if (reasonModel.getType().equals(ReasonModel.REFUSED)) {
                ColorStateList colorStateList = new ColorStateList(
                        new int[][]{
                                new int[]{-android.R.attr.state_checked},
                                new int[]{android.R.attr.state_checked}
                        },
                        new int[]{

                                Color.RED
                                , Color.RED
                        }
                );
                holder.rbCheck.setButtonTintList(colorStateList);
            } else {
                ColorStateList colorStateList = new ColorStateList(
                        new int[][]{

                                new int[]{-android.R.attr.state_checked},
                                new int[]{android.R.attr.state_checked}
                        },
                        new int[]{

                                Color.rgb(239, 163, 0)
                                , Color.rgb(239, 163, 0)
                        }
                );
                holder.rbCheck.setButtonTintList(colorStateList);
            }
        }

        holder.rbCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                try {
                    // Checking clears every model still selected and calls notifyItemChanged for
                    // its position, so at most one model is selected afterwards; e.g. with rows 0
                    // to 3 and row 1 selected, checking row 3 rebinds row 1 unchecked, then marks
                    // row 3 and passes it to select.
                    if (isChecked) {
                        for (int i = 0; i < reasonModels.size(); i++) {
                            ReasonModel otherReasonModel = reasonModels.get(i);
                            if (otherReasonModel.isSelected()) {
                                otherReasonModel.setSelected(false);
                                ReasonsAdapter.this.notifyItemChanged(i);
                            }
                        }
                        reasonModel.setSelected(true);
                        onReasonChooseListener.select(reasonModel);
                    } else {
                        // Unchecking marks the model unselected and tells the listener that
                        // nothing is chosen.
                        reasonModel.setSelected(false);
                        onReasonChooseListener.unSelect();
                    }
                } catch (Exception e) {
                    // Errors are reported together with the stored user and logged rather than
                    // rethrown.
                    UserRepository userRepository = new UserRepository(navigationDrawerActivity);
                    Helper.reportException(e, userRepository.getUser());
                    Log.e(TAG, "onCheckedChanged: ", e);
                }
            }
        });
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A row click only ever checks; setChecked(true) on an already checked button
                // causes no change callback, so repeated clicks do not call select again.
                holder.rbCheck.setChecked(true);
            }
        });
    }


    @Override
    public int getItemCount() {
        // A null list is treated as empty.
        return reasonModels != null ? reasonModels.size() : 0;
    }


    public class ViewHolder extends RecyclerView.ViewHolder {

        View mView;
        TextView tvName;
        RadioButton rbCheck;

        public ViewHolder(View view) {
            super(view);
            // The click target is the child with id llNote, not necessarily the whole item view.
            mView = view.findViewById(R.id.llNote);
            tvName = (TextView) view.findViewById(R.id.tvName);
            rbCheck = (RadioButton) view.findViewById(R.id.rbCheck);
        }

    }

    public interface OnItemClickListener {
        void onItemClick(ReasonModel reasonModel, int pos);
    }

}
